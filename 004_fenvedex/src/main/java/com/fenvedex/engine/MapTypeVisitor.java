package com.fenvedex.engine;

import com.fenvedex.spi.OType;

import java.util.Map;
import java.util.Set;

//
// The visitor for collecting field and index candidates for map keys and values
//
public final class MapTypeVisitor extends FieldTypeCollector { 

    /**
     * Each sink stays null until a key or value type is added, and visit skips that side of the
     * map entirely.
     */
    private FieldSink keyTypes;
    private FieldSink valueTypes;
    
    int depth;
    
    void addKeyType(String field, OType type, int columns) {
        if (keyTypes == null) keyTypes = new SimpleFieldSink();
        keyTypes.add(field, type, columns);
    }
    
    void addValueType(String field, OType type, int columns) {
        if (valueTypes == null) valueTypes = new SimpleFieldSink();
        valueTypes.add(field, type, columns);
    }
    
    //
    // Find all fields and indexed fields of the map's keys and values
    //
    @Override
    public void visit(Object entity, OType type, int columns, FieldHandler handler) {
        // An entity reported as unloaded is skipped without reading its entries.
        if (entity instanceof IVP && ((IVP)entity).isUnloaded()) {
            return; // unloaded value
        }
        // collect keys and values
        Map map = (Map)entity;
        // Any other entity must be a Map, or the cast throws ClassCastException.
        Set<Map.Entry> entries = map.entrySet();
        for (Map.Entry entry: entries) {
            // Keys and values are handled with the same column count.
            if (keyTypes != null) handler.handle(entry.getKey(), columns, keyTypes);
            if (valueTypes != null) handler.handle(entry.getValue(), columns, valueTypes);
        }
    }
}
