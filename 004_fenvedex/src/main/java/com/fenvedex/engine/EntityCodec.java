package com.fenvedex.engine;

import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.TrackableUserType;

/**
 * A collection of static methods that read and write objects into and from
 * the DB.
 *
 */
public final class EntityCodec {

    /**
     * Converts an entity into it's DB format.
     */
    public static void writeEntity(EntityEntry ent, ObjectWriter writer) {
        AbstractEntityManager manager = ent.getManager();
        try {
            // Reset so one writer can be reused for successive entities.
            writer.reset();
            Object instance = ent.getEntity();
            ent.getType().writeEntityState(instance, ent.getVersion(), writer);
            // Images larger than the cache limit lose the marked flag, matching the size rule in
            // readEntity.
            if (writer.size() > manager.getCacheLimit()) {
                ent.clearMarkedFlag();
            }
            // Tracking is only switched on here, never off, when the instance is not Trackable or
            // its state holds untrackable content.
            if (!(instance instanceof Trackable) || writer.hasUntrackable()) {
                ent.setTrackingFlag(true);
            }
        } catch (RuntimeException e) {
            // Any runtime failure marks the transaction rollback-only before being rethrown.
            manager.setRollbackOnly();
            throw e;
        }
    }
    
    /**
     * Initializes the state of an entity from a given input stream.
     */
    public static void readEntity(EntityEntry ent, ReadContext readContext) {
        AbstractEntityManager manager = ent.getManager();
        try {
            // prepare comes before size, and rewind restores the read position before the state is
            // read.
            readContext.prepare();
            if (readContext.size() <= manager.getCacheLimit()) {
                ent.setMarkedFlag();
            } else {
                ent.clearMarkedFlag();
            }
            readContext.rewind();
            readContext.setOwnerTracker(ent);
            
            Object instance = ent.getEntity();
            // State is read with no tracker set on the instance. ent is attached only after the
            // whole state is in place.
            if (instance instanceof TrackableUserType) {
                ((TrackableUserType) instance).__odbSetTracker(null);
            }
            long version = -1;
            UserType type = ent.getType();
            // -1 is passed in, and the version actually read is what gets stored.
            ent.setVersion(type.readEntityState(instance, version, readContext));
            if (instance instanceof TrackableUserType) {
                ((TrackableUserType) instance).__odbSetTracker(ent);
            }
            // Runs only after the tracker is reattached.
            type.getMetaData().afterLoad(instance, instance, ent, manager.getContext(), manager.getLoadOptions());
            ent.setTrackingFlag(!(instance instanceof Trackable) || readContext.hasUntrackable());
        } catch (RuntimeException e) {
            manager.setRollbackOnly();
            throw e;
        }
    }

    /**
     * Converts the state of the given object to a byte[].
     */
    public static byte[] toBytes(EntityEntry ent, byte[] source, boolean optimize) {

        UserType type = ent.getType();
        ObjectWalker walker = type.getMetaData().getWalker();

        // When possible, complete existing image in cache:
        AbstractEntityManager manager = ent.getManager();
        // The cached image is used only when no source is given, optimization is requested, the
        // cache is on and the entity is unchanged. It is returned directly only when there is no
        // walker data to add.
        if (source == null && optimize && manager.isCacheEnabled() &&
            ent.getState().isUnchanged()) {
            source = manager.getCache().getBytes(ent, false);
            if (source != null && walker.isEmpty()) {
                return source;
            }
        }

        ObjectWriter writer = new ObjectWriter(manager, true, false);
        writer.init();
        if (source == null) {
            type.writeEntityState(ent.getEntity(), ent.getVersion(), writer);
        } else {
            writer.write(source, 0, source.length);
        }
        
        // Walker data is appended after the entity state, and deserialize reads it back in the
        // same order.
        if (!walker.isEmpty()) {
            walker.write(ent.getEntity(), writer);
        }
        
        return writer.toByteArray();
    }

    /**
     * Converts the state of the given object to a byte[].
     */
    public static byte[] serialize(EntityEntry ent) {
        ObjectWriter writer = new ObjectWriter(ent.getManager(), true, false);
        writer.init();
        ent.getType().writeEntityState(ent.getEntity(), ent.getVersion(), writer);
        return writer.toByteArray();
    }

