/*
 * Runs a bound query step through a batch manager and hands each match either to a callback cursor
 * or to a temporary store that is then walked like an iterator. Both paths start at submit, which
 * enqueues the transaction handle, the result handler and this object with the caller's context.
 * Matches come back through onValue and onUpdate, which are synchronized and end in
 * notifyConsumer. In the iterator path open buffers the results, isValid feeds them one at a time
 * to itemHandler, and close releases the handlers and disposes the store.
 */
package com.fenvedex.engine;

public final class BatchQueryIterator extends BindingCursor implements Executable {
    private final BatchManager batchManager;
    private final ValueHandler resultHandler; //Source for batchManager
    private ValueHandler itemHandler;         //Target of each item
    private ValueStore tempStore; 
    private Cursor resultCallback;
    private final Object context;
    private ValueList batchResult;
    private long index;
    private long count;
    
    public BatchQueryIterator(PlanSpec pathContext, Variable var, boolean isEnumeration, BatchManager batchManager, 
                              ValueHandler resultHandler, ValueHandler itemHandler, Object context) {
        super(pathContext, var, isEnumeration);
        this.batchManager = batchManager;
        // A non-null handler is rebound to the variable's slot here; the bindings constructor
        // keeps its handler exactly as given.
        this.resultHandler = (resultHandler != null) ? resultHandler.forSlot(var.getSlot()) : null;
        this.itemHandler = itemHandler;
        this.context = context;
    }
    
    public BatchQueryIterator(PlanSpec pathContext, Variable var, Binding[] bindings, BatchManager batchManager, 
                              ValueHandler resultHandler, ValueHandler itemHandler, Object context) {
        super(pathContext, var, bindings);
        this.batchManager = batchManager;
        this.resultHandler = resultHandler;
        this.context = context;
        this.itemHandler = itemHandler;
    }

    public void setItemHandler(ValueHandler itemCallback) {
        this.itemHandler = itemCallback;
    }

    //Iterator Protocol
    public void open() {
        super.begin();
        // The store must exist before submit, because notifyConsumer adds to it whenever no
        // callback cursor is set.
        tempStore = new ValueStore(owner.getStoreSettings(), false, "BatchQueryItr_");
        submit();
        // The list is taken right after submit returns, so only items already in the store at that
        // point are iterated.
        batchResult = tempStore.toList();
        index = 0;
        count = batchResult.size();
    }

    public boolean isValid() {
        if (index >= count) {
            return false;
        }
        // Each call consumes one item: it pushes the item at index into itemHandler and then
        // advances, so callers read the current item from the handler only after a true result.
        itemHandler.accept(batchResult.get(index++));
        return true;
    }

    /**
     * Every resource is null-checked, so close works after runWith, where no store or list was
     * created, as well as after open.
     */
    public final void close() {
        if (resultHandler != null) {
            resultHandler.release(); 
        }
        if (itemHandler != null) {
            itemHandler.release(); 
        }
        if (batchResult != null) {
            batchResult.close();
            batchResult = null;
        }
        if (tempStore != null) {
            tempStore.dispose();
            tempStore = null;
        }
        super.end(); 
    }

    //Cursor/Executable Protocol
    public void runWith(Cursor callback) {
        // The callback is set before submit so that matches go to it rather than to the store,
        // which this path never creates.
        this.resultCallback = callback;
        super.begin();
        submit();
    }
    private void submit() {
        batchManager.enqueue(owner.getTransaction().getHandle(), resultHandler, this, context);
    }

    @Override
    public void onValue(int mode, Value value, ByteReader source) {
        synchronized (this) {
        	if (value instanceof ExpressionValue) {
        		ExpressionValue expression = (ExpressionValue)value;
        		Value reference = expression.getReference();
                // For an expression value the reference goes to resultHandler, and only the
                // computed result continues to the base cursor.
                resultHandler.accept(reference); 
                value = expression.getResult();
        	}
            super.onValue(mode, value, source);
            if (valid) {
                notifyConsumer();
            }
        }
    }
    
    @Override
    public void onUpdate(Value ref, Value nextRef) {
        synchronized (this) {
            super.onUpdate(ref, nextRef);
            if ((filter != null) && (filter.find(((ReferenceValue)nextRef).getId()) == null)) {
                //skip items missing from the filter
                return;
            }
            if (valid) {
                notifyConsumer();
            }
        }
    }
    
    private void notifyConsumer() {
        if (resultCallback != null) {
            resultCallback.onReady(null);
        }
        else {
            tempStore.add(itemHandler.getCurrent());
        }
    }
}
