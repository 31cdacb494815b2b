package com.fenvedex.engine;

//
// The definition of a member (field or property) of a type.
//
public final class MemberDef extends SchemaEntry {

    // The empty member array
    public static final MemberDef[] EMPTY = new MemberDef[0];
    
    // The name of this member 
    private String name;
    
    // The declared type where it may be a primitive or reference type.
    private TypeRef type;
    
    // The mode of the member (see isPrimaryKey() and the following methods)
    private final byte mode;

    // A mask of member flags, including Java modifier bits.
    private final int flags;
    
    //
    // Additional strings of the member: column name, mapped-by, fetch group,
    // order-by and map key (null if the member has none of them).
    //
    private String[] extras;

    //
    // An optional value of the member: a Value or a GeneratorDefinition
    // of an auto value.
    //
    private Object value;

    //
    // Construct a member with no flags, extra strings or value.
    //
    public MemberDef(String name, TypeRef type, int mode) {
        this(name, type, mode, 0, null, null);
    }
    
    //
    // Construct a member with flags, extra strings and/or a value.
    //
    public MemberDef(String name, TypeRef type, int mode, int flags, String[] extras, Object value) {
        this.name = name;
        this.type = type;
        // Stored as a byte. Values 1 to 5 are the kinds tested by isPrimaryKey through isAuto.
        this.mode = (byte)mode;
        // getFlags returns the flags as adjusted by the type, not the raw argument.
        this.flags = type.adjustFlags(flags);
        // Kept by reference. When non-null, the accessors index it from 0 to 4, so it needs at
        // least five entries.
        this.extras = extras;
        this.value = value;
    }

    //
    // Get the name of the member
    //
    @Override
    public String getName() {
        return name;
    }
    
    //
    // Get the reference of the member's type. This may be a primitive type.
    //
    public TypeRef getType() {
        return type;
    }
    
    public int getMode() {
        return mode;
    }
    
    //
    // Get all the flags of the member
    //
    public int getFlags() {
        return flags;
    }
    
    //
    // Get the flags masked by 0xf0c0
    //
    public int getAccessFlags() {
        return flags & 0xf0c0;
    }
    
    //
    // Get the abstract flag bit (0 if not set)
    //
    public int isAbstract() {
        // Returns the raw bit (0x0400 or 0), not a boolean; isAbstractFlag gives the boolean form.
        return flags & 0x0400;
    }
    
    //
    // Get the value of the member (null for usual members).
    //
    public Object getValue() {
        return value;
    }
    
    public boolean isPrimaryKey() {
        return mode == 1;
    }

    public boolean isVersion() {
        return mode == 2;
    }

    public boolean isRelationship() {
        return mode == 3;
    }
    
    public boolean isEmbedded() {
        return mode == 4;
    }

    public boolean isAuto() {
        return mode == 5;
    }
    
    public boolean isManaged() {
        // Auto (mode 5) is not counted as managed. Any mode outside 1 to 4 yields false.
        switch (mode) {
        case 1:
        case 2:
        case 3:
        case 4:
            return true;
        }
        return false;
    }

    //
    // Check if the member is a property.
    //
    public boolean isProperty() {
        return (flags & 0x01) != 0;
    }

    //
    // Indicate whether the member is final or not.
    //
    public boolean isFinal() {
        return (flags & 0x0010) != 0;
    }

    //
    // Indicate whether the member is synchronized or not.
    //
    public boolean isSynchronized() {
        return (flags & 0x0020) != 0;
    }
    
    //
    // Indicate whether the field is volatile or not
    //
    public boolean isVolatile() {
        return (flags & 0x0040) != 0;
    }
    
    //
    // Indicating whether the field is transient or not.
    //
    public boolean isTransient() {
        return (flags & 0x0080) != 0;
    }
    
    //
    // Indicating whether the member is synthetic or not.
    //
    public boolean isSynthetic() {
        return (flags & 0x1000) != 0;
    }

    //
    // Indicating whether the member is an annotation or not.
    //
    public boolean isAnnotation() {
        return (flags & 0x2000) != 0;
    }
    
