package com.fenvedex.engine;

/**
 * Rotates over child cursors. Each advance re-queues the current cursor and activates the next one
 * polled. It ends when the queue is empty.
 */
public final class ChainedCursor implements BTI {
    
    //
    // The pending cursors that have not exhausted yet
    //
    private final CursorQueue pending;
    
    //
    // The current cursor or null if not started or when the sequence was exhausted 
    //
    private ChildCursor current;
    
    public ChainedCursor(ChildCursor[] cursors) {
        pending = new CursorQueue(cursors.length);
        for (ChildCursor cursor : cursors) {
            enqueue(cursor);
        }
    }
    
    /**
     * An invalid cursor is closed at once and never queued, so the queue holds only valid cursors.
     */
    private void enqueue(ChildCursor cursor) {
        if (cursor.isValid()) pending.add(cursor);
        else {
            cursor.close();
        }
    }
    
    public boolean advance() {
        if (current != null) {
            // The current cursor is re-queued before polling. If it is no longer valid, it is
            // closed here instead.
            enqueue(current);
        }
        if (pending.isEmpty()) {
            current = null;
            return false;
        }
        ChildCursor next = (ChildCursor)pending.poll();
        next.activate();
        current = next;
        return true;
    }
    
    public void close() {
        while (!pending.isEmpty()) {
            ((ChildCursor)pending.poll()).close();
        }
        if (current != null) current.close();
    }
}
