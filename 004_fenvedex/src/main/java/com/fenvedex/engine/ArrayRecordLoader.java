/*
 * Supplies the two page callbacks of its TreeNode base. loadChildren turns each page pointer
 * stored in an index page into a child loader built with the private parent constructor.
 * loadRecords decodes each entry's value and passes it to addEntry or addSizedEntry together with
 * the reader, which is left just after the value.
 */
package com.fenvedex.engine;

/**
 * 
 * ArrayRecordLoader loads index pages and their entries.
 * 
 */
public final class ArrayRecordLoader extends TreeNode {
    
    public ArrayRecordLoader(
        final TaskGroup tg,
        final Snapshot idxDataToLoad,
        final int maxCount,
        final Constraints constraints,
        final LockManager locksManager) {
        super(tg, idxDataToLoad, maxCount, constraints, locksManager);
    }
    
    private ArrayRecordLoader(ArrayRecordLoader parent, int pagespec) {
        super(parent, pagespec);    
    }
    
    @Override
    protected void loadChildren(Page page) {
        final byte[] buffer = page.getBytes();
        final int sz = page.getEntryCount();
        for (int i=1 ; i<=sz ; i++) {
            // Reads the int in the four bytes just before entry i's offset as the child page spec.
            // Indices run from 1 to sz inclusive, so sz children are added, each at the page's own
            // level.
            final int pageSpec = ByteReader.readInt(buffer, page.getEntryOffset(i) - 4);
            addChild(new ArrayRecordLoader(this, pageSpec), page.getLevel());
        }
    }

    @Override
    protected void loadRecords(final Page page) {
        final int sz = page.getEntryCount();
        // An empty page returns before the shared reader is reset, so the reader keeps its
        // previous position.
        if (sz == 0) {
            return;
        }
        final ByteReader input = getReader();
        input.reset(page.getBytes(), page.getEntryOffset(0));
        // Pages with a fixed entry size go to addSizedEntry. Otherwise addEntry is used. Either
        // way positionAt moves the reader to entry i before the value is decoded.
        if (page.hasEntrySize()) {
            final int entrySize = page.getEntrySize();
            for (int i=0 ; i<sz ; i++) {
                page.positionAt(input, i);
                final Value value = ValueTypes.read(input);
                addSizedEntry(entrySize, value, value, input);
            }
        }
        else {
            for (int i=0 ; i<sz ; i++) {
                page.positionAt(input, i);
                final Value value = ValueTypes.read(input);
                addEntry(value, value, input);
            }
        }
    }

}
