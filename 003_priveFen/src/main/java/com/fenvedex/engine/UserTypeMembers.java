/*
 * Holds the member metadata of one mapped user type: every member in position order, lists of
 * members grouped by kind, the version member, id details and value generators. A subclass
 * instance is built from its superclass instance by copying the inherited member arrays and name
 * map and appending its own members; init then derives the id settings from the final key list.
 * The other methods use these structures to convert ids to and from Value objects, run the
 * persist-time and commit-time generator chains, track inverse and referenced members, read and
 * write content, and export descriptions.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;
import com.fenvedex.spi.TrackableUserType;
import com.fenvedex.spi.Tracker;

import java.lang.reflect.Constructor;

public final class UserTypeMembers implements Describable {
    /**
     * One selection mask per entry of valueMembers; KIND_COUNT, the array length, fixes how many
     * value lists exist and bounds the kindOffset accepted by hasValueMembers and
     * visitValueMembers.
     */
    private static final int[] kindMasks = {
            0, 65536, 131072, 262144,
            525312,
            1048576, 1024, 2048
    };
    public static final int KIND_COUNT = kindMasks.length;

    private final ClassMetadata type;
    /**
     * Cached by getHashSize; -1 means not computed yet.
     */
    private int hashSize = -1;

    private final MappedMemberList keyMembers;
    private final MappedMemberList contentMembers;
    /**
     * Content members whose type is an object or embeddable; these are the ones track follows into
     * referenced values.
     */
    private final MappedMemberList objectRefMembers;
    private final MappedMemberList inverseMembers;
    private final MappedMemberList transactionalMembers;
    private MappedMember versionMember;
    /**
     * Indexed by member position, with inherited members first and then this type's own members.
     */
    private final MappedMember[] allMembers;
    /**
     * Types of allMembers by position, handed to trackable objects in writeContent.
     */
    private final OType[] allTypes;
    private final MappedMemberList[] valueMembers;
    private final MappedMemberList generatedMembers;
    private final MemberMap membersByName;

    private boolean autoId;
    /**
     * The one identity generator shared by every identity member of the type, inherited when the
     * type declares none.
     */
    private GEN identityGenerator;
    private GeneratorChain persistTimeGenerators;
    private GeneratorChain commitTimeGenerators;
    private Class idClass;
    private Constructor idConstructor;
    /**
     * Id class members mirroring the key members by index; set only when an id class was loaded
     * and its class loader is not a TypeManager.
     */
    private MappedMemberList idMembers;
    private ClassMetadata embeddedIdType;
    private boolean hasIdOnPersist;
    private boolean hasAscendingKey;

    /**
     * Empty instance with no members, usable as the superclass of a top-level type. allTypes stays
     * null because a subclass with superCount 0 never copies it.
     */
    UserTypeMembers() {
        type = null;
        keyMembers = MappedMemberList.EMPTY;
        contentMembers = objectRefMembers = MappedMemberList.EMPTY;
        inverseMembers = transactionalMembers = MappedMemberList.EMPTY;
        versionMember = null;
        membersByName = new MemberMap(1, 1.0f);
        allMembers = new MappedMember[0];
        allTypes = null;
        valueMembers = new MappedMemberList[KIND_COUNT];
        for (int i = valueMembers.length; i-- > 0;) {
            valueMembers[i] = MappedMemberList.EMPTY;
        }
        generatedMembers = MappedMemberList.EMPTY;
    }

    // a rough copy constructor for setting up superclass structure
    @SuppressWarnings("LeakingThisInConstructor")
    UserTypeMembers(ClassMetadata userType, UserTypeMembers superMembers, GEN inheritedIdentityGenerator) {
        // Generator chains and id settings start from the superclass values, and new generator
        // links are built around the inherited chains.
        type = userType;
        autoId = superMembers.autoId;
        commitTimeGenerators = superMembers.commitTimeGenerators;
        persistTimeGenerators = superMembers.persistTimeGenerators;
        hasIdOnPersist = superMembers.hasIdOnPersist;
        hasAscendingKey = superMembers.hasAscendingKey;
        idClass = superMembers.idClass;
        idConstructor = superMembers.idConstructor;
        idMembers = superMembers.idMembers;
        Definition def = userType.getDefinition();
        MemberDefinition[] memberDefs =  def.getMemberDefinitions();
        int superCount = superMembers.allMembers.length;
        int count = memberDefs.length;
        int memberCount = superCount + count;
        allMembers = new MappedMember[memberCount];
        allTypes = new OType[memberCount];
        // Without inherited members a fresh name map is sized for this type. Otherwise the
        // superclass map and arrays are copied first, so inherited names and positions stay as
        // they were.
        if (superCount == 0) {
            membersByName = new MemberMap(memberCount+1, 0.6f);
        } else {
            membersByName = new MemberMap(superMembers.membersByName);
            System.arraycopy(superMembers.allMembers, 0, allMembers, 0, superCount);
            System.arraycopy(superMembers.allTypes, 0, allTypes, 0, superCount);
        }
        TypeManager tm = userType.getTypeManager();
        boolean embedded = userType.isEmbedded();
        int kindFlags = 0;
        int flags = 0;
        MappedMember[] members = new MappedMember[count];
        for (int i = count; i-- > 0;) {
            MemberDefinition memberDef = memberDefs[i];
            OType memberType = tm.getMemberType(memberDef);
            OType type;
            // An explicit type name on the definition wins; otherwise an embedded user type is
            // unwrapped to its value type, and any other member type is used as is.
            String typeName = memberDef.getTypeName();
            if (typeName != null) {
                type = tm.getTypeByName(typeName);
            } else {
                if (memberType instanceof EmbeddedUserType) {
                    type = ((EmbeddedUserType)memberType).getValueType();
                } else {
                    type = memberType;
                }
            }

            MappedMember member;
            // Members of embedded types are plain MappedMember instances. Others use an
            // accessor-based member when the definition uses accessors, or else a member created
            // for the member type.
            if (embedded) {
                member = new MappedMember();
            } else {
                if (memberDef.usesAccessor()) {
                    member = new MappedMember.ValueMemberAccessor();
                } else {
                    member = MappedMember.create(memberType);
                }
            }
            // Own members follow the inherited ones; with 3 inherited and 2 own members they land
            // at positions 3 and 4.
            int pos = superCount + i;
            member.init(userType.getSysType(), memberDef, pos, memberType, type);
            member.resolve();
            membersByName.put(member.getName(), member);
            allMembers[pos] = member;
            allTypes[pos] = member.getType();
            members[i] = member;
            // kindFlags gets bit 1 << kind for each member kind seen, and flags is the union of
            // all member flags; the select calls below use both. Example: members of kinds 1 and 3
            // give kindFlags 2 | 8 = 10.
            kindFlags |= (1 << memberDef.getKind());
            flags |= memberDef.getFlags();

            Object generation = memberDef.getGeneration();
            if (generation instanceof ValueGenerationDef) {
                addGenerator(userType, member, (ValueGenerationDef)generation, inheritedIdentityGenerator);
            }
        }
        // A member of kind 1 (bit 2) makes this type select its own key list on an empty base,
        // replacing the inherited list; without one the superclass keys are kept.
        if ((kindFlags & 2) != 0) {
            keyMembers = MappedMemberList.select(members, kindFlags, flags, 2, 0, false, MappedMemberList.EMPTY);
        } else {
            keyMembers = superMembers.keyMembers;
        }
        if ((kindFlags & 4) != 0) {
            // A kind-2 member (bit 4) likewise yields a new version member, the first one
            // selected; otherwise the inherited member stays.
            versionMember = MappedMemberList.select(members, kindFlags, flags, 4, 0, false, MappedMemberList.EMPTY).toArray()[0];
        } else {
            versionMember = superMembers.versionMember;
        }
        // Content, inverse and transactional lists are selected with the superclass lists as base.
        contentMembers = MappedMemberList.select(members, kindFlags, flags, 8, 0, false, superMembers.contentMembers);
        inverseMembers = MappedMemberList.select(members, kindFlags, flags, 16, 0, false, superMembers.inverseMembers);
        transactionalMembers = MappedMemberList.select(members, kindFlags, flags, 32, 0, false, superMembers.transactionalMembers);

        // Preparation runs only for non-embedded types; for the version member, the object that
        // prepare returns replaces the original.
        if (!userType.isEmbedded()) {
            // members only for non embedded types
            MappedMemberList.prepare(allMembers);
            if (versionMember != null) {
                versionMember = (MappedMember)MappedMemberList.prepare(versionMember);
            }
            keyMembers.prepare();
            contentMembers.prepare();
            inverseMembers.prepare();
            transactionalMembers.prepare();
        }

        {
            // Reference members are gathered in content order on a stack and copied into an array;
            // the shared EMPTY list is used when there are none.
            ObjectStack stack = new ObjectStack(4);
            for (MappedMember member : contentMembers.toArray()) {
                OType memberType = member.getType();
                if (memberType.isObject() || memberType.isEmbeddable()) {
                    stack.push(member);
                }
            }
            if (stack.isEmpty()) {
                objectRefMembers = MappedMemberList.EMPTY;
            } else {
                MappedMember[] refMembers = new MappedMember[stack.size()];
                stack.toArray(refMembers);
                objectRefMembers = new MappedMemberList(refMembers);
            }
        }
        valueMembers = new MappedMemberList[KIND_COUNT];
        // Leaf types get empty value lists; other types select, for each mask, their own members
        // on top of the matching superclass list.
        for (int k = 0; k < valueMembers.length; ++k) {
            if (userType.isLeaf()) {
                valueMembers[k] = MappedMemberList.EMPTY;
            } else {
                valueMembers[k] = MappedMemberList.select(members, kindFlags, flags, 26, kindMasks[k], true, superMembers.valueMembers[k]);
            }
        }
        generatedMembers = MappedMemberList.select(members, kindFlags, flags, 26, 4, true, superMembers.generatedMembers);
        // If no own identity member set the generator, the superclass generator is inherited.
        if (identityGenerator == null) {
            identityGenerator = superMembers.identityGenerator;
        }
        init(userType);
    }

    /**
     * Sends a member's generation definition to a generator chain, and a generator name forces
     * kind 4. Kind 2 adds a commit-time link to the type's single identity generator, which on
     * first use comes from the inherited generator or the type manager. Kinds 3 and 4 create a
     * generator by name, which may be null for kind 3, and add a persist-time link. Every other
     * kind adds the default generator at commit time and sets autoId.
     */
    private void addGenerator(ClassMetadata userType, MappedMember member, ValueGenerationDef gen, GEN inheritedIdentityGenerator) {
        TypeManager tm = userType.getTypeManager();
        int kind = gen.getKind();
        String generatorName = gen.getGeneratorName();
        if (generatorName != null) {
            kind = 4;
        }
        GEN generator;
        switch (kind) {

            case 2: // identity
                if (identityGenerator == null) {
                    if (inheritedIdentityGenerator != null) {
                        generator = inheritedIdentityGenerator;
                    } else {
                        generator = tm.getIdentityGenerator(userType, 0);
                    }
                    identityGenerator = generator;
                }
                commitTimeGenerators = new GeneratorChain(member, identityGenerator, commitTimeGenerators);
                break;

            case 3:
            case 4: // persist time
                generator = tm.getGenerators().create(generatorName, member);
                persistTimeGenerators = new GeneratorChain(member, generator, persistTimeGenerators);
                break;

            default:
                // default generator for all commit-time generations
                commitTimeGenerators = new GeneratorChain(member, tm.getDefaultGenerator(), commitTimeGenerators);
                autoId = true;
        }
    }

    /**
     * Derives the id settings from the final key list; the subclass constructor calls it last.
     */
    void init(ClassMetadata userType) {
        MappedMember[] keyMembers = this.keyMembers.toArray();
        int keyCount = keyMembers.length;
        // A single key marked as an embedded id makes its type the embedded id type, registered
        // with the type manager against this user type.
        if (keyCount == 1 && keyMembers[0].getDefinition().isEmbeddedId()) {
            embeddedIdType = (ClassMetadata) keyMembers[0].getType();
            userType.getTypeManager().register(embeddedIdType.getSysType(), userType);
        }
        // hasIdOnPersist starts true when keys exist and drops if any key is generated at commit
        // time; hasAscendingKey drops if any key has no generation. Example: one plain key plus
        // one persist-time generated key give true and false.
        hasIdOnPersist = keyCount > 0;
        hasAscendingKey = true;
        // A type without key members uses automatic ids.
        if (keyCount == 0) { // no key
            autoId = true;
        }
        for (MappedMember m : keyMembers) {
            MemberDefinition memberDef = m.getDefinition();
            ValueGenerationDef gen = (ValueGenerationDef) memberDef.getGeneration();
            if (gen == null) {
                hasAscendingKey = false;
            } else if (gen.isCommitTime()) {
                hasIdOnPersist = false;
            }
        }
        String idClassName = userType.getDefinition().getIdClassName();
        if (idClassName != null) {
            // The id class is loaded, its constructor looked up and the class registered with the
            // type manager; a load failure is wrapped as an internal error.
            try {
                TypeManager typeManager = userType.getTypeManager();
                idClass = typeManager.loadClass(idClassName);
                idConstructor = Reflection.getConstructor(idClass, false);
                typeManager.register(idClass, userType);
            } catch (ClassLoadException e) {
                throw new InternalException(e);
            }
            // Id members are built only for id classes whose loader is not a TypeManager. Each one
            // mirrors the key member at the same index and uses the key type, and a resolve
            // failure is reported as an id class error naming both classes.
            if (idClass != null && !(idClass.getClassLoader() instanceof TypeManager)) {
                MappedMember[] idMembers = new MappedMember[keyCount];
                for (int i = 0; i < keyCount; ++i) {
                    MappedMember keyMember = keyMembers[i];
                    OType keyType = keyMember.getType();
                    MappedMember idMember = idMembers[i] = keyMember.getDefinition().usesAccessor() ? new MappedMember.ValueMemberAccessor() : MappedMember.create(keyType);
                    idMember.init(idClass, keyMember.getDefinition(), i, keyType, keyType);
                    try {
                        idMember.resolve();
                    } catch (UserException e) {
                        throw Messages.idClassError.format(e, idClass.getName(), userType.getName()).withDetail(" (" + e.getMessage() + ")");
                    }
                }
                this.idMembers = new MappedMemberList(idMembers);
            }
        }
    }

    public MappedMember[] getMembers() {
        return allMembers;
    }

    int getHashSize() {
        if (hashSize < 0) {
            // Computed once from the embedded id content members, or else from the key members; a
            // result of 0 becomes 1, so the size is at least 1.
            hashSize = (embeddedIdType != null ? embeddedIdType.getMembers().getContentMembers() : keyMembers).getHashSize();
            if (hashSize == 0) {
                hashSize = 1;
            }
        }
        return hashSize;
    }

    public MappedMemberList getKeyMembers() { return keyMembers; }

    public MappedMemberList getContentMembers() { return contentMembers; }

    public MappedMemberList getTransactionalMembers() { return transactionalMembers; }

    public MappedMemberList getInverseMembers() { return inverseMembers; }

    public MappedMember getVersionMember() { return versionMember; }

    public MappedMemberList getGeneratedMembers() { return generatedMembers; }

    public MappedMember getMember(int index) { return allMembers[index]; }

    public MappedMember getMemberByName(String name) {
        return (MappedMember) membersByName.get(name);
    }

    public boolean isAutoId() { return autoId; }

    public GEN getIdentityGenerator() { return identityGenerator; }

    public boolean hasCommitTimeGenerators() { return commitTimeGenerators != null; }

    public void applyPersistTimeValues(Object object) { applyChain(persistTimeGenerators, object); }

    public void applyCommitTimeValues(Object object) {
        if (commitTimeGenerators != null) {
            // Commit-time generation is synchronized on the type manager, so concurrent commits
            // sharing it run these generators one at a time.
            synchronized (type.getTypeManager()) {
                applyChain(commitTimeGenerators, object);
            }
        }
    }

    private void applyChain(GeneratorChain chain, Object object) {
        // Walks the chain from its head; a null chain applies nothing.
        for (; chain != null; chain = chain.next()) {
            chain.apply(object);
        }
    }

    public boolean hasIdOnPersist() { return hasIdOnPersist; }

    public boolean hasAscendingKey() { return hasAscendingKey; }

    public Class getIdClass() { return idClass; }
    public Class getIdSysClass() { return embeddedIdType != null ? embeddedIdType.getSysType() : idClass; }

    public MappedMemberList getIdMembers() { return idMembers; }

    /**
     * Writes a stored id into an object. With an embedded id, a new id instance is first set on
     * the key field and then filled from val; otherwise the key members are filled directly. The
     * list's fromVal result is returned.
     */
    public boolean fromVal(Object object, Value val, ObjectSource source) {
        if (embeddedIdType != null) {
            Object id = embeddedIdType.newInstance();
            MappedMemberList keyMembers = getKeyMembers();
            MappedMember keyMember = keyMembers.toArray()[0];
            keyMember.setField(object, id);
            MappedMemberList contentMembers = embeddedIdType.getMembers().getContentMembers();
            return contentMembers.fromVal(id, false, val, type, source);
        }
        return getKeyMembers().fromVal(object, false, val, type, source);
    }

    /**
     * Reads an object's id as a Value; with an embedded id, an unset id field yields null.
     */
    public Value readId(Object object) {
        if (embeddedIdType != null) {
            MappedMemberList keyMembers = getKeyMembers();
            MappedMember keyMember = keyMembers.toArray()[0];
            Object id = keyMember.getField(object);
            if (id == null) {
                return null;
            }
            return embeddedIdType.getMembers().getContentMembers().toVal(id);
        }
        return getKeyMembers().toVal(object);
    }

    /**
     * True as soon as any key member is unset; with no key members the result is false.
     */
    public boolean hasUnsetKey(Object object) {
        for (MappedMember keyMember : getKeyMembers().toArray()) {
            if (!keyMember.isSet(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a user-supplied id to a Value. With no key members the id must convert to a long. A
     * single key without an id class converts through that member; with an id class, its fields
     * are combined in key order.
     */
    public Value extractId(Object id) {
        if (embeddedIdType != null) {
            // An embedded id must be an instance of the embedded id class. Its content members are
            // combined in order starting from null, so two members give combine(combine(null, v0),
            // v1).
            if (!embeddedIdType.getSysType().isInstance(id)) {
                throw Messages.invalidIdValue.format(type.getName(), id.getClass().getName(), embeddedIdType.getName());
            }
            MappedMember[] members = embeddedIdType.getMembers().getContentMembers().toArray();
            Value val = null;
            for (int i = 0; i < members.length; ++i) {
                Object idField = members[i].getField(id);
                val = Value.combine(val, members[i].toVal(idField));
            }
            return val;
        }
        MappedMember[] keyMembers = this.keyMembers.toArray();
        int keyCount = keyMembers.length;
        if (keyCount == 0) {
            try {
                return LongId.fromObject(id);
            } catch (InternalException e) {
                throw Messages.invalidIdValue.format(type.getName(), id.getClass().getName(), "long value");
            }
        }
        if (idClass == null) {
            if (keyCount > 1) {
                throw Messages.invalidIdValue.format(type.getName(), id.getClass().getName(), "an ID class instance");
            }
            try {
                return keyMembers[0].toVal(id);
            } catch (InternalException e) {
                throw Messages.invalidIdValue.format(type.getName(), id.getClass().getName(), keyMembers[0].getType().getName());
            }
        }
        if (!idClass.isInstance(id)) {
            throw Messages.invalidIdValue.format(type.getName(), id.getClass().getName(), idClass.getName());
        }

        MappedMember[] idMembers = this.idMembers.toArray();
        // Id members and key members must match one to one before their values are combined.
        InternalException.check(idMembers.length == keyCount);
        Value val = null;
        for (int i = 0; i < keyCount; ++i) {
            // Each id class field is converted by the key member at the same index.
            Object idField = idMembers[i].getField(id);
            val = Value.combine(val, keyMembers[i].toVal(idField));
        }
        return val;
    }

    /**
     * Reverse of extractId: builds an embedded id or id class instance from the Value and throws
     * an invalid id error if filling fails. With neither, it returns the Value's own object form.
     */
    public Object createId(Value id, ObjectSource source) {
        if (embeddedIdType != null) {
            Object o = this.embeddedIdType.newInstance();
            if (!embeddedIdType.getMembers().getContentMembers().fromVal(o, true, id, type, source)) {
                throw Messages.invalidIdValue.format(type.getName(), embeddedIdType.getName(), id.getClass().getName());
            }
            return o;
        }
        if (idClass != null) {
            Object o = Reflection.newInstance(idConstructor);
            if (!idMembers.fromVal(o, true, id, type, source)) {
                throw Messages.invalidIdValue.format(type.getName(), idClass.getName(), id.getClass().getName());
            }
            return o;
        }
        return id.toObject();
    }

    // ///////////////////////////////////////////////////////////////
    // accessors for a transient instance of user type
    // ///////////////////////////////////////////////////////////////

    void resetContent(Object object) {
        contentMembers.resetValues(object);
    }

    public boolean hasValueMembers(int kindOffset) {
        // kindOffset indexes valueMembers, so it must be below KIND_COUNT.
        return !valueMembers[kindOffset].isEmpty();
    }

    void visitValueMembers(Object object, OVisitor visitor, int kindOffset) {
        valueMembers[kindOffset].visit(object, visitor);
    }

    /**
     * Registers inverse members with the tracker, then follows object and embeddable references
     * into their types' members, recursing with the same target. Null fields and values whose type
     * is not ClassMetadata or has no members are skipped.
     */
    public void track(Object object, Object target, Tracker tracker, TypeManager tm, TrackingContext trackingContext) {
        for (MappedMember member : inverseMembers.toArray()) {
            member.track(object, tracker, trackingContext);
        }
        for (MappedMember member : objectRefMembers.toArray()) {
            Object fieldValue = member.getField(object);
            if (fieldValue != null) {
                OType fieldType = tm.getTypeOf(fieldValue);
                if (fieldType instanceof ClassMetadata) {
                    UserTypeMembers fieldMembers = ((ClassMetadata)fieldType).getMembers();
                    if (fieldMembers != null) {
                        fieldMembers.track(fieldValue, target, tracker, tm, trackingContext);
                    }
                }
            }
        }
    }

    // generic version of "trackable" methods

    void writeContent(Object object, boolean trackable, OWriter output) {
        // Trackable objects write their content through their own method, given allTypes, which
        // covers inherited members; other objects go through the content member list.
        if (trackable) {
            ((TrackableUserType) object).__odbWriteContent(allTypes, output);
        } else {
            contentMembers.writeValues(object, output);
        }
    }
    void readContent(Object object, boolean trackable, OReader input) {
        // Trackable objects read through their own method, given allMembers; other objects read
        // through the content member list.
        if (trackable) {
            ((TrackableUserType) object).__odbReadContent(allMembers, input);
        } else {
            contentMembers.readValues(object, input);
        }
    }
    
    public ExportNode describe() {
        // Builds an export tree of member lists, id settings and generators; the version member,
        // id class, embedded id and identity generator entries appear only when set.
        ExportNode node = new ExportNode("Members", null);
        node.put("All", allMembers);
        keyMembers.describe(node, "Key");
        contentMembers.describe(node, "Content");
        inverseMembers.describe(node, "Inverse");
        transactionalMembers.describe(node, "Transactional");
        if (versionMember != null) {
            node.add(versionMember.describe().named("Version"));
        }
        ExportNode idNode = new ExportNode("Id", null);
        if (idClass != null) {
            idNode.add("Id-Class", idClass.getName());
            idMembers.describe(idNode, "Members");
        }
        if (embeddedIdType != null) {
            idNode.add("Embedded-Id-Type-Id", embeddedIdType.getId());
        }
        idNode.add("Has-Id-On-Persist", hasIdOnPersist);
        idNode.add("Has-Ascending-Key", hasAscendingKey);
        node.add(idNode);

        ExportNode genNode = new ExportNode("Value-Generation", null);
        genNode.add("Auto-Id", autoId);
        if (identityGenerator != null) {
            genNode.add(identityGenerator.describe().named("Identity-Generator"));
        }
        genNode.put("Persist-Time", GeneratorChain.describe(persistTimeGenerators));
        genNode.put("Commit-Time", GeneratorChain.describe(commitTimeGenerators));
        node.add(genNode);
        return node;
    }

    public LogNode toLogNode() {
        // Builds a log tree like describe, but omits empty member lists and unset generator
        // chains.
        LogNode membersNode = new LogNode("members");
        if (!keyMembers.isEmpty()) {
            membersNode.add(keyMembers.toLogNode("key"));
        }
        if (!contentMembers.isEmpty()) {
            membersNode.add(contentMembers.toLogNode("content"));
        }
        if (!inverseMembers.isEmpty()) {
            membersNode.add(inverseMembers.toLogNode("inverse"));
        }
        if (!transactionalMembers.isEmpty()) {
            membersNode.add(transactionalMembers.toLogNode("transactional"));
        }
        if (versionMember != null) {
            LogNode verNode = membersNode.child("version");
            verNode.add(versionMember.toLogNode(0));
        }
        LogNode generationNode = membersNode.child("generation");
        generationNode.set("doesUseAutoId", autoId);
        if (identityGenerator != null) {
            LogNode identityGeneratorNode = generationNode.child("identity");
            identityGeneratorNode.add(identityGenerator.toLogNode());
        }
        if (persistTimeGenerators != null) {
            LogNode persistTimeNode = generationNode.child("persist");
            persistTimeGenerators.fill(persistTimeNode);
        }
        if (commitTimeGenerators != null) {
            LogNode commitTimeNode = generationNode.child("commit");
            commitTimeGenerators.fill(commitTimeNode);
        }

        LogNode idNode = membersNode.child("id");
        if (idClass != null) {
            idNode.set("idClass", idClass.getName());
            idNode.add(idMembers.toLogNode("members"));
        }
        if (embeddedIdType != null) {
            idNode.set("embeddedIdTypeId", embeddedIdType.getId());
        }
        idNode.set("hasIdOnPersist", hasIdOnPersist);
        idNode.set("hasAscendingKey", hasAscendingKey);
        return membersNode;
    }
}
