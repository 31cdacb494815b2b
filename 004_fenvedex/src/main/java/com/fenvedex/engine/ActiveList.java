package com.fenvedex.engine;

import java.util.Arrays;

/**
 * A growable list of objects used as a stack: push adds at the end, peek reads the last object
 * and pop removes it.
 */
public class ActiveList {

    private Object[] items;
    private int size;

    public ActiveList(int capacity) {
        items = new Object[Math.max(capacity, 1)];
    }

    public void push(Object item) {
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2);
        }
        items[size++] = item;
    }

    /**
     * Returns the last object, or null if the list is empty.
     */
    public Object peek() {
        return size == 0 ? null : items[size - 1];
    }

    /**
     * Removes and returns the last object, or null if the list is empty.
     */
    public Object pop() {
        if (size == 0) {
            return null;
        }
        Object item = items[--size];
        items[size] = null;
        return item;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
