package com.zalrorel.xml;

import com.v2.common.Pair;
import com.v2.util.TextUtils;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.Statement;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A base class for representing XML content as a tree structure.
 */
public abstract class XmlElement<T extends XmlElement<T>> implements Serializable, ElementFactory<T> {

  /** The newline to use across platforms. */
  private static final char NEWLINE = '\n';

  private static final String EMPTY = "";

  private static final String TAG_OPEN = "<";
  private static final char TAG_OPEN_CHAR = '<';
  private static final char TAG_CLOSE_CHAR = '>';
  private static final String SELF_CLOSE_END = "/>" + NEWLINE;
  private static final String TAG_CLOSE = ">";
  private static final String END_TAG_OPEN = "</";
  private static final String END_TAG_CLOSE = ">" + NEWLINE;
  private static final String COMMA = ",";

  // helper to indent
  private static final char[] INDENT_CHARS = new char[50];

  static {
    // These spaces are used by serializeIndented, and the array length caps the indentation depth.
    Arrays.fill(INDENT_CHARS, ' ');
  }

  /** The token used to separate element names in paths. */
  public static final String PATH_SEPARATOR = "/";

  /** The XML element's name. */
  protected String name;

  /** The XML element's attributes. */
  protected AttributeList attributes;

  /** The XML element's children. This can be null if there are none. */
  protected List<T> children;

  /** The value (can be null if there is none, but can be an empty String). */
  protected String value;

  /** The parent of this element; can be <code>null</code>. */
  protected T parent;
  
  /**
   * The persistence delegate registered for every element class. It encodes an
   * element as a call to <code>readFrom</code> with its serialized XML.
   */
  private static final DefaultPersistenceDelegate PERSISTENCE_DELEGATE = new DefaultPersistenceDelegate() {
    @Override
    public void initialize(
        Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
      // The encoder may also call initialize for each superclass of the instance's class. Writing
      // the statement only when type is the exact class emits a single readFrom statement per
      // element.
      if (oldInstance.getClass() != type) {
        return;
      }

      out.writeStatement(new Statement(
          oldInstance, "readFrom", new Object [] {
              ((XmlElement<?>) oldInstance).serialize(true, true, true, true, false)
            }));
    }
  };
  

  /**
   * Initializes a new instance.
   */
  protected XmlElement() {
    try {
      // This runs on every construction and sets the delegate on the bean descriptor of the
      // concrete subclass, where java.beans encoders look it up. An element is then encoded as its
      // serialized XML rather than property by property.
      Introspector.getBeanInfo(getClass()).getBeanDescriptor().setValue("persistenceDelegate", PERSISTENCE_DELEGATE);
    } catch (IntrospectionException e) {
      // An introspection failure is treated as impossible and raised as an error, not as a checked
      // exception.
      throw new AssertionError(e);
    }
  }

  /**
   * Initializes a new instance with the given name.
   *
   * @param name the name
   */
  protected XmlElement(String name) {
    this();
    this.name = name;
  }

  /**
   * Initializes a new instance with the given name and value.
   *
   * @param name the name
   * @param value the value
   */
  protected XmlElement(String name, String value) {
    this(name);
    this.value = value;
  }

  /**
   * Returns this instance cast to type T. Used internally for fluent methods.
   *
   * @return the instance
   */
  @SuppressWarnings("unchecked")
  private T self() {
    return (T) this;
  }

  /**
   * Load an XML element from a string value.
   *
   * @param serializedElement the XML element as a string
   * @throws XmlException if the value is not a valid XML tag
   */
  public void readFrom(String serializedElement) throws XmlException {
    T read = XmlReader.parseXml(this, serializedElement);
    copyFrom(read);
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Java serialization writes only this XML string, with values, attributes, entities and
    // OtherInformations nodes included and empty tags self-closed. No field is written directly,
    // so readObject must rebuild the element from the string alone.
    String value = serialize(true, true, true, true, false);
    out.writeObject(value);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    String text = (String) in.readObject();
    try {
      readFrom(text);
    } catch (XmlException ex) {
      // Parse errors surface as IOException, which readObject is allowed to throw.
      throw new IOException(ex);
    }
  }  
  
