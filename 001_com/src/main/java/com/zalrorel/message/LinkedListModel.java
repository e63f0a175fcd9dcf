package com.zalrorel.message;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.AbstractListModel;

/**
 * Swing list model over a LinkedList. Changes must go through these methods, because editing the
 * list directly fires no events.
 */
class LinkedListModel<T> extends AbstractListModel {
	// The wrapped list.
	LinkedList<T> items;

	// Wrap the given list.
	LinkedListModel(LinkedList<T> newItems) {
		// The given list is kept, not copied, so the caller shares it.
		items = newItems;
	}

	// Create an empty wrapped list.
	LinkedListModel() {
		items = new LinkedList<T>();
	}

	// Return the number of elements contained in the model.
	public int getSize() {
		return items.size();
	}

	// Return the element at the given index. An
	// IndexOutOfBoundsException will be thrown if the specified index is invalid.
	public T getElementAt(int index) {
		return items.get(index);
	}

	// Notify the list that the element at the specified index has changed. Valid
	// index requirements are the same as getElementAt().
	public void itemChanged(int index) {
		super.fireContentsChanged(this, index, index);
	}

	// Remove the element at the specified index. An
	// IndexOutOfBoundsException will be thrown if the specified index is invalid
	public void removeAt(int index) {
		items.remove(index);
		fireIntervalRemoved(this, index, index);
	}

	// Remove elements at the specified indices.
	//
	// Note that since each removal will shift the index positions of the
	// remaining elements, you must sort the indices in ascending order and
	// adjust their values accordingly in order to perform multiple deletions
	// like this.
	// If any of the indices specified are invalid, an
	// IndexOutOfBoundsException will be thrown and the result will be
	// *unspecified* (some, all or none of the specified indices will have
	// been removed)
	//
	// This method will fire a single contents changed event upon completion.
	public void removeIndices(int[] indices) {
		// Takes original indices in ascending order and subtracts the removals already made. For
		// example, {1, 3} removes 1, then 2, which was originally 3.
		for (int i = 0; i < indices.length; i++)
			items.remove(indices[i] - i);
		fireContentsChanged(this, 0, items.size());
	}

	// Add a single element to the end of the list. Return true to indicate that
	// the addition was successful
	public boolean addItem(T item) {
		int newIdx = items.size();
		items.addLast(item);
		fireIntervalAdded(this, newIdx, newIdx);
		return true;
	}

	// Add multiple elements to the end of the list. Return true to indicate
	// that the addition was successful.
	//
	// Calling this method will fire a single
	// interval added event upon completion
	public boolean addItems(T[] newItems) {
		return addAllItems(Arrays.asList(newItems));
	}

	// Add multiple elements (as a Collection) to the end of the list. Return
	// true to indicate that the addition was successful.
	//
	// Calling this method will fire a single interval added event upon
	// completion, none when c is empty.
	public boolean addAllItems(Collection<T> c) {
		int newIdx = items.size();
		items.addAll(c);
		if (!c.isEmpty())
			fireIntervalAdded(this, newIdx, newIdx + c.size() - 1);
		return true;
	}

	/**
	 * @return the items
	 */
	LinkedList<T> getItems() {
		// Returns the live list; changes made through it fire no events.
		return items;
	}
}
