/*
 * Mutable element tree node built by XmlReader, adding child insertion and removal, pruning, text
 * clearing and attribute upsert on top of XmlElement. The child list is created lazily, and
 * removeChildAt and removeChild set it back to null once empty, so methods here test for null or
 * use getChildCount first. Tree walks start from the element they are called on, and equals
 * delegates to deepEquals.
 */
package com.zalrorel.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * NOT Thread Safe. Element implementation built by the XmlReader.
 */
public class XmlElement2 extends XmlElement<XmlElement2> {
	public XmlElement2() {
        super();
    }
 
	public XmlElement2(String name) {
        super(name);
    }
   
	public XmlElement2(String name, String text) {
        super(name, text);
    }
 
	@Override
	public XmlElement2 addChild(String name) {
        return super.addChild(name);
    }
 
    @Override
    public XmlElement2 attachChild(XmlElement2 child) {
    	return super.attachChild(child);
    }
   
    @Override
    public void addAttribute(String name, String value) {
    	super.addAttribute(name, value);
    }
   
    /**
     * Creates the list on first use; index must lie between 0 and the child count, as
     * ArrayList.add requires.
     */
    public XmlElement2 insertChild(XmlElement2 child, int index) {
        if (children == null) {
            children = new ArrayList<XmlElement2>(1);
        }
        children.add(index, child);
        child.setParent(this);
        return child;
    }
    
    public void setName(String nodeName) {
    	this.name = nodeName;
    }
    
    public void setText(String text) {
    	this.value = text;
    }
    
    /**
     * Drops every attribute by nulling the list rather than emptying it.
     */
    public void self() {
    	this.attributes = null;
    }

    public XmlElement2 removeChildAt(int pos) {
    	if (children != null && children.size() > pos) {
    		XmlElement2 childAt = children.remove(pos);
    		if (children.size() == 0) {
    			clearChildren();
    		}
    		return childAt;
    	}
    	return null;
    }
    
    /*
     * Traverses the element tree, removing any empty elements
     */
    public void pruneEmptyChildren() {
    	// Post-order: each child prunes its own subtree before being tested, so a child left
    	// without children or attributes is removed even if it had text.
    	if (getChildCount() == 0) {
    		return;
    	}
    	
    	Iterator<XmlElement2> it = this.children.iterator();
		XmlElement2 xml;
		while (it.hasNext()) {
			xml = it.next();
			xml.pruneEmptyChildren();
			if (xml.getChildCount() == 0 && xml.getAttributes().isEmpty()) {
				it.remove();
			}
		}
    }
    
	public void nullifyText() {
		value = null;
	}
    
    public void clearChildren() {
    	children = null;
    	
    }
   
    /**
	 * Sets the text of this element and all its descendants to null
	 */
	public void clearDescendantText() {
		// Breadth-first: each element's children are queued before its text is nulled, reaching
		// every descendant.
		Queue<XmlElement2> queue = new LinkedList<XmlElement2>();
		XmlElement2 currentElement;
		
		queue.add(this);
		
		while (!queue.isEmpty()) {
			currentElement = queue.poll();
			if (currentElement.hasChildren()) {
				queue.addAll(currentElement.children);
			}
			currentElement.nullifyText();
        }
	}
    
    
    /**
     * Sets the first attribute named key, or appends one when none matches; a null value changes
     * nothing.
     */
    public void valueListContains(String key, String value) {
		if (value == null) {
			return;
		}
		if (attributes != null) {
			XmlAttribute attrb;
			for (XmlAttribute attribute : this.attributes) {
				attrb = attribute;
				if (attrb.getFirst().equals(key)) {
					attrb.setSecond(value);
					return;
				}
			}
			this.addAttribute(key, value);
		} else {
			this.addAttribute(key, value);
		}
	}
   
    /**
     * Removes a single child element matching the given name
     * @param name
     * @return The removed child or null if no child was found
     */
    public XmlElement2 removeChildByName(String name) {
    	// Only the first child with that name is removed; later matches stay.
    	if (this.getChildCount() == 0) {
    		return null;
    	}

        XmlElement2 removed = null;

		for (Iterator<XmlElement2> it = children.iterator(); it.hasNext(); ) {
			XmlElement2 child = it.next();
			if (child.name.equals(name)) {
				removed = child;
				it.remove();
				break;
			}
		}

    	return removed;
    }
    
    public boolean removeChild(XmlElement2 element) {
    	if (children == null) {
    		return false;
    	}
    	
    	boolean removed;
    	// List removal uses equals, here a deep comparison, so the first structurally equal child
    	// goes, not necessarily this instance.
    	removed = children.remove(element);
    	
    	if (removed) {
    		element.setParent(null);
    	}
    	if (children.size() == 0) {
    		clearChildren();
    	}
    	
    	return removed;
    }

	@Override
	public XmlElement2 newInstance() {
		return new XmlElement2();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof XmlElement2)) {
			return false;
		}
		return deepEquals(this, (XmlElement2) obj);
	}
	
	/**
	 * Removes the attributes of this element and its descendants, skipping
	 * "OtherInformations" elements and their subtrees, then removes the first
	 * direct "OtherInformations" child.
	 */
	public void removeOtherInformation() {
		LinkedList<XmlElement2> queue = new LinkedList<XmlElement2>();
		
		queue.add(this);
		XmlElement2 node;
		while (!queue.isEmpty()) {
			node = queue.removeFirst();

			if (XmlConstants.OTHER_INFORMATIONS.equals(node.getName())) {
				continue;
			}
			node.attributes = null;
			if (node.children != null) {
				queue.addAll(node.children);
			}
		}
		
		// remove the other informations
		int len = children == null ? 0 : children.size();
		// Breaking right after the removal keeps i inside the shortened list.
		for (int i = 0; i < len; i++) {
			if (XmlConstants.OTHER_INFORMATIONS.equals(children.get(i).getName())) {
				children.remove(i);
				break;
			}
		}
		
	}


	/**
	 * Replaces this node's children with the children of the given node.
	 * @param node
	 */
	public void copyChildrenFrom(XmlElement2 node) {
		// Both nodes must already have a children list.
		this.children.clear();
		this.children.addAll(node.children);
	}
}