    //
    // Indicating whether the member is native or not.
    //
    public boolean isNative() {
        return (flags & 0x0100) != 0;
    }
    
    //
    // Indicating whether the member is declared as abstract or not.
    //
    public boolean isAbstractFlag() {
        return (flags & 0x0400) != 0;
    }
    
    //
    // Indicate whether this member is optional (flag 0x4 is not set).
    //
    public boolean isOptional() {
        // Inverted test: a clear 0x4 bit means optional.
        return (flags & 0x0004) == 0;
    }
    
    //
    // Indicating whether the member is static or not.
    //
    public boolean isStatic() {
        return (flags & 0x0008) != 0;
    }
    
    //
    // Get the name of the getter method. 
    //
    public String getterName() {
        // Flag 0x2 selects the "is" prefix. E.g. member "active" gives "isActive", otherwise
        // "getActive".
        if ((flags & 0x0002) != 0) return accessorName("is");
        else return accessorName("get");
    }
    
    //
    // Get the name of the setter method.
    //    
    public String setterName() {
        return accessorName("set");
    }

    //
    // Build an accessor (getter or setter) method name for this member.
    //
    private String accessorName(String prefix) {
        // Needs a non-empty name, since charAt(0) throws on an empty one. E.g. "name" with "set"
        // gives "setName".
        return prefix + Character.toUpperCase(name.charAt(0)) + StringHelper.substring(name, 1);
    }
    
    //
    // Get the extra strings of the member (null if none).
    //
    public String[] getExtras() {
        return extras;
    }
    
    public String getColumnName() {
        return extras != null ? extras[0] : null;
    }
    
    public String getMappedBy() {
        return extras != null ? extras[1] : null;
    }
    
    public String getFetchGroup() {
        return extras != null ? extras[2] : null;
    }
    
    public String getOrderBy() {
        return extras != null ? extras[3] : null;
    }
    
    public String getMapKey() {
        return extras != null ? extras[4] : null;
    }

    public void validate(PropertyInfo info) {
        if (isPrimaryKey() && !type.supportsPrimaryKey()) {
            throw ErrorMessages.invalidMemberKind.format("primary key", info.getTypeName(), info.toString());
        } 
        if (isVersion() && !type.supportsVersion()) {
            throw ErrorMessages.invalidMemberKind.format("version", info.getTypeName(), info.toString());
        } 
        // A generator is allowed only on a primary key or relationship member whose type supports
        // auto values.
        if (value instanceof GeneratorDefinition) {
            if (!(isPrimaryKey() || isRelationship())) {
                throw ErrorMessages.autoValueForUnmanaged.format(info.toString()).withDetail(" (auto value for non managed member)");
            }
            if (!type.supportsAuto()) {
                throw ErrorMessages.invalidMemberKind.format("auto value", info.getTypeName(), info.toString());
            }
        }
    }
    
    @Override
    public void write(ByteWriter writer, boolean full) {
        // Layout: marker byte, name, type, mode byte, int flags and a short of 0. Only when full,
        // a value tag follows (0 none, 1 value, 2 generator). Then come the extras mask and
        // strings.
        writer.writeByte(0);
        writer.writeString(name);
        type.write(writer);
        writer.writeByte(mode);
        writer.writeInt(flags);
        writer.writeShort(0); // unused
        if (full) {
            if (value == null) {
                writer.writeByte(0);
            } else if (value instanceof Value) {
                writer.writeByte(1);
                ((Value)value).write(writer);
            } else {
                InternalException.check(value instanceof GeneratorDefinition);
                writer.writeByte(2);
                ((GeneratorDefinition) value).write(writer, false);
            }
        }
        if (extras == null) {
            writer.writeInt(0);
            
        } else {
            int mask = 0;
            int bit = 1;
            // Bit i marks a non-null extras[i]. E.g. only a column name and an order-by give mask
            // 0b1001 = 9, followed by those two strings in index order.
            for (int i = 0; i < 5; i++) {
                if (extras[i] != null) mask += bit;
                bit <<= 1;
            }
            writer.writeInt(mask);
            for (int i = 0; i < 5; i++) {
                if (extras[i] != null) writer.writeString(extras[i]);
            }
        }
    }
    
