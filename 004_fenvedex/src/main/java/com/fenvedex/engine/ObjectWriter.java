/*
 * Serializes records into an in-memory byte buffer owned by one writer. init must run before
 * write, getBuffer or size, because the buffer is created only there, and calling init again
 * starts an empty buffer.
 */
package com.fenvedex.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Captures the stored state of objects as bytes, so states can be compared and replayed.
 */
public final class ObjectWriter {

    private final AbstractEntityManager manager;
    private ByteArrayOutputStream buffer;

    public ObjectWriter(AbstractEntityManager manager, boolean merge, boolean detached) {
        this.manager = manager;
    }

    public void init() {
        buffer = new ByteArrayOutputStream();
    }

    public AbstractEntityManager getManager() {
        return manager;
    }

    void write(Serializable record) {
        try {
            // Each record gets its own ObjectOutputStream, so the buffer holds one self-contained
            // stream per record, each with its own header.
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.writeObject(record);
            out.close();
        } catch (IOException e) {
            throw ErrorMessages.INVALID_VALUE.create(e, e.getMessage());
        }
    }

    public byte[] getBuffer() {
        return buffer.toByteArray();
    }

    public int size() {
        return buffer.size();
    }
}
