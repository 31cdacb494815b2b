package com.fenvedex.engine;

import java.util.HashMap;

/**
 * A hash table of objects with the given initial capacity and load factor.
 */
public class HashTable {

    private final HashMap<Object, Object> map;

    public HashTable(int capacity, float loadFactor) {
        map = new HashMap<>(capacity, loadFactor);
    }

    /**
     * Returns the object equal to the given one that the table already holds, or adds the given
     * one and returns it, so equal strings can share one instance.
     */
    public Object intern(Object key) {
        Object old = map.putIfAbsent(key, key);
        return old != null ? old : key;
    }
}
