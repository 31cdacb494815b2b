/*
 * Generates a trackable subclass of a JDK type such as a collection, map or date class. The
 * subclass adds tracker, member, depended, type and content slots, the constructors the interface
 * methods call, and a writeReplace that serializes a plain instance of the super type. Each public
 * mutator is overridden to run __odbBeforeModify, the super method and, when the before call
 * returned true, __odbAfterModify. For maps and collections every other public method first calls
 * __odbBeforeAccess, which loads held content through the tracker once, and view or iterator
 * results are wrapped. build must emit the slots before __odbInit, the overrides and the hooks,
 * since those read the slot indices.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.Synthetic;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

public final class SysTypeEnhancer extends ClassEmitter {
    /**
     * Matched with startsWith, so addAll, removeIf, replaceAll, computeIfAbsent or setTime count as
     * well. Mutators are wrapped in __odbBeforeModify and __odbAfterModify.
     */
    public static final String[] mutatorPrefixes = {"add", "put", "set", "ensureCapacity", "remove", "retain", "clear", "trim", "insert", "pop", "poll", "sort", "replace", "compute", "merge"};
    /**
     * Names starting with one of these also call tracker.before_<name> before the super method;
     * isNotifying excludes setProperty.
     */
    public static final String[] notifyPrefixes = {"set", "remove", "retain", "clear", "poll"};
    /**
     * Maps method names whose results are wrapped; each wrapper's static newInstance receives the
     * result and this.
     */
    private final static HashMapping wrapperTypes = new HashMapping(11, .5f);

    static {
        wrapperTypes.put("iterator", IteratorWrapper.class);
        wrapperTypes.put("listIterator", ListIteratorWrapper.class);
        wrapperTypes.put("keySet", KeySetWrapper.class);
        wrapperTypes.put("values", ValuesWrapper.class);
        wrapperTypes.put("entrySet", EntrySetWrapper.class);
    }

    private final Class targetClass;
    private final Class containerType;  // null for types other than maps and collections
    /**
     * Constant-pool index of the generated class itself, used by NEW and by the CHECKCAST in
     * clone.
     */
    private final int classIndex;
    /**
     * Constant-pool indices of the slot fields, set by emitSlots; typeIndex and contentIndex stay
     * 0 for non-container types.
     */
    private int trackerIndex, memberIndex, typeIndex, contentIndex;

    public SysTypeEnhancer(Class targetClass, String enhancedClassName) {
        super(new ClassBuilder(enhancedClassName, targetClass.getName(), Opcodes.V1_5));
        classBuilder.addInterface(Synthetic.class.getName());

        this.targetClass = targetClass;
        this.classIndex = constPool.classRef(className());
        // Map is tested first, so a type that is both a Map and a Collection counts as a map.
        if (Map.class.isAssignableFrom(targetClass))
            containerType = Map.class;
        else if (Collection.class.isAssignableFrom(targetClass))
            containerType = Collection.class;
        else
            containerType = null;  // Date, ...
    }

    public ClassBuilder build() {
        classBuilder.addInterface(TrackableSysType.INTERNAL_NAME);

        emitDefaultConstructor();
        emitComparatorConstructor();
        emitDataConstructor();

        emitSlots();
        emitInit();
        emitSerialVersion();
        emitWriteReplace();
        emitOverrides();

        // Emit tracker hooks:
        emitBeforeAccess();
        emitBeforeModify();
        emitAfterModify();

        return classBuilder;
    }

    /**
     * __odbNewInstance creates the generated class through its own no-argument constructor.
     */
    private void emitDefaultConstructor() {
        // <init>() -> __odbNewInstance()
        beginMethod();
        emitShortOp(Opcodes.NEW, classIndex);
        emit(Opcodes.DUP);
        invokeSpecial(className(), "<init>", "()V");
        emit(Opcodes.ARETURN);
        endInterfaceMethod(TrackableSysType.class, "__odbNewInstance", 2, 1);

        // Default constructor that calls a sized super constructor if available:
        beginMethod();
        emit(Opcodes.ALOAD_0);
        // The returned value becomes maxStack, which depends on the super constructor chosen.
        int stack = emitSizedConstructor();
        emit(Opcodes.RETURN);
        endMethod("<init>", "()V", Opcodes.ACC_PUBLIC, stack, 1, null);
    }

    private void emitComparatorConstructor() {
        boolean sorted = false;
        if (containerType != null)   // has comparator
        {
            try {
                // getConstructor finds only public constructors; sorted stays false when the
                // target is not a container or has no public (Comparator) constructor.
                targetClass.getConstructor(new Class[]{Comparator.class});
                sorted = true;
            } catch (NoSuchMethodException nsme) {
            }
        }

        // __odbNewInstanceWithComparator():
        // return new Impl(comparator) if supported
        beginMethod();
        if (sorted) {
            emitShortOp(Opcodes.NEW, classIndex);
            emit(Opcodes.DUP);
            emit(Opcodes.ALOAD_1);
            invokeSpecial(className(), "<init>", "(Ljava/util/Comparator;)V");
            emit(Opcodes.ARETURN);
        } else {
            emitFallback();
        }
        endInterfaceMethod(TrackableSysType.class, "__odbNewInstanceWithComparator", 3, 2);

        // Constructor with a comparator:
        if (sorted) {
            beginMethod();
            emit(Opcodes.ALOAD_0);
            emit(Opcodes.ALOAD_1);
            invokeSpecial(superClassName(), "<init>", "(Ljava/util/Comparator;)V");
            emit(Opcodes.RETURN);
            // Private, so instances with a comparator are created from outside only through
            // __odbNewInstanceWithComparator.
            endMethod("<init>", "(Ljava/util/Comparator;)V", Opcodes.ACC_PRIVATE, 2, 2, null);
        }
    }

    /**
     * __odbNewInstanceWithData is emitted for every type, but only containers get a real body;
     * other types get emitFallback.
     */
    private void emitDataConstructor() {
        // __odbNewInstanceWithData()
        beginMethod();
        if (containerType == null) {
            emitFallback();
        } else {
            emitShortOp(Opcodes.NEW, classIndex);
            emit(Opcodes.DUP);
            emit(Opcodes.ALOAD_1);
            // The constructor takes Object, so one descriptor serves maps and collections. It
            // casts to the container type before passing it to the super constructor, or to
            // addAll or putAll.
            invokeSpecial(className(), "<init>", "(Ljava/lang/Object;)V");
            emit(Opcodes.ARETURN);
        }
        endInterfaceMethod(TrackableSysType.class, "__odbNewInstanceWithData", 3, 2);

        // Constructor with initial data:
        if (containerType != null) {
            beginMethod();
            emit(Opcodes.ALOAD_0);
            // Stack and Properties have no Collection or Map constructor, so they are built empty
            // and filled, as in writeReplace.
            if (targetClass == Stack.class || targetClass == Properties.class) {
                invokeSpecial(superClassName(), "<init>", "()V");
                emit(Opcodes.ALOAD_0);
            }
            emit(Opcodes.ALOAD_1);
            checkCast(StringHelper.internalName(containerType));
            if (targetClass == Stack.class) {
                invokeSpecial(superClassName(), "addAll", "(Ljava/util/Collection;)Z");
                // POP drops the boolean that addAll returns, since the constructor returns void.
                emit(Opcodes.POP);
            } else if (targetClass == Properties.class) {
                invokeSpecial(superClassName(), "putAll", "(Ljava/util/Map;)V");
            } else {
                invokeSpecial(superClassName(), "<init>", "(" + typeDescriptor(containerType) + ")V");
            }
            emit(Opcodes.RETURN);
            endMethod("<init>", "(Ljava/lang/Object;)V", Opcodes.ACC_PRIVATE, 2, 2, null);
        }
    }

    /**
     * Picks the first public super constructor found among (int, float), (int) and (long), else
     * the no-argument one, and returns the resulting maxStack: 3 for this, int and float; 2 for
     * this and int; 3 for this and a two-slot long; 1 for this alone.
     */
    private int emitSizedConstructor() {
        try {
            targetClass.getConstructor(int.class, float.class);
            // Pushes 5 and then 2 converted to 2.0f, so the call is super(5, 2.0f).
            pushInt(5);
            pushInt(2);
            emit(Opcodes.I2F);
            invokeSpecial(superClassName(), "<init>", "(IF)V");
            return 3;
        } catch (NoSuchMethodException nsme) {
            try {
                targetClass.getConstructor(int.class);
                emit(Opcodes.ICONST_1);
                invokeSpecial(superClassName(), "<init>", "(I)V");
                return 2;
            } catch (NoSuchMethodException nsme2) {
                try {
                    targetClass.getConstructor(long.class);
                    emit(Opcodes.LCONST_0);
                    invokeSpecial(superClassName(), "<init>", "(J)V");
                    return 3;
                } catch (NoSuchMethodException nsme3) {
                    // This path calls the no-argument constructor of the class builder's super
                    // name.
                    invokeSpecial(classBuilder.getSuperName(), "<init>", "()V");
                    return 1;
                }
            }
        }
    }

    /**
     * __odbInit stores its arguments into the slots: tracker from local 1 and member from 2, and
     * for containers type from 3 and content from 4; maxLocals 5 covers this plus four arguments.
     */
    private void emitInit() {
        beginMethod();
        emit(Opcodes.ALOAD_0);
        emit(Opcodes.ALOAD_1);
        emitShortOp(Opcodes.PUTFIELD, trackerIndex);
        emit(Opcodes.ALOAD_0);
        emit(Opcodes.ALOAD_2);
        emitShortOp(Opcodes.PUTFIELD, memberIndex);
        if (containerType != null) {
            emit(Opcodes.ALOAD_0);
            emit(Opcodes.ALOAD_3);
            emitShortOp(Opcodes.PUTFIELD, typeIndex);
            emit(Opcodes.ALOAD_0);
            // ALOAD_n forms exist only for locals 0 to 3, so local 4 needs ALOAD with an explicit
            // operand byte.
            emit(Opcodes.ALOAD);
            emit(4);
            emitShortOp(Opcodes.PUTFIELD, contentIndex);
        }
        emit(Opcodes.RETURN);
        endInterfaceMethod(TrackableSysType.class, "__odbInit", 2, 5);
    }

    /**
     * Emits tracker, member, depended, type and content, each through addTrackedField with setter
     * and getter names; for non-containers the type and content calls pass no field name and their
     * indices are not kept.
     */
    private void emitSlots() {
        // tracker:
        trackerIndex = addTrackedField(TrackableSysType.class, "__odbTracker", "__odbSetTracker", "__odbGetTracker", false, true);
        // member:
        memberIndex = addTrackedField(TrackableSysType.class, "__odbMember", "__odbSetMember", "__odbGetMember", false, true);
        // depended:
        addTrackedField(TrackableSysType.class, "__odbDepended", "__odbSetDepended", "__odbIsDepended", true, true);
        // type:
        if (containerType != null)
            typeIndex = addTrackedField(TrackableSysType.class, "__odbType", "__odbSetType", "__odbGetType", false, true);
        else
            addTrackedField(TrackableSysType.class, null, "__odbSetType", "__odbGetType", false, true);
        // content:
        if (containerType != null)
            contentIndex = addTrackedField(TrackableSysType.class, "__odbContent", "__odbSetContent", "__odbGetContent", false, true);
        else
            addTrackedField(TrackableSysType.class, null, "__odbSetContent", "__odbGetContent", false, true);
    }

    private void emitSerialVersion() {
        if (Serializable.class.isAssignableFrom(targetClass)) {
            // serialVersionUID gets the value ObjectStreamClass computes for the target class, and
            // is added only for serializable targets.
            long suid = ObjectStreamClass.lookup(targetClass).getSerialVersionUID();
            FieldBuilder fb = new FieldBuilder(classBuilder, "serialVersionUID", "J", Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, suid);
            classBuilder.addField(fb);
        }
    }

    /**
     * writeReplace returns a new instance of the super type holding the same data, so the stream
     * contains the JDK class instead of the generated one.
     */
    private void emitWriteReplace() {
        beginMethod();
        emitShortOp(Opcodes.NEW, constPool.classRef(superClassName()));
        emit(Opcodes.DUP);
        int stack = 1, locals = 1;
        if (containerType != null) {
            // Stack 3 covers the new object, its duplicate and this.
            stack += 2;
            if (targetClass == Stack.class) {
                invokeSpecial(superClassName(), "<init>", "()V");
                emit(Opcodes.DUP);
                emit(Opcodes.ALOAD_0);
                invokeVirtual(superClassName(), "addAll", "(Ljava/util/Collection;)Z");
                emit(Opcodes.POP);
            } else if (targetClass == Properties.class) {
                invokeSpecial(superClassName(), "<init>", "()V");
                emit(Opcodes.DUP);
                emit(Opcodes.ALOAD_0);
                invokeVirtual(superClassName(), "putAll", "(Ljava/util/Map;)V");
            } else {
                emit(Opcodes.ALOAD_0);
                invokeSpecial(superClassName(), "<init>", "(L" + StringHelper.internalName(containerType) + ";)V");
            }
        } else {
            // The long returned by getTime takes two slots on top of the new object and its
            // duplicate, giving stack 4.
            stack += 3;
            emit(Opcodes.ALOAD_0);
            invokeMethod(targetClass, "getTime");   // prim long
            invokeSpecial(superClassName(), "<init>", "(J)V");
            if (targetClass == Timestamp.class) {
                // Reserves local 1 for the copy in the Timestamp case.
                ++locals;
                emit(Opcodes.ASTORE_1);
                emit(Opcodes.ALOAD_1);
                emit(Opcodes.ALOAD_1);
                invokeMethod(targetClass, "getNanos");     // prim int
                invokeMethod(targetClass, "setNanos");     // prim int
                emit(Opcodes.ALOAD_1);
            }
        }
        emit(Opcodes.ARETURN);
        endMethod("writeReplace", "()Ljava/lang/Object;", Opcodes.ACC_PUBLIC,
                stack, locals,
                null);
    }

    /**
     * Scans all public methods, inherited ones included; methods declared by Object, static
     * methods and comparator are left alone.
     */
    private void emitOverrides() {
        // scan public methods:
        Method[] methods = targetClass.getMethods();
        for (Method m : methods) {
            if (m.getDeclaringClass() == Object.class
                    || (m.getModifiers() & Modifier.STATIC) != 0
                    || "comparator".equals(m.getName()))
                continue;

            emitOverride(m);
        }
    }

    /**
     * Emits an override of one public method that delegates to the super implementation through
     * invokespecial, wrapped in the hooks its name selects. For example add(Object) returning
     * boolean is a mutator: argSlots is 2, the before flag goes to local 2, the result to local 3,
     * and maxLocals is 5.
     */
    private void emitOverride(Method m) {
        final String name = m.getName();
        final Class[] paramTypes = m.getParameterTypes();
        final Class returnType = m.getReturnType();
        // argSlots counts the slots of this and the arguments. Local argSlots holds the before
        // flag and argSlots + 1 the result, which may take two slots, hence maxLocals argSlots + 3.
        int argSlots = 1 + slotCount(paramTypes);
        int stack = argSlots;  // aload this + arguments
        final String descriptor = methodDescriptor(paramTypes, returnType);

        // skip methods that need no override:
        final boolean after = isMutator(name);
        final boolean notify = isNotifying(name);
        final boolean isClone = "clone".equals(name);
        // Non-container types keep their non-mutating methods unchanged, except clone.
        if (!after && !isClone && containerType == null)
            return;
        beginMethod();

        if (notify) {
            // if (tracker != null) tracker.before_<name>(this, args...);
            int end = descriptor.indexOf(')') + 1;
            // For example, descriptor (ILjava/lang/Object;)Ljava/lang/Object; gives
            // (L<TrackableSysType>;ILjava/lang/Object;)V. The hook takes this followed by the same
            // arguments.
            String hookDescriptor = "(L" + TrackableSysType.INTERNAL_NAME + ';' + StringHelper.substring(descriptor, 1, end) + 'V';
            // One extra stack slot for the tracker reference, which sits under this and the
            // arguments passed to the hook.
            ++stack;
            emit(Opcodes.ALOAD_0);
            emitShortOp(Opcodes.GETFIELD, trackerIndex);
            // pos is the IFNULL position; the offset written after the hook call makes a null
            // tracker skip the whole call.
            final int pos = codeLength;
            emitShortOp(Opcodes.IFNULL, 0);
            emit(Opcodes.ALOAD_0);
            emitShortOp(Opcodes.GETFIELD, trackerIndex);
            loadArguments(paramTypes, argSlots);
            invokeVirtual(Tracker.INTERNAL_NAME, "before_" + name, hookDescriptor);
            BytecodeUtil.putShort(code, pos + 1, codeLength - pos);
        }

        // isEmpty reads the content field and does not call __odbBeforeAccess, so it does not
        // trigger loading.
        if ("isEmpty".equals(name))
        {
            // if (content == null) return false;
            emit(Opcodes.ALOAD_0);
            emitShortOp(Opcodes.GETFIELD, contentIndex);
            emitShortOp(Opcodes.IFNULL, 5);
            emit(Opcodes.ICONST_0);
            emit(Opcodes.IRETURN);
        } else {
            // boolean before = __odbBeforeModify(); or __odbBeforeAccess();
            emit(Opcodes.ALOAD_0);
            // Mutators keep the boolean from __odbBeforeModify in local argSlots; all other
            // methods only load content through __odbBeforeAccess.
            if (after) {
                invokeVirtual(className(), "__odbBeforeModify", "()Z");
                storeLocal(argSlots, boolean.class);
            } else {
                invokeVirtual(className(), "__odbBeforeAccess", "()V");
            }
        }

        // loadArguments pushes this and then each argument by its slot size.
        loadArguments(paramTypes, argSlots);
        invokeSpecial(superClassName(), name, descriptor);
        if (after) {
            if (returnType != void.class)
                storeLocal(argSlots + 1, returnType);           // result

            // if (before) __odbAfterModify();
            loadLocal(argSlots, boolean.class);            // before
            // IFEQ offset 7 spans the 3-byte IFEQ, ALOAD_0 and the 3-byte invokevirtual, so a
            // false before flag skips __odbAfterModify.
            emitShortOp(Opcodes.IFEQ, 7);
            emit(Opcodes.ALOAD_0);
            invokeVirtual(className(), "__odbAfterModify", "()V");

            if (returnType != void.class)
                loadLocal(argSlots + 1, returnType);           // result
        } else if (isClone) {
            // the copy is not tracked:
            emitShortOp(Opcodes.CHECKCAST, classIndex);
            emit(Opcodes.ASTORE_1);
            emit(Opcodes.ALOAD_1);
            emit(Opcodes.ACONST_NULL);
            emitShortOp(Opcodes.PUTFIELD, trackerIndex);
            emit(Opcodes.ALOAD_1);
            emit(Opcodes.ACONST_NULL);
            emitShortOp(Opcodes.PUTFIELD, memberIndex);
            // contentIndex is set only for containers, so type and content are cleared only there.
            if (contentIndex > 0) {
                emit(Opcodes.ALOAD_1);
                emit(Opcodes.ACONST_NULL);
                emitShortOp(Opcodes.PUTFIELD, typeIndex);
                emit(Opcodes.ALOAD_1);
                emit(Opcodes.ACONST_NULL);
                emitShortOp(Opcodes.PUTFIELD, contentIndex);
            }
            emit(Opcodes.ALOAD_1);

            // Resetting argSlots and stack sizes the clone method: stack 2 for the copy and a
            // null, maxLocals argSlots + 3 = 5.
            argSlots = 2;
            stack = 2;
        } else {
            // Results of iterator, listIterator, keySet, values and entrySet are replaced by a
            // wrapper built from the result and this, so the stack must hold both.
            Class cls = (Class) wrapperTypes.get(name);
            if (cls != null) {
                // wrap the result:
                emit(Opcodes.ALOAD_0);
                invokeStatic(cls, "newInstance");
                stack = Math.max(2, stack);
            }
        }

        emitReturn(returnType);
        endMethod(name, descriptor,
                Opcodes.ACC_PUBLIC,
                stack, argSlots + 3,
                null);
    }

    private void loadArguments(Class[] paramTypes, int stop) {
        emit(Opcodes.ALOAD_0);
        int local = 1;
        for (int i = 0; i < paramTypes.length; i++) {
            final Class type = paramTypes[i];
            loadLocal(local, type);
            local += slotSize(type);
        }
        // Checks that the argument slots add up to argSlots, the count the locals layout is built
        // on.
        InternalException.check(local == stop);
    }

    private boolean isMutator(String name) {
        for (String s : mutatorPrefixes) {
            if (name.startsWith(s))
                return true;
        }
        return false;
    }

    private boolean isNotifying(String name) {
        for (String s : notifyPrefixes) {
            if (name.startsWith(s)) {
                // setProperty starts with set but gets no before_ hook.
                if ("setProperty".equals(name))
                    return false;
                else
                    return true;
            }
        }
        return false;
    }

    /**
     * For non-containers there is no content to load, so __odbBeforeAccess is an empty method.
     */
    private void emitBeforeAccess() {
        if (containerType == null) {
            beginMethod();
            emit(Opcodes.RETURN);
            endInterfaceMethod(TrackableSysType.class, "__odbBeforeAccess", 0, 1);
            return;
        }

        // if (content == null) return;
        beginMethod();
        // IFNONNULL offset 4 covers its own 3 bytes and the RETURN, so non-null content continues
        // below.
        emit(Opcodes.ALOAD_0);
        emitShortOp(Opcodes.GETFIELD, contentIndex);
        emitShortOp(Opcodes.IFNONNULL, 4);
        emit(Opcodes.RETURN);

        // if (tracker == null) return;
        emit(Opcodes.ALOAD_0);
        emitShortOp(Opcodes.GETFIELD, trackerIndex);
        // The tracker is kept in local 1 for the extract call and for restoring the field
        // afterwards.
        emit(Opcodes.ASTORE_1);
        emit(Opcodes.ALOAD_1);
        emitShortOp(Opcodes.IFNONNULL, 4);
        emit(Opcodes.RETURN);

        // tracker = null;
        emit(Opcodes.ALOAD_0);
        // The tracker field is null while content is extracted, so a call back into this object
        // through an override meets a null tracker: __odbBeforeAccess returns at the tracker check
        // and __odbBeforeModify returns false, and extraction does not recurse.
        emit(Opcodes.ACONST_NULL);
        emitShortOp(Opcodes.PUTFIELD, trackerIndex);

        // Extract data:
        // tracker.extractXXX(this, type, content);
        emit(Opcodes.ALOAD_1);
        // The extract call receives this, the type slot and the content slot; maxStack 4 counts
        // the tracker plus these three.
        emit(Opcodes.ALOAD_0);
        emit(Opcodes.ALOAD_0);
        emitShortOp(Opcodes.GETFIELD, typeIndex);
        emit(Opcodes.ALOAD_0);
        emitShortOp(Opcodes.GETFIELD, contentIndex);
        if (containerType == Collection.class)
            invokeMethod(Tracker.class, "extractCollection");
        else
            invokeMethod(Tracker.class, "extractMap");

        // content = null; tracker restored:
        emit(Opcodes.ALOAD_0);
        // Clearing content makes the extraction happen once; later calls return at the first
        // check.
        emit(Opcodes.ACONST_NULL);
        emitShortOp(Opcodes.PUTFIELD, contentIndex);
        emit(Opcodes.ALOAD_0);
        emit(Opcodes.ALOAD_1);
        emitShortOp(Opcodes.PUTFIELD, trackerIndex);

        emit(Opcodes.RETURN);
        endInterfaceMethod(TrackableSysType.class, "__odbBeforeAccess", 4, 2);
    }

    /**
     * Returns false when there is no tracker. Otherwise the tracker is pushed first, content is
     * loaded through __odbBeforeAccess, and beforeModifySCO(this) supplies the result that
     * overrides keep as their before flag.
     */
    private void emitBeforeModify() {
        // if (tracker == null) return false;
        // __odbBeforeAccess();
        // return tracker.beforeModifySCO(this);
        beginMethod();
        emit(Opcodes.ALOAD_0);
        emitShortOp(Opcodes.GETFIELD, trackerIndex);
        // Offset 5 skips ICONST_0 and IRETURN after the 3-byte IFNONNULL.
        emitShortOp(Opcodes.IFNONNULL, 5);
        emit(Opcodes.ICONST_0);
        emit(Opcodes.IRETURN);
        emit(Opcodes.ALOAD_0);
        emitShortOp(Opcodes.GETFIELD, trackerIndex);
        emit(Opcodes.ALOAD_0);
        invokeVirtual(className(), "__odbBeforeAccess", "()V");
        emit(Opcodes.ALOAD_0);
        invokeMethod(Tracker.class, "beforeModifySCO");
        emit(Opcodes.IRETURN);
        endInterfaceMethod(TrackableSysType.class, "__odbBeforeModify", 3, 1);
    }

    /**
     * No null check on the tracker: overrides call this only when __odbBeforeModify returned true,
     * which needs a tracker at that time.
     */
    private void emitAfterModify() {
        // tracker.afterModify();
        beginMethod();
        emit(Opcodes.ALOAD_0);
        emitShortOp(Opcodes.GETFIELD, trackerIndex);
        invokeMethod(Tracker.class, "afterModify");
        emit(Opcodes.RETURN);
        endInterfaceMethod(TrackableSysType.class, "__odbAfterModify", 1, 1);
    }

}
