/*
 * Parses a configuration XML stream with SAX, leaving all the work of storing results to
 * SaxXmlContentHandler.
 */
package com.prirotor.hunter.update.util;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class AndroidSaxXml {

	// 解析配置文件到 Configs。SaxXmlContentHandler 按 localName 匹配，所以解析器要支持命名空间
	public static void readXML(InputStream inputStream) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		parser.parse(inputStream, new SaxXmlContentHandler());
		// The stream is closed only after a successful parse; when parse throws, closing it is
		// left to the caller.
		inputStream.close();
	}
}
