/*
 * A named list of strings with a fixed locked flag, ordered and displayed by its name alone. copy
 * and clone give an object with the same name and flag but its own list, so edits to one list do
 * not reach the other.
 */
package com.zalrorel.message;

import java.util.LinkedList;

public class NamedValues implements Cloneable, Comparable {
	private final String name;
	private LinkedList<String> values;
	private final boolean locked;

	public boolean isLocked() {
		return locked;
	}
	
	NamedValues(String name, LinkedList<String> values, boolean locked) {
		super();
		this.name = name;
		// The caller's list is stored, and getValues returns it, without copying.
		this.values = values;
		this.locked = locked;
	}

	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	public LinkedList<String> getValues() {
		return values;
	}

	public void setValues(LinkedList<String> values) {
		this.values = values;
	}

	public NamedValues copy() {
		try {
			NamedValues newNamedValues = (NamedValues)super.clone();
			newNamedValues.values = new LinkedList<String>(values);
			return newNamedValues;
		} catch (CloneNotSupportedException e) {
			// This should never happen
			throw new InternalError();
		}
	}

	public int compareByName(NamedValues namedValues2) {
		return this.name.compareTo(namedValues2.name);
	}
	
	public Object clone() {
		return copy();
	}
	
	@Override
	public int compareTo(Object obj) {
		// Casts, so comparing with anything but a NamedValues throws ClassCastException.
		return compareByName((NamedValues)obj);
	}
	
}
