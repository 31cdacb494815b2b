package com.fenvedex.engine;

/**
 * The value class for storing Enum type constants as numeric IDs.
 *
 */
public final class EnumTypeValue extends LongValue {

    private final int typeId;

    public EnumTypeValue(int typeId, long value) {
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
        // The stored value is the constant's position in declaration order. A value at or beyond
        // the constant count throws ArrayIndexOutOfBoundsException.
        return enumClass.getEnumConstants()[(int) value];
    }

    @Override
    public int getTypeCode() {
        // This type code is shared with LongEnumIdValue.
        return 28;
    }

    @Override
    public void write(ByteWriter writer) {
        writeTypeId(typeId, longValue(), writer);
    }

    /**
     * Uses the compact form only when typeId fits in 0..65535 and value in 0..255. Because the
     * shift keeps the sign, negative numbers always take the general form. Example: type 300 with
     * value 5 is compact, while value 256 is not.
     */
    public static void writeTypeId(int typeId, long value, ByteWriter writer) {

        // Compact form: small type id and a one-byte value:
        if (typeId >> 16 == 0 && value >> 8 == 0) {
            writeHeader(typeId, 84, writer);
            writer.writeByte((byte) value);

        // General form:
        } else {
            // The general form is 13 bytes: tag 86, a 4-byte type id, then an 8-byte value.
            writer.writeByte(86);
            writer.writeInt(typeId);
            writer.writeLong(value);
        }
   }

    @Override
    public DebugNode getDebugInfo() {
        DebugNode tree = super.getDebugInfo();
        tree.add(new DebugNode("Type-Id", typeId));
        return tree;
    }
}
