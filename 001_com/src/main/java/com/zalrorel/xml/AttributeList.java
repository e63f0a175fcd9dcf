/*
 * Holds an element's attributes in a list, renders them as markup and compares them without regard
 * to order. The list can be null when built from a null list, and size, isEmpty and toMarkup then
 * treat it as empty. The inner iterator walks by index and throws ConcurrentModificationException
 * when the size changes other than through its own remove.
 */
package com.zalrorel.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class AttributeList implements Serializable, Iterable<XmlAttribute> {
	
	/**
	 * Index-based iterator: cursor is the next index to return, and lastReturned is the index
	 * remove may delete, or -1 when there is none.
	 */
	private class XMLAttributesIterator implements Iterator<XmlAttribute> {
		
		int cursor = 0;
		int lastReturned = -1;
		private int expectedSize;
		
		public XMLAttributesIterator() {
			expectedSize = size();
		}
		

		public boolean hasNext() {
			if (expectedSize != size()) {
				throw new ConcurrentModificationException();
			}
			return cursor < expectedSize;
		}

		public XmlAttribute next() {
			if (expectedSize != size()) {
				throw new ConcurrentModificationException();
			}
			lastReturned = cursor++;
			if (lastReturned >= 0 && lastReturned < size()) { 
				return attributes.get(lastReturned);
			} else {
				throw new NoSuchElementException();
			}
		}

		public void remove() {
			if (expectedSize != size()) {
				throw new ConcurrentModificationException();
			}
			if (lastReturned >= 0 && lastReturned < size()) { 
				// Lowering expectedSize keeps this removal from tripping the size check, and
				// stepping cursor back makes next return the element that shifted into the removed
				// slot.
				attributes.remove(lastReturned);
				expectedSize -= 1;
				lastReturned = -1;
				cursor--;
			} else {
				throw new NoSuchElementException();
			}
		}
		
	}
	
	final List<XmlAttribute> attributes;

	AttributeList(int size) {
		attributes = new ArrayList<XmlAttribute>(size);
	}

	AttributeList(List<XmlAttribute> attribs) {
		this.attributes = attribs;
	}

	public XmlAttribute get(int index) {
		if (index > attributes.size()) {
			throw new IndexOutOfBoundsException("Attribute index out of range:" + index
	        		+ " greater than attributes count=" + attributes.size());
	    }
		return attributes.get(index);
	}
	
	public boolean isEmpty() {
		return size() == 0;
	}

	public int size() {
		if (attributes == null) {
			return 0;
		} else {
			return attributes.size();
		}
	}

	
	/**
	 * Each attribute supplies its own leading space, so a="1" followed by b="2" renders as a="1"
	 * b="2" with a space before each.
	 */
	public String toMarkup(boolean escape) {
		if (attributes == null) {
			return "";
		}
		
		StringBuilder str = new StringBuilder();
		
		for (XmlAttribute attrib : attributes) {
			str.append(attrib.toMarkup(escape));
		}
		
		return str.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof AttributeList)) {
			return false;
		}
		
		// Sizes are compared and containment is checked both ways, so the result is symmetric.
		AttributeList other = (AttributeList) o;
		if (size() != other.size()) {
			return false;
		}
		if (size() == 0) {
			return true;
		}
		// Order is ignored, so [a, b] equals [b, a].
		for (XmlAttribute attr : other.attributes) {
			if (!attributes.contains(attr)) {
				return false;
			}
		}
		for (XmlAttribute attr : attributes) {
			if (!other.attributes.contains(attr)) {
				return false;
			}
		}
		
		return true;
	}


	public Iterator<XmlAttribute> iterator() {
		return new XMLAttributesIterator();
	}

	
	/**
	 * Deep-copies each attribute through XmlAttribute.clone; an empty or null list clones to null
	 * rather than to an empty list.
	 */
	@Override
	public AttributeList clone() {
		int length = size();
		if (length > 0) {
			AttributeList toReturn = new AttributeList(length);
			for (XmlAttribute attr : attributes) {
				toReturn.attributes.add(attr.clone());
			}
			return toReturn;
		} else {
			return null;
		}
	}
}
