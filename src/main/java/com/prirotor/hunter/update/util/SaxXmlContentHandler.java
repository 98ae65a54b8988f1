/*
 * Acts as a SAX content handler that copies the text of known elements in a config document into
 * static Configs settings, logging a few of them through Api.Log. startElement records the current
 * element's local name and empties the text buffer. characters appends each chunk and re-applies
 * the matching setter with all the text received so far. endElement clears the name, so text
 * between elements is ignored. It relies on localName being filled in, which SAX parsers do when
 * namespace processing is on.
 */
package com.prirotor.hunter.update.util;

import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxXmlContentHandler extends DefaultHandler {
   
	private String tagName; //描述元素名称
	private StringBuilder text = new StringBuilder(); //元素中已收到的文字，解析器可能分几次送来
	
	@Override
	public void startDocument() throws SAXException {		
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		
		// Null between elements, so whitespace after a closing tag is dropped.
		if(tagName != null){
			
			// The value is cumulative: if "abc" arrives as "ab" then "c", the setter is called
			// with "ab" and then "abc", and the last call wins.
			String data = text.append(ch, start, length).toString();
			
			if(tagName.equals("channelid")) {
				Configs.setChannelid(data);
			}
			if(tagName.equals("gameid"))
			{
				Configs.setGameid(data);
			}
			if(tagName.equals("cpid"))
			{
				Configs.setCpid(data);
			}
			
			if(tagName.equals("sdkid"))
			{
				// Trimmed before parsing, as are istonetapn, checkcmapn and checkpatch.
				Configs.setSdkid(Integer.parseInt(data.trim()));
			}
			
			if(tagName.equals("releaseversion"))
			{
				Configs.setReleaseVersion(data.trim());
			}
			
			if(tagName.equals("ucloginurl"))
			{
				Configs.UCExtraConfig.setLoginUrl(data);
			}
			if(tagName.equals("loginmode"))
			{
				Configs.UCExtraConfig.setLoginMode(data);
			}
			// Text that is not an integer after trimming makes parseInt throw
			// NumberFormatException out of the handler, ending the parse.
			if(tagName.equals("istonetapn"))
			{
				Configs.setIsToNetAPN(Integer.parseInt(data.trim()));
			}
			
			if(tagName.equals("sdkcpid"))
			{
				Configs.setSdkCPid(data);
			}
			
			if(tagName.equals("sdkgameid"))
			{
				Configs.setSdkGameid(data);
			}
			if(tagName.equals("updateurl"))
			{
				Configs.setUpdateURL(data);
			}
			if(tagName.equals("updateurl2"))
			{
				Configs.setUpdateURL2(data);
			}
			if(tagName.equals("logurl"))
			{
				// Both log URLs go through the same setter; the type constant picks which one is
				// stored.
				Configs.setLogURL(data, Configs.LOGTYPE_JAVA);
			}
			if(tagName.equals("nativelogurl"))
			{
				Configs.setLogURL(data, Configs.LOGTYPE_NATIVE);
			}
			if(tagName.equals("checkcmapn"))
			{
				Configs.setCheckcmapn(Integer.parseInt(data.trim()));
			}
			if(tagName.equals("luntanurl"))
			{
				// Every "%00" becomes "&", so "a%00b" is stored as "a&b".
				data = data.replace("%00", "&");
				Configs.setLuntanURL(data);
			}
			if(tagName.equals("accountchannel"))
			{
				Configs.setAccountchannel(data);
			}
			if(tagName.equals("alipayurl"))
			{
				Configs.setAlipayUrl(data);
			}
			if(tagName.equals("alipayresulturl"))
			{
				Configs.setAlipayResultUrl(data);
			}			
			
			if(tagName.equals("cardpayurl"))
			{
				Configs.setCardPayUrl(data);
			}
			
			if(tagName.equals("subchannel"))
			{
				Configs.setSubChannel(data);
			}
			
			if(tagName.equals("checkpatch"))
			{
				Configs.setCheckPatch(Integer.parseInt(data.trim()));
			}
			
			if(tagName.equals("sdk_subchannel"))
			{
				Configs.setSdk_subChannel(data);
			}
			
			if(tagName.equals("sdkchannelid"))
			{
				Configs.setSdkChannelId(data);
			}
			
			if(tagName.equals("brpayurl"))
			{
				Configs.setBrPayUrl(data);
			}
			
			if(tagName.equals("notifyurl"))
			{
				Configs.setNotifyurl(data);
			}
			
			if(tagName.equals("userActionUrl"))
			{
				Configs.setUserActionUrl(data);
			}
			
			if(tagName.equals("noticeUrl"))
			{
				Configs.setNoticeUrl(data);
			}
			
			if(tagName.equals("updateurl_ip"))
			{
				Configs.setUpdateUrlIp(data);
			}
			
			if(tagName.equals("updateurl3"))
			{
				Configs.setUpdateURL3(data);
			}
			
			if(tagName.equals("cpuModel"))
			{
				Configs.setCpuModel(data);
			}
			if(tagName.equals("phoneModel"))
			{
				Configs.setPhoneModel(data);
			}
			if(tagName.equals("conditionSelector"))
			{
				Configs.setConditionSelector(data);
			}
			
			if(tagName.equals("systemV"))
			{
				Configs.setSystemV(data);
			}
			
			if(tagName.equals("environment"))
			{
				Configs.setsPatchEnvironment(data);
			}
			
			if(tagName.equals("link"))
			{
				Api.Log("link:"+data);
				Configs.setsPatchUrllink(data);
			}
			
			if(tagName.equals("testversion"))
			{
				Api.Log("testversion:"+data);
				Configs.setsTestVersion(data);
			}
			
			if(tagName.equals("serverPlatform"))
			{				
				Api.Log("serverPlatform:"+data);
				Configs.setsServerPlatform(data);
			}
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			
		if(localName.equals("config")){
			
		}
		  // Every element, config included, becomes the current one; config matches no setter, so
		  // its own text is ignored.
		  tagName = localName;
		  text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		
		if(localName.equals("config")){
			
			Api.Log("解析结尾。");
		}
		
		// Clearing the name here is what makes characters() skip text that follows a closing tag.
		tagName = null;
	}
	
	
}
