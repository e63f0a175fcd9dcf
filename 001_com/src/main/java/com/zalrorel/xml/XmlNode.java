/*
 * Concrete XmlElement whose newInstance returns a fresh XmlNode and whose equals compares deeply
 * through deepEquals, only against other XmlNode instances.
 */
package com.zalrorel.xml;

public class XmlNode extends XmlElement<XmlNode> {

	public XmlNode() {
		super();
	}

	public XmlNode(String name, String value) {
		super(name, value);
	}

	public XmlNode(String nodeName) {
		super(nodeName);
	}

	@Override
	public XmlNode newInstance() {
		return new XmlNode();
	}
	
	
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof XmlNode)) {
			return false;
		}
		
		
		return deepEquals(this, (XmlNode) o);
	}
}
