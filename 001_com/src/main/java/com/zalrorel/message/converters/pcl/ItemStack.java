package com.zalrorel.message.converters.pcl;

import com.zalrorel.viperclients.common.util.ObjectCopier;

import java.util.LinkedList;

/**
 * Stack handling class
 */
public class ItemStack {
    /**
     * The last element is the top of the stack.
     */
    private LinkedList<CursorPosition> items = new LinkedList<>();

    /**
     * Push the cursor onto the stack
     * 
     * @param obj -
     *            The cursor
     */
    void pushItem(CursorPosition obj) {
        items.addLast(obj);
    }

    /**
     * Check if stack empty
     * 
     * @return empty or not
     */
    boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Pop the object off the stack
     * 
     * @return the object
     */
    CursorPosition pop() {
        // Returns null when the stack is empty instead of throwing.
        if (items.size() > 0)
            return items.removeLast();
        return null;
    }

    /**
     * Makes a deep copy, so changing the copy's positions does not change this stack.
     */
    ItemStack copy() {
        ItemStack stack = new ItemStack();
        stack.items = (LinkedList<CursorPosition>) ObjectCopier.copy(items.clone());
        // deep copy of all the subvalues ..

        return stack;
    }

    LinkedList<CursorPosition> getItems() {
        return items;
    }
}
