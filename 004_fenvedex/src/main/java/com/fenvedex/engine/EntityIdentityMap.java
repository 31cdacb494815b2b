/*
 * Maps entity objects to their EntityEntry trackers by reference identity rather than equals, and
 * synchronizes every public operation on the map.
 */
package com.fenvedex.engine;

/**
 * Maps entity instances (by identity) to their entity entries.
 */
public final class EntityIdentityMap extends HashTableBase {
    
    public EntityIdentityMap() {
        super(29, 2.0f);
    }
    
    @Override
    protected EntityTracker[] createArray(int size) {
        return new HashEntry[size];
    }
    
    public synchronized void put(EntityEntry tracker) {
        super.putEntry(tracker.ensureTracking(), false);
    }
    
    public synchronized void remove(EntityEntry ent) {
        super.removeEntry(ent.ensureTracking());
    }
    
    public synchronized EntityEntry findEntry(Object ref) {
        if (count > 0) {
            // Masking the sign bit keeps the bucket index non-negative; for example, a hash of -7
            // becomes 2147483641 before the modulo.
            int code = System.identityHashCode(ref) & 0x7FFFFFFF;
            for (HashEntry e = (HashEntry) table[code% table.length]; e != null; e = e.next) {
                if (e.tracker.getEntity() == ref) return e.tracker;
            }
        }
        return null;
    }
    
    @Override
    protected boolean usesIdentity() {
        return true;
    }
    
}
