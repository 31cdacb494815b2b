package com.fenvedex.engine;

/**
 * The value class for storing enum values as pairs of type ID and unsigned numeric value.
 *
 */
public final class LongEnumIdValue extends UnsignedLongValue {

    private final int typeId;

    public LongEnumIdValue(int typeId, long value) {
        super(value);
        this.typeId = typeId;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * Returns the corresponding Value instance.
     */
    @Override
    public Value toValue() {
        return TypeValue.forTypeId(typeId);
    }

    /*
     * Returns the reflected Enum constant.
     */
    @Override
    public Object readEnum(Class enumClass) {
        // The value is the constant's position in declaration order, and an out-of-range value
        // throws ArrayIndexOutOfBoundsException.
        return enumClass.getEnumConstants()[(int) value];
    }

    @Override
    public int getTypeCode() {
        // This type code is shared with EnumTypeValue.
        return 28;
    }

    @Override
    public void write(ByteWriter writer) {
        writeTypeId(typeId, longValue(), writer);
    }

    /**
     * Always writes the full 13-byte form under tag 87, with no compact variant. The value is
     * written as 8 bytes whatever its size.
     */
    public static void writeTypeId(int typeId, long value, ByteWriter writer) {
        writer.writeByte(87);
        writer.writeInt(typeId);
        writer.writeLong(value);
    }

    @Override
    public DebugNode getDebugInfo() {
        DebugNode tree = super.getDebugInfo();
        tree.add(new DebugNode("Type-Id", typeId));
        return tree;
    }
}
