/*
 * Holds an enum constant as its name string plus a type id. It converts to a type key value,
 * converts back to a Java enum by name, and serializes as a tag byte followed by the type id and
 * the name.
 */
package com.fenvedex.engine;

public final class EnumSysType extends StringValue {
    
    private int typeId;
    
    public EnumSysType(int typeId, String name) {
        super(name);
        this.typeId = typeId;
    }
    
    public int getTypeId() {
        return typeId;
    }
    
    @Override
    public KeyValue toValue() {
        return TypeValue.of(typeId);
    }

    @Override
    public Object toObject(Class ref) {
        // Enum.valueOf throws IllegalArgumentException when ref has no constant with the stored
        // name.
        return Enum.valueOf(ref, getString());
    }

    @Override
    public int estimateSize() {
        return 8 + super.estimateSize();
    }
    
    @Override
    public void write(ByteWriter writer) {
        writeEnumValue(typeId, (String) getObject(), writer);
    }
    
    public static void writeEnumValue(int typeId, String name, ByteWriter writer) {
        // write the enum tag, the type-id and the name
        writer.writeByte(88);
        writer.writeInt(typeId);
        writer.writeString(name);
    }

    @Override
    public DebugNode toDebugNode() {
        DebugNode node = super.toDebugNode();
        node.addChild(new DebugNode("Type-Id", Integer.valueOf(typeId)));
        return node;
    }
    
}