    /**
     * A value tag is always read here, whatever full was on writing.
     */
    private static MemberDef read(ByteReader reader) {
        reader.skip(1);
        String name = reader.readString();
        TypeRef type = TypeRef.read(reader);
        byte mode = reader.readByte();
        int flags = reader.readInt();
        reader.skip(2); // unused
        Object value;
        int tag = reader.readByte();
        if (tag == 0) {
            value = null;
        } else if (tag == 1) {
            value = ValueTypes.read(reader);
        } else {
            InternalException.check(tag == 2);
            value = GeneratorDefinition.read(reader);
        }
        String[] extras;
        int mask = reader.readInt();
        if (mask == 0) {
            extras = null;
        } else {
            extras = new String[5];
            int bit = 0;
            // Strings are read in ascending bit order, matching the write order. The array is
            // always five long, so the index accessors stay in range.
            while (mask != 0) {
                if ((mask & 1) != 0) extras[bit] = reader.readString();
                mask >>= 1;
                bit++;
            }
        }
        return new MemberDef(name, type, mode, flags, extras, value);
    }
    
    static MemberDef[] readAll(ByteReader reader) {
        int count = reader.readInt();
        // A zero count returns the shared EMPTY array, not a new one.
        if (count == 0) return EMPTY;

        MemberDef[] list = new MemberDef[count];
        for (int i = 0; i < count; i++) {
            list[i] = read(reader);
        }
        return list;
    }
    
    //
    // Rename the member using the given mapping and resolve
    // the type's reference using the given XML node.
    //
    public boolean remap(XmlNode xroot, HashMapping mapping) {
        boolean changed = false;
        if (mapping != null) {
            String newName = (String)mapping.get(name); // null means no change
            // A mapping entry equal to the current name does not count as a change.
            if (newName != null && !newName.equals(name)) {
                name = newName;
                changed = true;
            }
        }
        TypeRef resolved = type.resolve(xroot);
        // Identity comparison: only a different TypeRef instance counts as a change.
        if (resolved != type) {
            type = resolved;
            changed = true;
        }
        return changed;
    }

    public DebugNode toDebugNode() {
        DebugNode node = new DebugNode("Member-Def", name);
        node.addItem("Name", this.name);
        node.addItem("Type", this.type);
        node.addItem("Mode", mode);
        node.addItem("Flags", "0x" + Long.toHexString(flags));
        if (extras != null) {
            if (extras[1] != null) node.addItem("Mapped-By", this.extras[1]);
            if (extras[2] != null) node.addItem("Fetch-Group", this.extras[2]);
            if (extras[3] != null) node.addItem("Order-By", this.extras[3]);
            if (extras[4] != null) node.addItem("Map-Key", this.extras[4]);
        }
        if (value instanceof Value) {
            node.addItem("Value", this.value);
        }
        if (value instanceof GeneratorDefinition) {
            node.addChild(((GeneratorDefinition)value).toDebugNode());
        }
        return node;
    }
    
    @Override
    public LogNode toNode() {
        LogNode node = new LogNode("member");
        node.put("name", this.name);
        node.put("typeName", this.type);
        node.put("mode", mode);
        node.put("flags", "0x" + Long.toHexString(flags));
        if (extras != null) {
            if (extras[1] != null) node.put("mappedBy", this.extras[1]);
            if (extras[2] != null) node.put("fetchGroup", this.extras[2]);
            if (extras[3] != null) node.put("orderBy", this.extras[3]);
            if (extras[4] != null) node.put("mapKey", this.extras[4]);
        }
        if (value instanceof Value) {
            node.put("value", this.value);
        }
        if (value instanceof GeneratorDefinition) {
            node.addChild(((GeneratorDefinition)value).toNode());
        }
        return node;
    }
    
    //
    // Get a description of the member in form of <kind> <type>.<name>.
    //
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(64);
        sb.append(isProperty() ? "property " : "field ");
        sb.append(type.describe());
        sb.append('.');
        sb.append(name);
        return sb.toString();
    }
}