  /**
   * Copies data from <code>other</code> into this instance.
   *
   * @param other the other element (can't be <code>null</code>)
   */
  private void copyFrom(T other) {
    if (this == other) {
      return;
    }
    this.name = other.name;
    this.value = other.value;
    // When other has no attributes or no children, the current attributes or children of this
    // instance are left in place.
    if (other.hasAttributes()) {
      this.attributes = new AttributeList(other.attributes.attributes);
    }
    if (other.hasChildren()) {
      // The children list is taken over by reference, not copied, so both elements share it.
      // Attributes, by contrast, are placed in a new AttributeList.
      this.children = other.children;
    }
    this.parent = other.parent;
  }

  @SuppressWarnings("unchecked")
  @Override
  public T clone() {
    // Copy and source are paired in a queue instead of recursing, so deep trees do not deepen the
    // call stack. The copy's root keeps a null parent.
    T clone = newInstance();
    clone.name = this.name;

    Queue<Pair<T, T>> pairs = new LinkedList<Pair<T,T>>();
    pairs.add(new Pair<T,T>(clone, self()));

    while (!pairs.isEmpty()) {
      Pair<T, T> pair = pairs.poll();
      T target = pair.getFirst();
      T copy = pair.getSecond();

      target.value = copy.value;
      if (copy.hasChildren()) {
        target.children = new ArrayList<T>();
        for (T child : copy.children) {
          // Every node of the copy comes from this element's newInstance, so all copies have the
          // root's runtime type.
          T childClone = newInstance();
          childClone.name = child.name;
          // Name and parent are set when the pair is queued. Value, children and attributes are
          // set when the pair is polled.
          childClone.parent = target;
          pairs.add(new Pair<T, T>(childClone, child));
          target.children.add(childClone);        
        }
      }

      if (copy.hasAttributes()) {
        target.attributes = copy.attributes.clone();
      }
    }    
    return clone;
  }


  /**
   * Adds an attribute to this element.
   *
   * @param name the attribute name
   * @param value the attribute value (can be null or empty)
   */
  protected void addAttribute(String name, String value) {
    if (attributes == null) {
      attributes = new AttributeList(1);
    }
    // Duplicate names are not checked, and lookups by name return the first match.
    attributes.attributes.add(new XmlAttribute(name, value));
  }

  /**
   * Creates a new child element with the given name and attaches it to this element.
   *
   * @param name the name of the new child
   * @return the new child, whose parent is this node
   */
  protected T addChild(String name) {
    T child = newInstance();
    child.name = name;
    return attachChild(child);
  }

  /**
   * Adds a child element to this element and sets this node as the child's
   * parent.
   *
   * @param child the child element to attach
   * @return the child - the same reference is returned
   */
  protected T attachChild(T child) {
    if (children == null) {
      children = new ArrayList<T>();
    }
    children.add(child);
    // The child is not removed from any earlier parent's child list; only its parent field is
    // reassigned.
    child.setParent(self());
    return child;
  }

  /**
   * Gets an attribute value by its index.
   *
   * @param index the index (zero-based)
   * @return the attribute value
   * @throws ArrayIndexOutOfBoundsException if the index is invalid
   */
  public String getAttributeValueAt(int index) {
    if (attributes == null) {
      throw new ArrayIndexOutOfBoundsException();
    }
    return attributes.get(index).getSecond();
  }

  /**
   * Determines if the element has any attributes.
   *
   * @return true if the node has attributes
   */
  public boolean hasAttributes() {
    return attributes != null && !attributes.isEmpty();
  }

  /**
   * Gets the parent of this node, which will be the same type.
   *
   * @return the parent node (may be null)
   */
  public T getParent() {
    return parent;
  }

  /**
   * Sets this node's parent.
   *
   * @param parent the parent to set
   */
  void setParent(T parent) {
    this.parent = parent;
  }

  /**
   * Gets a child node by its (zero-based) index.
   *
   * @param index the zero-based index
   * @return the child node
   * @throws ArrayIndexOutOfBoundsException if the index is invalid
   */
  public final T getChild(int index) {
    if (children == null) {
      throw new ArrayIndexOutOfBoundsException();
    }
    return children.get(index);
  }

