/*
 * Collects CharacterEntry items in insertion order and records a PaperSize owner; getItems hands
 * out the live list, not a copy.
 */
package com.zalrorel.message.converters.pcl;

import java.util.ArrayList;

public class ElementList {

	PaperSize owner;
	ArrayList<CharacterEntry> items = new ArrayList<CharacterEntry>();

	void addItem(CharacterEntry item) {
		items.add(item);
	}

	int itemCount() {
		return items.size();
	}

	void setOwner(PaperSize owner) {
		this.owner = owner;
	}

	ArrayList<CharacterEntry> getItems() {
		return items;
	}

}
