package com.fenvedex.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * A hash map of properties and parameters that can also hand out its entries as an array.
 */
public final class HashMapping extends HashMap<Object, Object> {

    public static final class Entry {
        public final Object key;
        public final Object value;

        Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    public HashMapping(int capacity, float loadFactor) {
        super(capacity, loadFactor);
    }

    public HashMapping() {
    }

    public Object lookup(Object key) {
        return get(key);
    }

    /** Fills the array, which must have size() places, with the entries. */
    public void copyEntries(Entry[] entries) {
        int i = 0;
        for (Map.Entry<Object, Object> e : entrySet()) {
            entries[i++] = new Entry(e.getKey(), e.getValue());
        }
    }
}
