/*
 * Static helpers for XML element trees: they read boolean flag attributes, resolve slash-separated
 * path references against a root element, join and split paths, escape the five XML special
 * characters, and copy an XmlElement tree into an XmlElement2 or XmlNode tree. The three copy
 * methods walk the source breadth-first with a queue of (target, source) pairs. Each target node
 * is created, named and parented when its parent is visited, then given its value, children and
 * attributes when it is dequeued. The parse helpers hand a factory to XmlReader to choose the node
 * type, and turn a parse failure into an AssertionError after logging it.
 */
package com.zalrorel.xml;

import com.v2.common.Pair;
import com.app.log.Log;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class XmlUtils {
    private XmlUtils() {}

    /**
     * The flag is true only when the attribute is present and equals "true" ignoring case, so
     * "TRUE" gives true while "yes" or an absent attribute gives false; the four readers below use
     * the same rule.
     */
    public static boolean isSelectable(XmlElement<?> element) {
        String attributeValue = element.getAttributeValue("selectable");
        return attributeValue != null && attributeValue.equalsIgnoreCase("true");
    }

    public static boolean isDisplayable(XmlElement<?> element) {
        String attributeValue = element.getAttributeValue("displayable");
        return attributeValue != null && attributeValue.equalsIgnoreCase("true");
    }

    public static boolean isDefaultable(XmlElement<?> element) {
        String attributeValue = element.getAttributeValue("defaultable");
        return attributeValue != null && attributeValue.equalsIgnoreCase("true");
    }

    public static boolean isSpeciable(XmlElement<?> element) {
        String attributeValue = element.getAttributeValue("speciable");
        return attributeValue != null && attributeValue.equalsIgnoreCase("true");
    }

    /**
     * The attribute read here is named "ignore".
     */
    public static boolean isIgnored(XmlElement<?> element) {
        String attributeValue = element.getAttributeValue("ignore");
        return attributeValue != null && attributeValue.equalsIgnoreCase("true");
    }

    /**
     * Drops the last character of value and treats the rest as a path under root, so value must be
     * non-null and non-empty or substring throws; e.g. "a/b" plus one trailing character looks up
     * a/b, and an element with value="x" and no anchor yields "x".
     */
    public static String resolveValue(XmlElement2 root, String value) {
        value = value.substring(0, value.length() - 1);
        XmlElement2 element = findElement(root, value);
        if (element == null) {
            // Missing elements return the trimmed path, not the caller's original string.
            return value;
        }
        String s = element.getAttributeValue("anchor");
        // An anchor attribute takes precedence over value; the trimmed path is used only when both
        // are absent.
        if (s == null) {
            s = element.getAttributeValue("value");
        }
        if (s == null) {
            return value;
        }
        return s;
    }

    private static XmlElement2 findElement(XmlElement2 root, String path) {
        // String.split keeps a leading empty segment for "/a" and drops trailing empty ones for
        // "a/".
        return root.findChildByPath(path.split("/"));
    }

    /**
     * Joins values[start] through the last element with "/", e.g. {"r","a","b"} with start 1 gives
     * "a/b"; start must be a valid index or the first access throws.
     */
    public static String joinPath(String[] values, int start) {
        StringBuilder builder = new StringBuilder(values[start]);
        start++;
        int end = values.length;
        // start is reused as the loop cursor after the first element has seeded the builder.
        for (; start < end; start++) {
            builder.append("/");
            builder.append(values[start]);
        }
        return builder.toString();
    }

    public static String[] splitPath(String path) {
        // Not an exact inverse of joinPath, because split drops trailing empty segments: "a/b/"
        // gives {"a","b"}.
        return path.split("/");
    }

    private static final String AMP = "&amp;";
    private static final String LT = "&lt;";
    private static final String GT = "&gt;";
    private static final String APOS = "&apos;";
    private static final String QUOT = "&quot;";
    /**
     * Lets replaceUnescapedChar recognise text that already begins one of these entities.
     */
    private static final String[] ESCAPES = new String[] { AMP, LT, GT, APOS, QUOT };

    /**
     * Null passes through; otherwise e.g. "a<b & c" becomes "a&lt;b &amp; c", and "&lt;" stays
     * "&lt;" because its ampersand already starts an entity.
     */
    static String escapeXml(String s) {
        if (s == null) {
            return null;
        }

        /* must escape ampersands first!!! */
        s = replaceUnescapedChar(s, '&', AMP);
        // None of the later steps touch '&', so the entities they insert are never escaped again.
        s = replaceChar(s, '<', LT);
        s = replaceChar(s, '>', GT);
        s = replaceChar(s, '\'', APOS);
        s = replaceChar(s, '"', QUOT);

        return s;
    }

    /**
     * Replaces c with r except where c already begins one of the five entities, so escaping twice
     * is harmless: "a&b&lt;" becomes "a&amp;b&lt;", not "a&amp;b&amp;lt;".
     */
    static String replaceUnescapedChar(String s, char c, String r) {
        // With no occurrence the same String instance is returned.
        if (s.indexOf(c) == -1) { /* short circuit if possible */
            return s;
        }

        int len = s.length();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);

            // good stays true unless this occurrence of c begins a full entity, semicolon
            // included.
            boolean good = true;
            if (c == ch) {
                for (int j = 0, jlen = ESCAPES.length; j < jlen; j++) {
                    String esc = ESCAPES[j];
                    // The whole entity must match at i, so "&amp" without a semicolon is still
                    // escaped and becomes "&amp;amp".
                    if (s.startsWith(esc, i)) {
                        good = false;
                        break;
                    }
                }

                if (good) {
                    buf.append(r);
                    continue;
                }
            }

            buf.append(ch);
        }

        return buf.toString();
    }

    /**
     * Replaces every occurrence with no entity check, so it suits only characters that cannot
     * start an entity.
     */
    static String replaceChar(String s, char c, String r) {
        if (s.indexOf(c) == -1) { /* short circuit if possible */
            return s;
        }

        // The capacity is only a starting size; the buffer grows when replacements lengthen the
        // text.
        StringBuffer buf = new StringBuffer(s.length()); /* probably appropriate length... */
        for (int i = 0, len = s.length(); i < len; i++) {
            char ch = s.charAt(i);
            if (c == ch) {
                buf.append(r);
            }
            else {
                buf.append(ch);
            }
        }

        return buf.toString();
    }

    /**
     * Null returns "Not Found" and leaves entry alone; the literal "Not Found" or any "##" prefix
     * clears entry's text; any other value becomes the text; in the last two cases value is
     * returned unchanged.
     */
    public static String setValueIfValid(XmlElement2 entry, String value) {
        if (value == null) {
            return "Not Found";
        }
        else if (value.equals("Not Found") || value.startsWith("##")) {
            entry.setText(null);
            return value;
        }
        else {
            entry.setText(value);
            return value;
        }
	}

    /**
     * Null gives null; otherwise the result is a structural copy whose root is named here, before
     * the loop, because the loop only names children.
     */
    public static <T extends XmlElement<T>> XmlElement2 toElement(T that) {
        if (that == null) {
            return null;
        }

        XmlElement2 newElement = new XmlElement2();
        newElement.setName(that.getName());

        Queue<Pair<XmlElement2,XmlElement<?>>> queue = new LinkedList<Pair<XmlElement2,XmlElement<?>>>();
        queue.add(new Pair<XmlElement2,XmlElement<?>>(newElement,that));
        while (!queue.isEmpty()) {
            Pair<XmlElement2,XmlElement<?>> pair = queue.poll();
            XmlElement2 _newElement = pair.getFirst();
            XmlElement<?> _that = pair.getSecond();
            // The value reference is copied as is.
            _newElement.value = _that.value;

            if (_that.hasChildren()) {
                List<XmlElement2> children = new ArrayList<XmlElement2>();
                // A children list is assigned only when the source has children, so leaf copies
                // keep whatever the constructor set.
                _newElement.children = children;
                for (Iterator iter = _that.children.iterator(); iter.hasNext();) {
                    XmlElement<?> _child = (XmlElement<?>)iter.next();
                    XmlElement2 child = new XmlElement2();
                    child.setName(_child.getName());
                    child.setParent(_newElement);
                    queue.add(new Pair<XmlElement2,XmlElement<?>>(child,_child));
                    children.add(child);
                }
            }

            if (_that.hasAttributes()) {
                // The attribute collection is cloned rather than shared; how deep that copy goes
                // depends on its clone method.
                _newElement.attributes = _that.attributes.clone();
            }
        }

        return newElement;
    }

    /**
     * Same breadth-first copy as toElement, but builds XmlNode objects and sets their name field
     * directly.
     */
    public static <T extends XmlElement<T>> XmlNode toTree(T that) {
        if (that == null) {
            return null;
        }

        XmlNode newElement = new XmlNode();
        newElement.name = that.getName();

        Queue<Pair<XmlNode,XmlElement<?>>> queue = new LinkedList<Pair<XmlNode,XmlElement<?>>>();
        queue.add(new Pair<XmlNode,XmlElement<?>>(newElement,that));
        while (!queue.isEmpty()) {
            Pair<XmlNode,XmlElement<?>> pair = queue.poll();
            XmlNode _newElement = pair.getFirst();
            XmlElement<?> _that = pair.getSecond();
            _newElement.value = _that.value;

            if (_that.hasChildren()) {
                List<XmlNode> children = new ArrayList<XmlNode>();
                _newElement.children = children;
                for (Iterator iter = _that.children.iterator(); iter.hasNext();) {
                    XmlElement<?> _child = (XmlElement<?>)iter.next();
                    XmlNode child = new XmlNode();
                    child.name = _child.getName();
                    child.setParent(_newElement);
                    queue.add(new Pair<XmlNode,XmlElement<?>>(child,_child));
                    children.add(child);
                }
            }

            if (_that.hasAttributes()) {
                _newElement.attributes = _that.attributes.clone();
            }
        }

        return newElement;
    }

    /**
     * Same as toTree, except every name and each attribute's first and second strings are
     * interned, so equal strings across the tree share one instance; those strings must be
     * non-null or intern throws.
     */
    public static <T extends XmlElement<T>> XmlNode toInternedTree(T that) {
        if (that == null) {
            return null;
        }

        XmlNode newElement = new XmlNode();
        newElement.name = that.getName().intern();

        Queue<Pair<XmlNode,XmlElement<?>>> queue = new LinkedList<Pair<XmlNode,XmlElement<?>>>();
        queue.add(new Pair<XmlNode,XmlElement<?>>(newElement,that));
        while (!queue.isEmpty()) {
            Pair<XmlNode,XmlElement<?>> pair = queue.poll();
            XmlNode _newElement = pair.getFirst();
            XmlElement<?> _that = pair.getSecond();
            _newElement.value = _that.value;

            if (_that.hasChildren()) {
                List<XmlNode> children = new ArrayList<XmlNode>();
                _newElement.children = children;
                for (Iterator iter = _that.children.iterator(); iter.hasNext();) {
                    XmlElement<?> _child = (XmlElement<?>)iter.next();
                    XmlNode child = new XmlNode();
                    child.name = _child.getName().intern();
                    child.setParent(_newElement);
                    queue.add(new Pair<XmlNode,XmlElement<?>>(child,_child));
                    children.add(child);
                }
            }

            if (_that.hasAttributes()) {
                _newElement.attributes = _that.attributes.clone();
                // Interns in place on the entries of the cloned collection, reached through the
                // node's own attributeIterator.
                for (Iterator iter = _newElement.attributeIterator(); iter.hasNext();) {
                    XmlAttribute attr = (XmlAttribute)iter.next();
                    attr.setFirst(attr.getFirst().intern());
                    attr.setSecond(attr.getSecond().intern());
                }
            }
        }

        return newElement;
    }

    /**
     * Null gives null; an XmlException is logged and rethrown as an AssertionError, so callers
     * must pass well-formed XML and see no checked exception.
     */
    public static XmlNode parseTree(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            return XmlReader.parseXml(ElementFactory.NODE_FACTORY,xml);
        }
        catch (XmlException e) {
            Log.info(e);
            throw new AssertionError("Invalid input string.");
        }
    }

    /**
     * Same contract as parseTree, but ELEMENT_FACTORY makes the result an XmlElement2 tree.
     */
    public static XmlElement2 parseElement(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            return XmlReader.parseXml(ElementFactory.ELEMENT_FACTORY,xml);
        }
        catch (XmlException e) {
            Log.info(e);
            throw new AssertionError("Invalid input string.");
        }
    }
}
