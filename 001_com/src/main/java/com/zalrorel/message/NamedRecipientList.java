/*
 * A named, sortable list of recipient strings with an enabled flag.
 */
package com.zalrorel.message;

import java.util.LinkedList;

public class NamedRecipientList implements Cloneable, Comparable<NamedRecipientList>{
	
	private final String name;
	private LinkedList<String> values;
	private final boolean enabled;
	public boolean isEnabled() {
		return enabled;
	}

	NamedRecipientList(String name, LinkedList<String> values, boolean enabled){
		this.name = name;
		this.values = values;
		this.enabled = enabled;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the live list, so changes made through it affect this object.
	 */
	public LinkedList<String> getValues() {
		return values;
	}
	
	public void setValues(LinkedList<String> values) {
		this.values = values;
	}
	
	@Override
	public NamedRecipientList clone(){
		try {
			NamedRecipientList clone = (NamedRecipientList)super.clone();
			clone.values = new LinkedList<>(values);
			return clone;
		} catch (CloneNotSupportedException x){
			throw new InternalError();
		}
	}

	/**
	 * Orders by name with case-sensitive String ordering, so "Zeta" sorts before "alpha".
	 */
	public int compareTo(NamedRecipientList o) {
		return name.compareTo(o.name);
	}

}
