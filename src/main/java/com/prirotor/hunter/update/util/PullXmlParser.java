/*
 * Reads a patch-configuration XML document with an Android pull parser and writes what it finds
 * into static Configs settings. The document comes from a file path or is the XML text itself.
 * startParserPatchConf builds the input stream and parser, hands them to parserPatchConf, and
 * closes the stream afterwards. parserPatchConf walks the events once, to the end of the document.
 * The "main" tag is read anywhere, but the other tags count only inside a "platform" element whose
 * name equals Configs.getsServerPlatform(), so that value must be set before parsing. Errors are
 * printed, not thrown, and settings written before an error stay in place.
 */
package com.prirotor.hunter.update.util;

import android.util.Xml;

import com.prirotor.hunter.update.Configs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PullXmlParser {
	
	/**
	 * The single shared instance; it is created lazily under the class lock in getXmlParser.
	 */
	private static volatile PullXmlParser xmlParser = null;
	private PullXmlParser(){}
	
	/**
	 * @return 返回PullXmlParser的单例
	 */
	public static PullXmlParser getXmlParser(){
		
		// Every call takes the lock before checking, so two threads cannot each create an
		// instance.
		synchronized (PullXmlParser.class) {
			if(xmlParser == null)
				xmlParser = new PullXmlParser();	
		}
		
		return xmlParser;
	}
	
	/**
	 * 传入解析文件的地址（或xml内容），开始正式解析
	 * 
	 * @param xmlName 文件路径或xml内容
	 * @param bPath 为true时xmlName是文件路径
	 */
	public void startParserPatchConf(String xmlName,Boolean bPath){
		
		InputStream inputStream = null;
		
		try {
			
			// bPath is unboxed here; a null Boolean throws NullPointerException, which the catch
			// below prints.
			if(bPath){
				File file = new File(xmlName);
				// Only an existing file is opened; otherwise the stream stays null and the finally
				// block has nothing to close.
				if(file.exists())
					inputStream = new FileInputStream(file);
			}else{
				// The text is encoded as UTF-8 bytes, matching the encoding passed to setInput
				// below.
				inputStream = new ByteArrayInputStream(xmlName.getBytes("utf-8"));
			}
			
		    XmlPullParser parser = Xml.newPullParser();
		    parser.setInput(inputStream, "utf-8");
			
			parserPatchConf(parser);
	        
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs after success or failure, so an opened stream is closed either way.
			try {
				if(inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 从parser中解析出Config.xml文件的各标签信息，并配置到Configs中
	 * 
	 * @param parser
	 */
	public void parserPatchConf(XmlPullParser parser){
		
		try {
			
            // Starts from the parser's current event rather than calling next(), so the first
            // START_TAG is not skipped.
            int eventType = parser.getEventType();
            //标志是否解析到了当前平台指定的节点
            boolean inPlatformTag = false;
            // Collects "ip-port," pairs for the login block; a new builder replaces it at each
            // login start tag.
            StringBuilder strBuffer = new StringBuilder();
            
            while (eventType != XmlPullParser.END_DOCUMENT) {   
            	
            	switch (eventType) {
            	case XmlPullParser.START_TAG:

            		 String tagname = parser.getName();
            		 
            		 //跳过空标签名
            		 if(!tagname.equals("")){
            			 
            			 //是否为基本信息标签	 
	                     if(tagname.equals("main")){
	                    	 
	                    	 // Only the first attribute is looked at, so <main name="x"> sets the
	                    	 // download environment to "x", but a "name" attribute in another
	                    	 // position is ignored.
	                    	 String name = parser.getAttributeName(0);	                    	
	                    	 if (name.equals("name")) {	 
		                    	 String value = parser.getAttributeValue(0);
		                    	 Configs.setsPatchDownEnvironment(value);
	                    	 }		                    	 
	                     }
	                     //是否为平台标示标签
	                     else if(tagname.equals("platform")){
	                    	 
	                    	 String name = parser.getAttributeName(0);
	                    	 if (name.equals("name")) {	 
		                    	 String value = parser.getAttributeValue(0);
		                    	 // A match turns the flag on; a non-matching platform leaves it
		                    	 // unchanged, and only the end of a platform element clears it.
		                    	 if((value != null) && (value.equals(Configs.getsServerPlatform()))){
		                    		 inPlatformTag = true;
		                    	 }
	                    	 }	          
	                     }
	                     //下面便是基本参数信息
	                     else if(inPlatformTag && tagname.equals("ext")){
	                    	 
	                    	 String name = parser.getAttributeName(0);
	                    	 if (name.equals("value")) {	 
		                    	 String value = parser.getAttributeValue(0);
		                    	 Configs.setsExtVulue(value);
	                    	 }
	                     }
	                     else if(inPlatformTag && tagname.equals("cdnhttp")){
	                    	 
	                    	 // Sets the CDN URL from the "url" attribute; a later enabled cdnhttps
	                    	 // tag may overwrite it.
	                    	 String name = parser.getAttributeName(0);
	                    	 if (name.equals("url")) {	 
		                    	 String value = parser.getAttributeValue(0);
		                    	 Configs.setsCdnUrl(value);
	                    	 }
	                     }
	                     else if(inPlatformTag && tagname.equals("cdnhttps")){
	                    	 
	                    	 String name = parser.getAttributeName(0);
	                    	 // Attribute positions are fixed: switch at 0, url at 1, sdkid at 2.
	                    	 if(name.equals("switch")){
	                    		 
	                    		 String value = parser.getAttributeValue(0);
	                    		 // Any value other than "on" clears the stored sdkid list, and
	                    		 // break leaves the switch, skipping the rest of this tag's
	                    		 // handling; parser.next() still runs.
	                    		 if((value == null) || !value.equals("on")){//为空或者不为on，则认为关闭标签                    			
	                    			 Configs.setsUseHttpsSdkid("");	          
	                    			 break;
	                    		 } 
	                    		 	                    		
	                    		 String cdn_url = "";
	                    		 String sdkid = "";
	                    		 //获得cdn地址
	                    		 name = parser.getAttributeCount() > 1 ? parser.getAttributeName(1) : "";
	                    		 if(name.equals("url")){	                    			 
	                        		 cdn_url = parser.getAttributeValue(1);
	                        	 }
	                    		 //获得开关sdkid
	                    		 name = parser.getAttributeCount() > 2 ? parser.getAttributeName(2) : "";
	                    		 if(name.equals("sdkid")){	                    			 
	                        		 sdkid = parser.getAttributeValue(2);	
	                        		 Configs.setsUseHttpsSdkid(sdkid);
	                        	 }
	                    		 
	                    		 //如果开关中有当前sdkid，则使用cdn地址
	                    		 String sdkidTokens[] = sdkid.split(",");
	                    		 if(sdkidTokens.length > 0){
	                    			 for(String sdkidToken:sdkidTokens){
		                    			 if(String.valueOf(Configs.getSdkid()).equals(sdkidToken.trim())){
		                    				 Configs.setsCdnUrl(cdn_url);
		                    				 break;
		                    			 }
		                    		 }
	                    		 }

	                    	 }
	                     }
	                     else if(inPlatformTag && tagname.equals("login")){	
	                    	 
	                    	 // Starting a new login element drops addresses gathered for any
	                    	 // earlier one.
	                    	 strBuffer = new StringBuilder();
	                     }
	                     else if (inPlatformTag && tagname.equals("adress")) {
	                    	 
	                    	 // Each address appends "ip" and then "-port,"; two entries h1:80 and
	                    	 // h2:81 give "h1-80,h2-81," with a trailing comma.
	                    	 String name = parser.getAttributeName(0);
	                    	 if(null != name && name.equals("ip")){
	                    		 String ipValue = parser.getAttributeValue(0);
	                    		 strBuffer.append(ipValue);
	                    	 }
	                    	 
	                    	 name = parser.getAttributeName(1);
	                    	 if(null != name && name.equals("port")){
	                    		 String portValue = parser.getAttributeValue(1);
	                    		 strBuffer.append("-"+portValue+",");
	                    	 }
	 
	                     }
	                     else if(inPlatformTag && tagname.equals("debugged")){
	                    	 
	                    	 // debugged, checkmemory, antidebug and IsSelectedInServer hand the
	                    	 // raw "switch" string to their setters; reading it as a flag is left
	                    	 // to Configs.
	                    	 String name = parser.getAttributeName(0);
							 if(null != name && name.equals("switch")){
	                    		 String value = parser.getAttributeValue(0);
	                    		 
	                    		 Configs.setbDebugState(value);
	                    	 }
	                     }
	                     else if(inPlatformTag && tagname.equals("checkmemory")){
	                    	 
	                    	 String name = parser.getAttributeName(0);
							 if(null != name && name.equals("switch")){
	                    		 String value = parser.getAttributeValue(0);
	                    		 
	                    		 Configs.setbCheckMem(value);
	                    	 }
	                     }
	                     else if(inPlatformTag && tagname.equals("antidebug")){
	                    	 
	                    	 String name = parser.getAttributeName(0);
							 if(null != name && name.equals("switch")){
	                    		 String value = parser.getAttributeValue(0);
	                    		 
	                    		 Configs.setbAntiDebug(value);
	                    	 }
	                     }
	                     else if(inPlatformTag && tagname.equals("IsSelectedInServer")){
	                    	 
	                    	 String name = parser.getAttributeName(0);
							 if(null != name && name.equals("switch")){
	                    		 String value = parser.getAttributeValue(0);
	                    		 
	                    		 Configs.setbIsSelectedInServer(value);
	                    	 }
	                     }
            		 }
                    
                     break;
             
                 case XmlPullParser.END_TAG:
                	 
                	 String endTagname = parser.getName();
                	 // Closing the platform element stops later tags from being applied until
                	 // another matching platform opens.
                	 if(inPlatformTag && endTagname.equals("platform")){
                		 
                		 inPlatformTag = false;
                	 }
                	 else if(inPlatformTag && endTagname.equals("login")){
                		 
                		 // The gathered list is stored only when the login element ends, trailing
                		 // comma included.
                		 String addresses = strBuffer.toString();	 
                		 Configs.setsLoginAddress(addresses);
                	 }
                     break;
                     
                 default:
                	 
            		 break;
                 
             } 
             // Advances to the next event; a parse or read error jumps to the catches below and
             // stops parsing, keeping the settings already written.
             eventType = parser.next();             
         } 
            
		} catch (XmlPullParserException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();				
		}	
	}
}