  /**
   * Gets the child node count.
   *
   * @return the number of children (zero if none)
   */
  public int getChildCount() {
    return children == null ? 0 : children.size();
  }

  /**
   * Finds the first node (this one included) having an attribute whose
   * comma-delimited value list contains the given value, inspecting all
   * descendant elements via BFS.
   *
   * @param value the value to look for
   * @return the node or null if not found
   */
  public T findDescendantByAttributeValue(String value) {
    Queue<T> queue = new LinkedList<T>();
    queue.add(self());

    while (!queue.isEmpty()) {
      T current = queue.poll();
      // The search is breadth-first, so the shallowest matching element is returned, this one
      // included.
      if (current.hasAnyAttributeValue(value)) {
        return current;
      }
      if (current.hasChildren()) {
        queue.addAll(current.children);
      }
    }
    return null;
  }

  /**
   * Finds the first node (this one included) having the specified name by
   * inspecting all descendant elements via BFS.
   *
   * @param nodeName the node name to find
   * @return the node or null if not found
   */
  public T findDescendantByName(String nodeName) {
    Queue<T> queue = new LinkedList<T>();
    queue.add(self());

    while (!queue.isEmpty()) {
      T current = queue.poll();
      // Every visited element needs a non-null name, or equals throws.
      if (current.name.equals(nodeName)) {
        return current;
      }
      if (current.hasChildren()) {
        queue.addAll(current.children);
      }
    }
    return null;
  }
  
  /**
   * Determines if any attribute's value, read as a comma-delimited list,
   * contains the specified value.
   *
   * @param value the value to look for
   * @return true if any attribute contains the value, false if not; false if node
   * does not have attributes
   */
  protected boolean hasAnyAttributeValue(String value) {
    if (attributes == null)
      return false;
    if (attributes.attributes == null)
      return false;
    for (XmlAttribute attribute : attributes.attributes) {
      String attrValue = attribute.getSecond();
      if (valueListContains(attrValue, value)) {
        return true;
      }
    }
    return false;
  }