    /**
     * Initializes the state of the given object from a byte[].
     */
    public static void deserialize(EntityEntry ent, byte[] image) {
        try {
            ReadContext readContext = new ReadContext(ent.getManager(), true);
            readContext.setInput(image);
            readEntity(ent, readContext);
            
            ObjectWalker walker = ent.getType().getMetaData().getWalker();
            if (!walker.isEmpty()) {
                // Read from the same context right after the entity state, matching the write
                // order in toBytes.
                walker.read(ent.getEntity(), readContext);
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

// ----------------------------------------------------------------------------

    /**
     * Flushes all entities of an entity state (collection) into the DB.
     * 
     * @param flush       When set to true, iteration stops at a boundary entry.
     * @param typeManager A reference to the manager whose IDs are used.
     */
    public static void flushEntities(EntityState state, boolean flush, TypeManager typeManager) {
        // Collect generators to update:
        ActiveList generators = null;
        int ids = 0;
        // The first pass runs head to tail, stopping at a boundary when flush is set. It counts
        // entities that use the id sequence and collects mode-1 generators.
        EntityEntry ent = state.getHead();
        while (ent != null && (!flush || !ent.isBoundary())) {
            if (ent.isFlushedFlag()) {
                UserType userType = ent.getType();
                if (userType.getMetaData().usesIdSequence()) {
                    ids++;
                }
                Generator gen = userType.getMetaData().getGenerator();
                if (gen != null && gen.getMode() == 1) {
                    if (generators == null) {
                        generators = new ActiveList(4);
                    }
                    generators.add(gen);
                }
            }

            ent = ent.getNextEntry();
        }

        // Update DB sequence when needed:
        if (generators != null) {
            if (ids > 0) {
                // The id generator joins the batch with its pending count, so all sequences are
                // stored in one flushAll call.
                Generator gen = typeManager.getIdGenerator();
                gen.setPending(ids);
                generators.add(gen);
            }

            Generator.flushAll(generators, typeManager.getSequenceStore());

        // Update primary keys:
        } else if (ids > 0) {
            // With no other generators, ids are allocated directly.
            typeManager.getIdGenerator().allocate(ids);
        }

        // Flush all flush-worthy instances:
        if (ent == null) {
            // When the first pass ran to the end of the list, the second pass walks back from the
            // tail; else from the entry before the boundary.
            ent = state.getTail();
        } else {
            ent = ent.getPrevEntry();
        }

        // This is the same lock flushEntity takes for generated values. Java monitors are
        // reentrant, so the nested locking does not block.
        synchronized (typeManager) {
            while (ent != null && (!flush || !ent.isBoundary())) {
                flushEntity(ent);
                ent = ent.getPrevEntry();
            }
        }
    }

    /**
     * Flushes the given entity into the DB.
     */
    public static void flushEntity(EntityEntry ent) {
        // Clearing the flag first makes repeated calls for the same entry return early.
        if (!ent.isFlushedFlag()) {
            return;
        }
        ent.setFlushedFlag(false);

        TypeMetaData metaData = ent.getType().getMetaData();
        Object entity = ent.getEntity();
        TypeManager typeManager = ent.getMetaModel();

        // Updates generated values:
        synchronized (typeManager) {
            metaData.assignGeneratedValues(entity);
        }

        // The primary key requires a special treatment:
        if (ent.getPrimaryKey() == null) {
            Value value;
            
            // The primary key is set only while it is null. A generated key comes from the shared
            // id generator under the typeManager lock; otherwise the key is read from the entity.
            if (metaData.getPrimaryKeyInfo().isGenerated()) {
                synchronized (typeManager) {
                    value = new LongValue(typeManager.getIdGenerator().nextValue());
                }
            } else {
                // Reads the primary key instance from the object:
                value = metaData.getPrimaryKey(entity);
            }
            ent.setPrimaryKey(value);
            ent.getManager().getEntityMap().register(ent, false);
        }
    }

    /**
     * Registers the state of the given object.
     */
    public static void registerEntity(EntityEntry ent) {
        // Register non auto-key instances:
        TypeMetaData metaData = ent.getType().getMetaData();
        boolean autoKey = metaData.getPrimaryKeyInfo().isGenerated();
        // Only keys that are not generated are registered here.
        if (!autoKey) {
            metaData.registerPrimaryKey(ent.getEntity(), ent.getPrimaryKey(), ent.getManager());
        }
    }
}
