package com.zalrorel.message.config;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Archive configuration parameters read from XML. */
public class ArchiveConfig {
	public final String getSender() {
		return sender;
	}

	public final String getDataFolder() {
		return dataFolder;
	}

	public final String getLogsFolder() {
		return logsFolder;
	}

	public final String getInputFolder() {
		return inputFolder;
	}

	private String sender;
	private String dataFolder;
	private String logsFolder;
	private String inputFolder;

	public static ArchiveConfig parse(InputStream in) throws IOException {
		try {
			ArchiveConfig result = new ArchiveConfig();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = factory.newDocumentBuilder();
			final Element rootElement = db.parse(in).getDocumentElement();
			rootElement.normalize();

			result.sender = getElementText(findChildElement(rootElement, "sender"));
			
			Element folders = findChildElement(rootElement, "folders");
			if (folders != null) {
				result.dataFolder = getElementText(findChildElement(folders, "data"));
				result.logsFolder = getElementText(findChildElement(folders, "logs"));
				result.inputFolder = getElementText(findChildElement(folders, "input"));
			}
			
			return result;
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException(ex);
		}
	}
	
	private static Element findChildElement(Element parent, String elementName) {
		NodeList nodes = parent.getElementsByTagName(elementName);
		if (nodes != null && nodes.getLength() == 1)
			return (Element) nodes.item(0);
		else
			return null;
	}

	private static String getElementText(Element element) {
		if (element != null) {
			NodeList descendants = element.getChildNodes();
			if (descendants != null) {
				for (int j = 0; j < descendants.getLength(); ++j) {
					Node child = descendants.item(j);
					if (child.getNodeType() == Node.TEXT_NODE) {
						return child.getNodeValue();
					} else if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
						CDATASection descendant = (CDATASection) child;
						return descendant.getData();
					}
				}
			}
		}
		return null;
	}
}