  private static boolean valueListContains(String list, String item) {
    if (list == null || item == null)
      return false;

    // The whole-string check lets an item that itself contains commas match an identical value.
    // Tokens are not trimmed, so "a, b" yields " b", which does not match "b".
    if (list.equals(item))
      return true;

    // String.split drops trailing empty tokens, so an empty item matches "a,,b" but not "a,".
    String[] tokens = list.split(COMMA);
    for (String token : tokens) {
      if (token.equals(item)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Gets the number of attributes for the XML element.
   *
   * @return the attribute count (non-negative). This can be zero.
   */
  final int getAttributeCount() {
    return attributes == null ? 0 : attributes.size();
  }

  /**
   * Gets the element's name.
   *
   * @return the name
   */
  public final String getName() {
    return name;
  }

  /**
   * Gets the String value of an attribute.
   *
   * @param name the attribute name
   * @return the attribute value or null if the attribute does not exist for this node
   */
  public String getAttributeValue(String name) {
    if (attributes == null) {
      return null;
    }
    for (XmlAttribute attrib : attributes) {
      if (name.equals(attrib.getFirst())) {
        return attrib.getSecond();
      }
    }
    return null;
  }

  /**
   * Finds a child node by name.
   *
   * @param name the child node name
   * @return the first child having the given name, or <code>null</code> if no
   * child with the given name can be found
   */
  public T findChild(String name) {
    if (children == null || children.isEmpty()) {
      return null;
    }
    for (T child : children) {
      if (child.getName().equals(name)) {
        return child;
      }
    }
    return null;
  }

  /**
   * Returns the child with attribute value.
   *
   * @param childName the child name
   * @param attributeName the attribute name to search
   * @param attributeValue the attribute value to search
   *
   * @return the child element having the given name and attribute (case-sensitive)
   */
  public T findChildByAttribute(String childName, String attributeName, String attributeValue) {
    if (children == null || children.isEmpty()) {
      return null;
    }
    for (T child : children) {
      if (child.getName().equals(childName)) {
        String value = child.getAttributeValue(attributeName);
        // A null attributeValue never matches.
        if (value != null && value.equals(attributeValue)) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Gets all children nodes having a matching name.
   *
   * @param name the node name (case-sensitive)
   * @return a collection of the children (can be empty)
   */
  public List<T> getChildrenByName(String name) {
    List<T> values = new ArrayList<T>();
    if (children == null || children.isEmpty()) {
      return values;
    }
    for (T child : children) {
      if (child.getName().equals(name)) {
        values.add(child);
      }
    }
    return values;
  }

  /**
   * Serializes the XML content of this element only without adding any additional
   * formatting.
   *
   * @param includeValue whether to include the value (if present)
   * @param includeAttributes whether to include the attributes information
   * @param withEntities whether to include entities
   * @param includeOther whether to include the 'OtherInformations' nodes
   * @param expandEmpty whether to expand empty tags (i.e. use start and end to name)
   * @return the XML string (never null or empty)
   */          
  public String serialize(
      boolean includeValue, boolean includeAttributes, boolean withEntities,
      boolean includeOther, boolean expandEmpty) {

    StringBuilder sb = new StringBuilder();

    LinkedList<Pair<T,Boolean>> queue = new LinkedList<Pair<T,Boolean>>();
    queue.add(new Pair<T,Boolean>(self(), Boolean.TRUE));

    // Pre-order DFS
    while (!queue.isEmpty()) {
      Pair<T,Boolean> pair = queue.removeFirst();
      if (!pair.getSecond()) {
        sb.append(END_TAG_OPEN);
        sb.append(pair.getFirst().getName());
        sb.append(END_TAG_CLOSE);
        continue;
      }
      T node = pair.getFirst();

      // <tag>
      sb.append(TAG_OPEN_CHAR);
      sb.append(node.name);

      // attributes of the node (if any)
      if (includeAttributes && node.getAttributeCount() > 0) {
        String attribs = node.serializeAttributes(withEntities);
        sb.append(attribs);
      }


      // whether the start tag was already closed by writing the value
      boolean closed = false;

      // value or empty start-end
      if (includeValue && node.value != null) {
        // A value and children can coexist. The value follows '>' directly with no newline, and
        // the children come right after it. Any non-null value, even an empty one, gives a start
        // tag and an end tag regardless of expandEmpty.
        closed = true;
        sb.append(TAG_CLOSE_CHAR);
        // Escaping applies to the value only; element names are written as they are.
        sb.append(withEntities ? XmlUtils.escapeXml(node.value) : node.value);
        if (!node.hasChildren()) {
          sb.append(END_TAG_OPEN);
          sb.append(node.name);
          sb.append(END_TAG_CLOSE);
          continue;
        }
      }

      // stop if no children or adds closing tag characters
      if (!node.hasChildren()) {
        if (expandEmpty) {
          sb.append(TAG_CLOSE_CHAR);
          sb.append(END_TAG_OPEN);
          sb.append(node.name);
          sb.append(END_TAG_CLOSE);
        } else {
          sb.append(SELF_CLOSE_END);
        }
        continue;
      }

      if (!closed) {
        sb.append(TAG_CLOSE);
        sb.append(NEWLINE);
      }
      // The deque is used as a stack. A pair marked TRUE still needs its start tag, and a pair
      // marked FALSE needs only its end tag. The end marker is pushed before the children, so it
      // sits beneath them and is popped only after the whole subtree has been written.
      queue.add(0, new Pair<T,Boolean>(node, Boolean.FALSE));
      List<T> children = node.children;
      // Children are pushed last to first, so the first child ends up on top and document order is
      // kept. For element A with children B and C, the deque becomes [B, C, end of A].
      for (int i = children.size() - 1; i >=0; i--) {
        T child = children.get(i);
        // Only children are filtered here. The element serialize is called on is written even when
        // its own name is OtherInformations.
        if (!includeOther && child.getName().equals("OtherInformations")) {
          continue;
        }
        queue.add(0, new Pair<T,Boolean>(child, Boolean.TRUE));
      }
    }

    return sb.toString();
  }

  /**
   * Gets the serialized representation of this element's attributes.
   * If there are no attributes, an empty String (i.e. zero-length) is
   * returned instead.
   *
   * @param withEntities <code>true</code> to escape attribute values for entities
   * @return the XML string (never <code>null</code>)
   */
  protected String serializeAttributes(boolean withEntities) {
    if (hasAttributes()) {
      return attributes.toMarkup(withEntities);
    }
    return EMPTY;
  }

  /**
   * Determines if the element has children. This is a short-hand way of
   * calling {@link #getChildCount()} <b>&gt;</b> <code>0</code>.
   *
   * @return true if this element has children, false if not
   */
  public final boolean hasChildren() {
    return getChildCount() > 0;
  }

  /**
   * Gets all 'leaf' nodes in a tree with a given name by walking the
   * tree breadth-first. A leaf node is one that has a
   * <b>matching name</b> and <b>does not have any children</b> of its own.
   * Descendants of 'OtherInformations' nodes are not inspected.
   *
   * @param name the tag name to find
   * @return the result list (never null)
   */
  public List<T> findLeavesByName(String name) {
    List<T> result = new ArrayList<T>();
    List<T> nodes = new ArrayList<T>();
    nodes.add(self());
    while (!nodes.isEmpty()) {
      // remove(0) takes elements in breadth-first order, so results come shallowest first.
      T current = nodes.remove(0);
      // Elements with children are never results themselves, even when their name matches.
      if (current.hasChildren()) {
        if (!current.getName().equals("OtherInformations")) {
          nodes.addAll(current.children);
        }
      } else {
        if (name.equals(current.getName())) {
          result.add(current);
        }
      }
    }
    return result;
  }

  /**
   * Finds all outermost nodes having a given name. Descendants of
   * 'OtherInformations' nodes with children are not inspected.
   * <p>
   * Example:
   * <pre>
   * &lt;Root&gt;
   *   &lt;Child A&gt;
   *     more text
   *   &lt;/Child A&gt;
   *   &lt;Child A&gt;
   *     other text
   *   &lt;/Child A&gt;
   * &lt;/Root&gt;
   * </pre>
   *
   * <code>
   * XmlElement root = // hold "Root" node
   * List<XmlElement> list = root.findOutermostByName("Child A");
   * assert list.size() == 2;
   * </code>
   *
   * @param name the element name to find
   * @return a collection (never null)
   */
  public List<T> findOutermostByName(String name) {
    List<T> result = new ArrayList<T>();
    List<T> nodes = new ArrayList<T>();
    // This element is checked first. When its own name matches and it has children, it is the only
    // result.
    nodes.add(self());

    while (!nodes.isEmpty()) {
      T current = nodes.remove(0);
      String tagName = current.getName();

      if (current.hasChildren()) {
        // An OtherInformations element with children is neither returned nor descended into, even
        // when name is OtherInformations. A childless one can still be returned.
        if (tagName.equals("OtherInformations")) {
          continue;
        }
        // A match is returned without searching below it, so same-named elements nested inside it
        // are not reported.
        if (name.equals(tagName)) {
          result.add(current);
          continue;
        }
        nodes.addAll(current.children);
      } else {
        if (name.equals(tagName)) {
          result.add(current);
        }
      }
    }
    return result;
  }


  /**
   * Finds all nodes in the tree having a given attribute name. It does
   * not matter what the attribute's value is.
   * <p>
   * Implementation detail: this method performs an BFS.
   *
   * @param attributeName the attribute name to find (not null)
   * @return the collection (never null)
   */
  public List<T> findAllHavingAttribute(String attributeName) {
    List<T> result = new ArrayList<T>();

    Queue<T> queue = new LinkedList<T>();
    queue.add(self());
    while (!queue.isEmpty()) {
      T current = queue.poll();
      if (current.hasAttribute(attributeName))
        result.add(current);
      if (current.hasChildren())
        queue.addAll(current.children);
    }
    return result;
  }

  /**
   * Determines if the node has an attribute matching the specified name (case-sensitive).
   *
   * @param attributeName the attribute name
   * @return true if the node has the attribute
   */
  public final boolean hasAttribute(String attributeName) {
    if (attributes == null) {
      return false;
    }
    for (XmlAttribute attribute : attributes) {
      if (attribute.hasName(attributeName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds all nodes in the tree (via BFS, this one included) having an
   * attribute with the given name and value.
   *
   * @param attributeName the attribute name to search (case-sensitive)
   * @param attributeValue the attribute value (case-sensitive)
   * @return the collection (can be empty but never <code>null</code>)
   */
  public List<T> findAllWithAttributeValue(String attributeName, String attributeValue) {
    List<T> result = new ArrayList<T>();
    Queue<T> queue = new LinkedList<T>();
    queue.add(self());
    while (!queue.isEmpty()) {
      T parent = queue.poll();
      if (parent.matchesAttribute(attributeName, attributeValue)) {
        result.add(parent);
      }
      if (parent.hasChildren())
        queue.addAll(parent.children);
    }
    return result;
  }

  /**
   * Determines if an element's attribute matches the specified name/value pair.
   *
   * @param name the attribute name (case-sensitive)
   * @param value the attribute value (case-sensitive)
   * @return true if the element has a matching attribute/value
   */
  protected boolean matchesAttribute(String name, String value) {
    if (attributes != null) {
      for (XmlAttribute attrib : attributes) {
        if (attrib.hasName(name) && attrib.hasValue(value)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets the parents starting from the root. The order of the resulting
   * array is root&gt;child&gt;... The last name in the array is the name
   * of this instance.
   *
   * @return the non-null array of Strings
   */
  public String[] getPath() {
    List<String> pathList = new ArrayList<String>();

    pathList.add(this.name);

    T p = this.parent;
    while (p != null) {
      // Ancestors are inserted at the front, so for c under b under a the result is [a, b, c].
      pathList.add(0, p.name);
      p = p.parent;
    }

    String[] pathArray = pathList.toArray(new String[pathList.size()]);
    return pathArray;
  }

  /**
   * Finds the element matching the given path. The first name is searched
   * in this element's whole subtree (BFS, this element included); each
   * following name must be an immediate child of the previous match.
   *
   * @param path the set of names to identify the path
   * @return the element in the path or null if it does not exist; if the
   * array is empty, this instance is returned
   */
  public T findChildByPath(String[] path) {

    // if the path is empty, simply return the current
    int count = path.length;
    if (count == 0) {
      return self();
    }

    // look for the first element
    T target = findDescendantByName(path[0]);

    // continue to search; this block also checks null (will be skip)
    int i = 1;
    while (target != null && i < count) {
      // After the first name, only direct children are searched and the first child with each name
      // is taken. A later sibling with the same name is not tried.
      target = target.findChild(path[i++]);
    }
    return target;
  }

  /**
   * Finds the element matching the given path, where each name is searched
   * in the whole subtree (BFS, the current element included) of the
   * previous match.
   *
   * @param path the element names to search for
   * @return the element matching the last name, or null if it does not
   * exist; if the array is empty, this instance is returned
   */
  public T findDescendantByName(String[] path) {
    int count = path.length;
    if (count == 0) {
      return self();
    }

    // find the first item
    T target = findDescendantByName(path[0]);

    // continue to search; this block also checks null (will be skip)
    int i = 1;
    while (target != null && i < count) {
      // Each later name is searched in the whole subtree of the previous match, including that
      // match itself.
      target = target.findDescendantByName(path[i++]);
    }
    return target;
  }

  /**
   * Determines if this element has a value.
   *
   * @return true if there is a value (can be empty String), false if not.
   */
  public boolean hasValue() {
    return value != null;
  }

  /**
   * Finds all elements given a particular path. The first name is searched
   * in this element's whole subtree (BFS, this element included). Elements
   * in the path may have duplicates; all elements matching the path are
   * returned.
   *
   * @param path the full path, e.g. Root/Child A
   * @param wildcards <code>true</code> to match each further level among the
   * direct children only, <code>false</code> to match the outermost
   * descendants having the name
   *
   * @return the list of elements, or null if the path has no names or its
   * first name cannot be found
   */
  public List<T> selectByPath(String path, boolean wildcards) {

    // The separator is read as a regular expression, in which "/" is literal. A leading separator
    // gives an empty first name, e.g. "/A" becomes ["", "A"]. Trailing empty names are dropped.
    String[] names = path.split(PATH_SEPARATOR);
    if (names.length == 0) {
      // the path probably only contained the separator(s)
      return null;
    }

    // find the root element
    T root = findDescendantByName(names[0]);
    if (root == null) {
      return null;
    }

    return collectByPath(root, names, 1, wildcards);
  }

  /**
   * Collects elements matching the given path, starting at the specified level.
   * The collection result is returned.
   *
   * @param root the element to start from; if it is null, null is returned
   * @param names the path element names to select
   * @param level the level to start
   * @param wildcards <code>true</code> to match among the direct children,
   * <code>false</code> to match the outermost descendants
   * @return the matching elements
   */
  public List<T> collectByPath(T root, String[] names, int level, boolean wildcards) {
    if (root == null) {
      return null;
    }
    List<T> result = new ArrayList<T>();
    // The recursion stops after the last name, so its depth equals the number of names in the
    // path.
    if (level == names.length) {
      result.add(root);
    } else {
      List<T> children = null;
      if (wildcards) {
        children = root.getChildrenByName(names[level]);
      } else {
        // findOutermostByName starts at root itself, so a path that repeats a name, such as "A/A",
        // can select the same element at both levels.
        children = root.findOutermostByName(names[level]);
      }
      // for each child, collect items in the child's path
      for (T child : children) {
        result.addAll(collectByPath(child, names, level + 1, wildcards));
      }
    }
    return result;
  }

  /**
   * Gets this node's value, or an empty String if it does not exist.
   *
   * @return the node's value, or an empty String if it does not exist
   * @see #getValue()
   */
  public String getValueOrEmpty() {
    return value == null ? "" : value;
  }

  /**
   * Gets the String value; if no value exists, <code>null</code> is returned.
   * If you simply want the value without worrying about nulls, use {@link #getValueOrEmpty()}.
   *
   * @return the value of the element or <code>null</code> if no value exists
   */
  public String getValue() {
    return value;
  }

  /**
   * Gets all children of this element as an unmodifiable list.
   *
   * @return the children; empty if no children exist (never <code>null</code>)
   */
  public List<T> getChildren() {
    if (children == null) {
      return Collections.<T>emptyList();
    }
    // This is a read-only view over the live list, so later additions show through it.
    return Collections.unmodifiableList(children);
  }

  /**
   * Compares whether the specified XML elements are equal; <b>note</b> equality
   * is <b>not</b> determined by object reference! Instead, the names and content
   * is used to compare between the two objects.
   * <p>
   * The comparison tests the following items:
   * <ul>
   * <li>Emptiness (<code>null</code> objects only)</li>
   * <li>Name of the two elements (case-sensitive)</li>
   * <li>Child count</li>
   * <li>Value</li>
   * <li>Attributes</li>
   * </ul>
   *
   * @param a1 the first element to compare; if this is (==) the same reference,
   * then the values are trivially equal (keep the type the same as <code>a2</code>)
   * @param a2 the second element to compare
   * @return true if the elements are equal
   */
  public static <X extends XmlElement<X>> boolean deepEquals(X a1, X a2) {

    // identity first
    if (a1 == a2) {
      return true;
    }

    // equality cannot be true if either is null, but not both
    if ((a1 == null) || (a2 == null)) {
      return false;
    }

    // elements must have the same name
    if (!TextUtils.equalsNullSafe(a1.getName(), a2.getName())) {
      return false;
    }

    // queue of element pairs to compare (BFS traversal)
    LinkedList<Pair<X,X>> queue = new LinkedList<Pair<X,X>>();
    queue.add(new Pair<X,X>(a1, a2));

    while (!queue.isEmpty()) {
      Pair<X, X> pair = queue.removeFirst();
      X lhs = pair.getFirst();
      X rhs = pair.getSecond();

      // each compared pair must have the same name
      if (!TextUtils.equalsNullSafe(lhs.getName(), rhs.getName())) {
        return false;
      }

      // compare children in element
      if (lhs.hasChildren() || rhs.hasChildren()) {

        // children counts must be the same
        if (lhs.getChildCount() != rhs.getChildCount()) {
          return false;
        }
        // for each child pair, add to the queue for level traversal
        for (int i=0; i<lhs.getChildCount(); i++) {
          // Children are paired by position, so the same children in a different order compare
          // unequal.
          queue.add(new Pair<X,X>(lhs.getChild(i), rhs.getChild(i)));
        }
      }
      // A present empty value and an absent value are treated as different.
      if (lhs.hasValue()) {
        if (!rhs.hasValue()) {
          return false;
        }
        if (!lhs.getValueOrEmpty().equals(rhs.getValueOrEmpty())) {
          return false;
        }
      } else {
        if (rhs.hasValue()) {
          return false;
        }
      }

      // check attributes
      if (lhs.getAttributeCount() != rhs.getAttributeCount()) {
        return false;
      }
      if (lhs.getAttributeCount() > 0) {
        // Whether attribute order matters is decided by AttributeList.equals.
        if (!lhs.attributes.equals(rhs.attributes)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Creates a new instance of this XML element type. It is used by
   * {@link #clone()} and when creating child elements.
   *
   * @return the XML element
   */
  public abstract T newInstance();

  /**
   * Determines if this instance and another object have
   * equal content (name, value, children, attributes).
   *
   * @return <code>true</code> if equal
   * @see #deepEquals(XmlElement, XmlElement)
   */
  @Override
  public abstract boolean equals(Object o);

  /**
   * Throws an <code>UnsupportedOperationException</code> exception as a reminder to override.
   */
  @Override
  public String toString() {
    // String concatenation or logging of an element throws unless the subclass overrides this.
    throw new UnsupportedOperationException();
  }

  /*
   * Recursively prints this element and all children.
   */
  protected StringBuilder serializeIndented(int depth) {
    StringBuilder builder = new StringBuilder();
    // INDENT_CHARS holds 50 spaces, so a depth above 50 makes append throw. Each level adds 3
    // (depth + 2 + 1, because apply is true whenever children exist), giving depths 0, 3, 6 and so
    // on. Depth 48, at the 17th level, is the deepest that fits.
    builder.append(INDENT_CHARS, 0, depth);
    builder.append('<');
    builder.append(name);
    builder.append('>');
    int children = getChildCount();
    boolean apply = (children > 0);
    if (hasValue()) {
      // The value is written right after '>' with no newline, so a first child's indentation
      // follows it on the same line.
      builder.append(getValueOrEmpty());
    } else {
      if (children > 0) {
        builder.append('\n');
      }
    }
    if (children > 0) {
      for (XmlElement<?> node : this.children) {
        builder.append(
            node.serializeIndented(
                depth + 2 + (apply ? 1 : 0)));
      }
      // Only an element with children indents its end tag; a leaf's end tag follows its value on
      // the same line.
      builder.append(INDENT_CHARS, 0, depth);
    }
    builder.append("</");
    builder.append(name);
    builder.append(">\n");
    return builder;
  }

  /**
   * Transforms this XML document tree into an indented formatted string and returns
   * the result. This method is useful for printing XML content.
   *
   * @return the formatted XML string
   */
  public String toXml() {
    return serializeIndented(0).toString();
  }

  /**
   * Enumerates over the attributes of this element or returns
   * a no-op iterator (never <code>null</code>).
   *
   * @return the iterator
   */
  public Iterator<XmlAttribute> attributeIterator() {
    if (attributes == null) {
      return Collections.<XmlAttribute>emptyList().iterator();
    }
    return attributes.iterator();
  }

  /**
   * Enumerates over the children in this collection or returns
   * a no-op iterator (never <code>null</code>).
   *
   * @return the iterator
   */
  public Iterator<T> childIterator() {
    if (children == null) {
      return Collections.<T>emptyList().iterator();
    }
    // This iterator runs over the live list, not over a read-only view.
    return children.iterator();
  }

  /**
   * Gets the attributes or returns a new empty list (never <code>null</code>).
   *
   * @return the attribute list
   */
  public AttributeList getAttributes() {
    if (attributes == null) {
      // The new empty list is not stored, so attributes added to it are not kept by this element.
      return new AttributeList(0);
    }
    return attributes;
  }

}
