/*
 * Creates fresh root elements for XmlReader: ELEMENT_FACTORY yields XmlElement2 and NODE_FACTORY
 * yields XmlNode, each through its no-argument constructor.
 */
package com.zalrorel.xml;

public interface ElementFactory<T extends XmlElement<T>> {
	
	T newInstance();

	static final ElementFactory<XmlElement2> ELEMENT_FACTORY = new ElementFactory<XmlElement2>() {
		public XmlElement2 newInstance() {
			return new XmlElement2();
		}
	};
	
	static final ElementFactory<XmlNode> NODE_FACTORY = new ElementFactory<XmlNode>() {
		public XmlNode newInstance() {
			return new XmlNode();
		}
	};
	
}
