package com.app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model backed by a list.
 * Changes made through the methods of this model notify its listeners.
 * 
 */
 
public class ObservableListModel<T> extends AbstractListModel {
	/**
	 * Changes made straight to this list fire no events.
	 */
	protected List<T> items;
	
	public ObservableListModel() {
		this.items = new ArrayList<T>();
	}
	
	public ObservableListModel(List<T> items) {
		// The given list is used as is, not copied.
		this.items = items;
	}
	
	@SuppressWarnings("unchecked")
	public T getElementAt(int index) {
		return items.get(index);
	}

	public int getSize() {
		return items.size();
	}
	
	/**
	 * Removes only the first equal element; an absent object is ignored.
	 */
	public void removeItem(Object object) {
		int index = items.indexOf(object);
		if (index > -1) {
			items.remove(index);
			this.fireIntervalRemoved(this, index, index);
		}
    }
	
	public boolean containsItem(Object object) {
		return items.contains(object);
	}
	
	public void addItem(T object) {
		items.add(object);
        int valueIndex = items.size() - 1;
        fireIntervalAdded(this, valueIndex, valueIndex);
    }
	
	public void addAll(Collection<T> itemsToAdd) {
		// Returning early avoids firing an interval such as (3, 2) with end before start.
		if (itemsToAdd.isEmpty()) {
			return;
		}
		int index = items.size();
		items.addAll(itemsToAdd);
        fireIntervalAdded(this, index, items.size() - 1);
    }
	
	/**
	 * Replaces only the first equal element.
	 */
	public void replaceItem(T oldObject, T newObject) {
		int index = items.indexOf(oldObject);
		if (index > -1) {
			items.set(index, newObject);
			this.fireContentsChanged(this, index, index);
		}
    }

	public void setItemAt(int index, T object) {
        items.set(index, object);
        fireContentsChanged(this, index, index);
    }
	
	public void clearItems() {
		int size = items.size();
		// Avoids firing the interval (0, -1).
		if (size == 0) {
			return;
		}
		items.clear();
		fireIntervalRemoved(this, 0, size - 1);
    }
	
	/**
	 * Return the index of the given object.
	 * 
	 * @param object The wanted object to find.
	 * @return The index of the object.
	 */
	public int indexOfItem(Object object) {
		return items.indexOf(object);
	}
	
	/**
	 * Get the full list that this list model is showing.
	 * 
	 * @return A list of all the items in this model.
	 */
	public List<T> getItems() {
		return items;
	}
	
	/**
	 * Fires an event showing that contents of the entire list have changed.
	 */
	public void refreshAll() {
		this.fireContentsChanged(this, 0, getSize() - 1);
	}
}
