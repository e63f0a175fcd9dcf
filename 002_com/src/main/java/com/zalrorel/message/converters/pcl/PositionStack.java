/*
 * Last-in, first-out stack of cursor positions at the list's tail; pop returns null when empty.
 */
package com.zalrorel.message.converters.pcl;

import java.util.LinkedList;

public class PositionStack {
    private LinkedList<CursorPosition> items = new LinkedList<>();

    void push(CursorPosition pos) {
        items.addLast(pos);
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    CursorPosition pop() {
        if (items.size() > 0)
            return items.removeLast();
        else
            return null;
    }
    PositionStack copy() {
        PositionStack newStack = new PositionStack();
        // The clone means the new stack never shares the original list object.
        newStack.items = (LinkedList) com.zalrorel.viperclients.common.util.ObjectCopier.copy(items.clone());
        return newStack;
    }

    LinkedList<CursorPosition> getItems() {
        return items;
    }
}
