package com.fenvedex.engine;

/**
 * Combines the fixes of an index's left and right sides. Either fix may be null, and an absent
 * side is skipped.
 */
final class MIX extends FIX {
    
    private final FIX firstFix, secondFix;

    public static MIX create(IndexManager im, TypeManager typeManager, Index index) {
        Index firstIndex = index.getLeft();
        Index secondIndex = index.getRight();

        // No MIX is built when the index has neither side.
        if (firstIndex == null && secondIndex == null) return null;
        
        FIX firstFix = firstIndex != null ? im.getFix(firstIndex) : null;
        FIX secondFix = secondIndex != null ? im.getFix(secondIndex) : null;
        return new MIX(typeManager, firstFix, secondFix);
    }
    
    MIX(TypeManager typeManager, FIX firstFix, FIX secondFix) {
        super(null, typeManager);
        this.firstFix = firstFix;
        this.secondFix = secondFix;
    }

    //
    // Process the value at the current position of the given index reader.
    // Arrays of embedded objects (category 8) are processed element by
    // element using the first and second fixes.
    //
    @Override
    public void skipFirst(IndexReader reader) {
        ByteReader byteReader = reader.getByteReader();
        int tag = byteReader.readTag();
        // Below 192 the tag begins a single value. It is rewound so skipValues reads the whole
        // value, tag included.
        if (tag < 192) {
            byteReader.seek(byteReader.position() - 1); // rewind tag
            ValueTypes.skipValues(byteReader, 1);
            applyBoth(reader);
            
        } else {
            int size = byteReader.readLength(tag);
            // end marks where this sized value stops. Any other category jumps there in one step.
            int end = byteReader.position() + size;
      
            // check if an array of embedded entities is used as the mixed key
            int typeId = byteReader.readId();
            int typeCat = types.getTypeById(typeId).getCategory();
            if (typeCat != 8) {
                byteReader.seek(end); // skip this key
                applyBoth(reader);
                
            } else {
                // read the count of the embedded entities
                int count = byteReader.readInt(); 
                // The reader is rewound only when more than one embedded entity follows.
                if (count > 1) reader.rewind();
                
                // read key(s) of all embedded entities
                while (count-- > 0) {
                    // read the first field
                    if (firstFix != null) firstFix.skipFirst(reader);
                    else ValueTypes.skipValues(byteReader, 1);
                    
                    // read the second field
                    if (secondFix != null) secondFix.skipFirst(reader);
                    else ValueTypes.skipValues(byteReader, 1);
                }
            }
        }
    }

    //
    // Apply both the first and the second fixes to the given index reader.
    //
    @Override
    void applyBoth(IndexReader reader) {
        // The first fix is always applied before the second.
        if (firstFix != null) firstFix.applyBoth(reader);
        if (secondFix != null) secondFix.applyBoth(reader);
    }
}
