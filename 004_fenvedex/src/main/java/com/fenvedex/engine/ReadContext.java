/*
 * Holds the bytes of one captured state and the manager they belong to, and turns those bytes back
 * into a record of field names and values by Java deserialization. setInput has to be called
 * before readRecord, which UserType.readState uses to refill an object.
 */
package com.fenvedex.engine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Replays a state that {@link ObjectWriter} captured into an object of its manager.
 */
public final class ReadContext {

    private final AbstractEntityManager manager;
    private EntityEntry ownerTracker;
    private boolean pendingContentEnabled = true;
    private byte[] input;

    public ReadContext(AbstractEntityManager manager, boolean merge) {
        this.manager = manager;
    }

    public AbstractEntityManager getManager() {
        return manager;
    }

    public void setOwnerTracker(EntityEntry tracker) {
        ownerTracker = tracker;
    }

    public void setPendingContentEnabled(boolean enabled) {
        pendingContentEnabled = enabled;
    }

    public void setInput(byte[] bytes) {
        input = bytes;
    }

    /**
     * A failed read or an unknown class is rethrown as an InternalException that keeps the
     * original cause and message.
     */
    Map<String, Object> readRecord() {
        try {
            return (Map<String, Object>)new ObjectInputStream(new ByteArrayInputStream(input)).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new InternalException(e.getMessage(), e);
        }
    }
}
