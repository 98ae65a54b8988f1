/*
 * An Android service that loads push server settings and passes each start request to AlarmAction
 * according to its intent action. On every start it calls getConfigInfo. That method parses
 * configs.xml only when the push URL or push IP in Configs is null or empty, and it prefers a copy
 * under the game directory over the bundled asset. The SAX handler writes the pushurl and puship
 * element text back into Configs. BootBroadcastReceiver starts this service with the SERVICE_BOOT
 * or SERVICE_TIME_UP action.
 */
package com.prirotor.hunter.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;

import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AlarmService extends Service{
    static final String SERVICE_TAG = "AlarmService";
    static final String ALERM_ACTION = "example.alerm.action";
    public static final String SERVICE_BOOT = "service.action.boot";
    public static final String SERVICE_TIME_UP = "service.action.timeup";
    public static final String SERVICE_MODIFY_PUSHTIME = "service.action.modifytime.push";
    public static final String SERVICE_MODIFY_REQTIME = "service.action.modifytime.request";
    public static final String SERVICE_MODIFY_PUSHMSG ="service.action.modifymessage.push";
    public static final String SERVICE_MODIFY_ISPUSHINGAME="service.action.modifyispushingame.push";
    public static final String SERVICE_STOP_SERVICE = "service.action.stop.alarm.service";
    /**
     * Set to the service itself in onCreate. It is the context used for asset access and for
     * AlarmAction calls.
     */
    Context context;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        Api.Log("AlarmService onCreate");
        context = this;
     }
    

	public void getConfigInfo(){
		String serviceIp = Configs.getPuship();
		String serviceDomain = Configs.getPushurl();
		// Once both values are set, later starts skip the parse entirely.
		if ((serviceDomain == null || serviceIp == null) || (serviceDomain.equals("") || serviceIp.equals(""))) {
			try {
				AssetManager am = context.getAssets();
				InputStream is = null;
				String configsPath = Api.getGameDir(context) + "/assets/configs.xml";
				File file = new File(configsPath);
				// A configs.xml under the game directory's assets folder takes priority over the
				// one packaged in the APK's assets.
				if (file.exists()) {
					is = new FileInputStream(file);
					Api.Log("alarmservice解析优先的configs.xml");
				}else{
					 is = am.open("configs.xml");
					 Api.Log("alarmservice解析原本的configs.xml");
				}
				readXML(is);
	        } catch (final Exception e) {
	        	e.printStackTrace();
	        }
		}
		
	}
	
	public void readXML(InputStream inputStream) throws Exception, SAXException {
	    // SAX 的节点处理器，主要处理 startElement, endElement, characters 三种节点
	    SAXParserFactory saxParseFac = SAXParserFactory.newInstance();
	    // Namespace awareness makes the parser fill in localName, which the handler compares
	    // against.
	    saxParseFac.setNamespaceAware(true);
	    SAXParser saxParser = saxParseFac.newSAXParser(); // SAX 解析器
	    SaxXmlPushContentHandler handler = new SaxXmlPushContentHandler(); // 节点处理器
	    saxParser.parse(inputStream, handler); // 解析
	    // The stream is closed here after the parse completes.
	    inputStream.close();
	}
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Api.Log("AlarmServiceonStart   :===   "+ startId);
        // Loaded before dispatch so that AlarmAction sees the push settings.
        getConfigInfo();
        try {
            // Actions are matched in order, and an unknown action does nothing. A null intent
            // throws a NullPointerException, which the catch below prints.
            if(AlarmService.SERVICE_BOOT.equals(intent.getAction())){
            	AlarmAction.onServiceBoot(context);
            	Api.Log("AlarmService AlarmAction.onServiceBoot");
            }else if(AlarmService.SERVICE_TIME_UP.equals(intent.getAction())){
             	AlarmAction.onTimeUp(context, intent);
             	Api.Log("AlarmService AlarmAction.onTimeUp");
            }else if(AlarmService.SERVICE_MODIFY_PUSHTIME.equals(intent.getAction())){
             	AlarmAction.onModifyPushTime(context, intent);
             	Api.Log("AlarmService AlarmAction.onModifyPushTime");
            }else if(AlarmService.SERVICE_MODIFY_REQTIME.equals(intent.getAction())){
             	AlarmAction.onModifyReqTime(context, intent);
             	System.out.println("AlarmService AlarmAction.onModifyReqTime");
            }else if(AlarmService.SERVICE_MODIFY_PUSHMSG.equals(intent.getAction())){
            	AlarmAction.onModifyPushMsg(context,intent);
            	System.out.println("AlarmService AlarmAction.onModifyPushMsg");
            }else if(AlarmService.SERVICE_MODIFY_ISPUSHINGAME.equals(intent.getAction())){
            	AlarmAction.onModifyPushIsPushInGame(context,intent);
            	System.out.println("AlarmService AlarmAction.onModifyPushIsPushInGame");
            }else if(AlarmService.SERVICE_STOP_SERVICE.equals(intent.getAction())){
            	AlarmAction.onStopService(context,intent);
            	Api.Log("AlarmService AlarmAction.onStopService");
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }//end onStart
     
    @Override
    public void onDestroy() {
        Api.Log("AlarmService onDestroy");
        super.onDestroy();
    }
    
    class SaxXmlPushContentHandler extends DefaultHandler {

    	/**
    	 * Name of the element currently open. It is null between elements, so whitespace text
    	 * there is ignored.
    	 */
    	private String tagName;
    	private String text;

    	@Override
    	public void startDocument() throws SAXException {}

    	@Override
    	public void characters(char[] ch, int start, int length) throws SAXException {
    		if (tagName != null) {
    			// One element's text may arrive in several callbacks; they are joined.
    			String data = text += new String(ch, start, length);
    			if (tagName.equals("pushurl")) {
    				Configs.setPushurl(data);
    			
    				Api.Log("data:" + data);
    			}
    			if (tagName.equals("puship")) {
    				Configs.setPuship(data);
    			
    				Api.Log("data:" + data);
    			}
    		}
    	}

    	@Override
    	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
    		if (localName.equals("config")) {
    		}
    		tagName = localName;
    		// Resetting the text for each element keeps the previous element's text out of the new
    		// value.
    		text = "";
    	}

    	@Override
    	public void endElement(String uri, String localName, String name) throws SAXException {
    		if (localName.equals("config")) {

    			Api.Log("解析结尾。");
    		}
    		// Clearing tagName stops text after a closing tag, such as indentation, from being
    		// appended to the last value.
    		tagName = null;
    	}
    }
}
