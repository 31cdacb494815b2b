/*
 * Emits the bytecode that makes a persistent class trackable: a tracker field, construction and
 * serialization hooks, a field and accessors per member, and switch-based per-member dispatch
 * methods for the TrackableUserType interface. emitClass drives the whole pass in a fixed order,
 * and memberCountIndex, set at its start, tells every later step whether a persistent super type
 * exists. When one does, member numbers are offset by the super type's member count, and the
 * dispatch methods pass unknown numbers to the super implementation through invokeSpecialFor.
 * Subclasses supply the ClassBuilder and may replace emitMember or computeVersionCrc.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.TrackableUserType;
import com.fenvedex.spi.Tracker;

abstract class EnhancerBase extends ClassEmitter {

  /**
   * Descriptor of the persistent type being enhanced; it supplies the members, the super type, the
   * serialization flags and the version CRC.
   */
  ResultDescriptor type;
  /**
   * Constant-pool index of the __odbTracker field reference, set by initTrackerField and used by
   * every GETFIELD that loads the tracker.
   */
  int trackerIndex;
  /**
   * Constant-pool index of the super type's static __odbGetMemberCount method, or 0 when there is
   * no persistent super type; since valid constant-pool indices start at 1, each memberCountIndex
   * > 0 check is the has-super test.
   */
  int memberCountIndex;

  EnhancerBase(ClassBuilder cb, ResultDescriptor type) {
    super(cb);
    this.type = type;
  }

  public final ResultDescriptor getType() {
    return type;
  }

  long computeVersionCrc() {
    return type.getVersionCrc();
  }

  boolean shouldSkipTracking() {
    return false;
  }

  void emitClass() {
    // reference the member count of the super type:
    if (type.getPersistentSuper() != null) {
      // Must be set before initTrackerField and every later emit step, since all of them branch on
      // it.
      memberCountIndex = constPool.methodRef(classBuilder.getSuperName(), "__odbGetMemberCount", "()I");
    }

    // emit declarations:
    classBuilder.addInterface(TrackableUserType.INTERNAL_NAME);
    initTrackerField();
    emitConstructor();
    emitNewInstance();
    emitSerialHooks();

    // emit member methods:
    final MemberDef[] mds = type.getMembers();
    final int length = mds.length;
    final MemberEmitter[] mes = new MemberEmitter[length];
    // Each member gets its local position i, which emitMemberCheck later offsets by the super
    // type's count; the emitters are kept so emitMemberMethods builds its switch tables in the
    // same order.
    for (int i = 0; i < length; i++) {
      MemberDef md = mds[i];
      MemberEmitter me = new MemberEmitter(this, md, i);
      mes[i] = me;
      emitMember(me, md);
    }

    // emit class methods:
    emitMemberMethods(mes);
    emitVersionCrc();
  }

  /**
   * Default per-member step: prepare must run before the field and accessors are emitted;
   * accessors are public, and the second flag is set only for members that are not properties.
   */
  void emitMember(MemberEmitter me, MemberDef md) {
    me.prepare();
    me.emitField();
    me.emitAccessors(true /* pub */, !md.isProperty(), false /* hidden */);
  }

  /**
   * Leaves this.__odbTracker on the operand stack, so this must be in local 0.
   */
  final void emitLoadTracker() {
    emit(Opcodes.ALOAD_0);
    emitShortOp(Opcodes.GETFIELD, trackerIndex);
  }

  /**
   * Pushes a member number that counts across the hierarchy: the local index plus the super type's
   * member count. For example, local index 2 under a super type with 5 members gives 7. The
   * ILOAD_0 + countLocal form only reaches locals 0 to 3.
   */
  final void emitMemberCheck(final int memberIndex, final int countLocal) {
    pushInt(memberIndex);
    if (memberCountIndex > 0) {
      if (countLocal >= 0) {
        emit(Opcodes.ILOAD_0 + countLocal);
      } else {
        emitShortOp(Opcodes.INVOKESTATIC, memberCountIndex);
      }
      emit(Opcodes.IADD);
    }
  }

  private void initTrackerField() {
    // With a persistent super type the inherited tracker field is only referenced, not declared
    // again; otherwise it is added with its setter and getter, with the volatile flag set unless
    // the type is marked non-volatile.
    if (memberCountIndex > 0) {
      // the tracker field is inherited from the super type:
      trackerIndex = constPool.fieldRef(classBuilder.getName(), "__odbTracker", 'L' + Tracker.INTERNAL_NAME + ';');
    } else {
      final boolean volat = !type.isNonVolatile();
      trackerIndex = addTrackedField(TrackableSysType.class, "__odbTracker", "__odbSetTracker", "__odbGetTracker", false, volat);
    }
  }

  /**
   * Reuses an existing no-argument constructor, making it accessible, and adds a default one only
   * when the class has none.
   */
  private void emitConstructor() {
    final MethodBuilder ctor = classBuilder.findMethod("<init>", "()V");
    if (ctor != null) {
      ctor.makeAccessible();
    } else {
      addDefaultConstructor();
    }
  }

  /**
   * __odbNewInstance returns a fresh instance built through the no-argument constructor that
   * emitConstructor ensured.
   */
  private void emitNewInstance() {
    beginMethod();
    emitNewObject(classBuilder.getName());
    emit(Opcodes.ARETURN);
    endInterfaceMethod(TrackableUserType.class, "__odbNewInstance", 2, 1);
  }

  /**
   * Runs only for serializable types with serial support; serialVersionUID is added only when
   * absent, and no writeObject is generated when the class already declares writeObject or
   * readObject.
   */
  private void emitSerialHooks() {
    if (!type.isSerializable() || !type.hasSerialSupport())
      return;

    // Define serialVersionUID field:
    if (classBuilder.findField("serialVersionUID") == null) {
      final FieldBuilder fb = new FieldBuilder(classBuilder, "serialVersionUID", "J", Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, type.getSerialVersionUid());
      classBuilder.addField(fb);
    }

    // Define customized writeObject():
    if (classBuilder.findMethod("writeObject", "(Ljava/io/ObjectOutputStream;)V") != null)
      return;
    if (classBuilder.findMethod("readObject", "(Ljava/io/ObjectInputStream;)V") != null) // special case
      return;

    beginMethod();
    // if (tracker != null) tracker.beforeAccess(-1);
    // out.defaultWriteObject();
    emitLoadTracker();
    // start records the IFNULL position; its branch offset is written once the skipped code
    // exists, as the distance from that opcode to the code after beforeAccess.
    final int start = codeLength;
    emitShortOp(Opcodes.IFNULL, 0);
    emitLoadTracker();
    // -1 is passed in place of a member number.
    emit(Opcodes.ICONST_M1);
    invokeMethod(Tracker.class, "beforeAccess");
    BytecodeUtil.putShort(code, start + 1, codeLength - start);

    emit(Opcodes.ALOAD_1);
    invokeVirtual("java/io/ObjectOutputStream", "defaultWriteObject", "()V");
    emit(Opcodes.RETURN);
    // maxStack 2 and maxLocals 2 cover this plus the stream argument; IOException is declared
    // because defaultWriteObject throws it.
    endMethod("writeObject", "(Ljava/io/ObjectOutputStream;)V", 2, 2, 2, new String[]{"java/io/IOException"});
  }

  private void emitMemberMethods(final MemberEmitter[] mes) {
    emitGetMemberCount(mes);
    emitClear(mes);

    emitContentMethod(1, "__odbWriteContent", mes);
    emitContentMethod(2, "__odbReadContent", mes);
    emitMemberOp(MemberOperation.writeMember, mes);
    emitMemberOp(MemberOperation.readMember, mes);
    emitMemberOp(MemberOperation.setMember, mes);
    emitMemberOp(MemberOperation.getMember, mes);
    emitMemberOp(MemberOperation.setNumMember, mes);
    emitMemberOp(MemberOperation.getNumMember, mes);
    emitMemberOp(MemberOperation.clearMember, mes);
  }

  private void emitVersionCrc() {
    long crc = computeVersionCrc();

    FieldBuilder crcFB = new FieldBuilder(classBuilder, "__odbVersionCrc", "J", Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, crc);
    classBuilder.addField(crcFB);

    beginMethod();
    pushLong(crc);
    emit(Opcodes.LRETURN);
    endInterfaceMethod(TrackableUserType.class, "__odbGetVersionCrc", 2, 1);
  }

  /**
   * Static, so subclasses reach it through INVOKESTATIC; with 3 local members under a super type
   * holding 5, it returns 8.
   */
  private void emitGetMemberCount(MemberEmitter[] mes) {
    beginMethod();
    pushInt(mes.length);
    if (memberCountIndex > 0) {
      emitShortOp(Opcodes.INVOKESTATIC, memberCountIndex);
      emit(Opcodes.IADD);
    }
    emit(Opcodes.IRETURN);
    endMethod("__odbGetMemberCount", "()I", Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, 2, 0, null);
  }

  private void emitClear(MemberEmitter[] mes) {
    beginMethod();
    final String name = "__odbClear";

    // super.__odbClear() if the super type has members:
    if (memberCountIndex > 0) {
      // The super's __odbClear runs before the local members are cleared.
      emit(Opcodes.ALOAD_0);
      invokeSpecialFor(classBuilder.getSuperName(), name, TrackableUserType.class);
    }

    for (MemberEmitter me : mes) {
      MemberDef md = me.getMember();
      // Only relationship and embedded members are cleared here.
      if (md.isRelationship() || md.isEmbedded())
        me.emitClear();
    }

    emit(Opcodes.RETURN);
    endInterfaceMethod(TrackableUserType.class, name, 3, 1);
  }

  private void emitContentMethod(int operation, String name, MemberEmitter[] mes) {
    beginMethod();

    // call the implementation of the super type first:
    if (memberCountIndex > 0) {
      // Passes this and both arguments unchanged to the super implementation, so the super type's
      // members are handled before the local ones.
      emit(Opcodes.ALOAD_0);
      emit(Opcodes.ALOAD_1);
      emit(Opcodes.ALOAD_2);
      invokeSpecialFor(classBuilder.getSuperName(), name, TrackableUserType.class);

      // memberCount = __odbGetMemberCount();
      emitShortOp(Opcodes.INVOKESTATIC, memberCountIndex);
      // Local 3 keeps the super type's member count for the rest of the method; maxLocals 4 counts
      // this, the two arguments and this local.
      emit(Opcodes.ISTORE_3);
    }

    // apply member operation for matching members:
    boolean write = operation == 1;
    for (MemberEmitter me : mes) {
      MemberDef md = me.getMember();
      // Only relationship members take part in content reads and writes; operation is 1 for write
      // and must be 2 otherwise.
      if (md.isRelationship()) {
        if (write) {
          me.emitWrite(false);
        } else {
          InternalException.check(operation == 2);
          me.emitRead(false);
        }
      }
    }

    emit(Opcodes.RETURN);
    endInterfaceMethod(TrackableUserType.class, name, 4, 4);
  }

  /**
   * Builds one dispatch method per operation: a TABLESWITCH on the member number minus the super
   * count, with cases for matching local members and a default that calls the super implementation
   * or emitFallback.
   */
  private void emitMemberOp(final MemberOperation op, final MemberEmitter[] mes) {
    // fast skip:
    boolean match = false;
    for (final MemberEmitter me : mes) {
      if (op.matches(me)) {
        match = true;
        break;
      }
    }
    // With no matching local member and a super type, no method is emitted, so the inherited one
    // serves; without a super type the method is still emitted, holding only the fallback.
    if (match == false && memberCountIndex > 0)
      return;

    beginMethod();
    final int length = mes.length;
    int defaultOffset = -1;
    int switchStart = -1;
    int switchEnd = -1;
    int switchOpcode = -1;
    if (match) {
      op.emitPrepare(this);

      // Turns the hierarchy-wide member number into a local index; for example number 7 with a
      // super count of 5 selects case 2.
      if (memberCountIndex > 0) {
        // subtract the member count of the super type:
        emitShortOp(Opcodes.INVOKESTATIC, memberCountIndex);
        emit(Opcodes.ISUB);
      }

      switchOpcode = codeLength;
      emit(Opcodes.TABLESWITCH);
      // The JVM requires the TABLESWITCH operands to start at an offset divisible by 4 within the
      // method code.
      while (codeLength % 4 != 0) {
        emit(0);  // 0-3 padding bytes
      }

      // Three 4-byte words (default, low, high) plus one jump per member; with 3 members the table
      // ends 24 bytes after the padding. Jump offsets are relative to the TABLESWITCH opcode, so
      // the default points just past the table, where the default case follows.
      switchEnd = codeLength + (3 + length) * 4; // + default + low + high + N * jump
      defaultOffset = switchEnd - switchOpcode;

      emitInt(defaultOffset);      // default jump offset
      emitInt(0);                  // low switch value
      emitInt(length - 1);         // high switch value
      switchStart = codeLength;    // jump offsets (filled in below loop)
      // Skips over the jump slots, which the loop below fills once each case's position is known.
      codeLength = switchEnd;      // pre-allocate switch entries
    }

    // Default case: numbers outside 0 to length - 1 and members that do not match end up here.
    if (memberCountIndex > 0) {
      // default case - super.__odbXXXMember(...):
      emit(Opcodes.ALOAD_0);
      op.emitLoad(this);
      invokeSpecialFor(classBuilder.getSuperName(), op.methodName, TrackableUserType.class);
      emit(op.returnOpcode);
    } else {
      emitFallback();
    }

    if (match) {
      for (int ix = 0; ix < length; ix++) {
        MemberEmitter me = mes[ix];
        // start is this case's offset from the TABLESWITCH opcode, taken before its code is
        // emitted.
        final int start = codeLength - switchOpcode;

        if (op.matches(me) == false) {
          // Members that do not match share the default branch.
          BytecodeUtil.putInt(code, switchStart + ix * 4, defaultOffset);
        } else {
          op.apply(me);
          emit(op.returnOpcode);
          BytecodeUtil.putInt(code, switchStart + ix * 4, start);
        }
      }
    }

    endInterfaceMethod(TrackableUserType.class, op.methodName, op.maxStack, op.maxLocals);
  }

  // e.g. ("name", true) -> __odbSet_name
  final String accessorName(String name, boolean write) {
    StringBuilder sb = new StringBuilder(32);
    sb.append("__odb");
    sb.append(write ? "Set_" : "Get_");
    sb.append(name);
    return sb.toString();
  }

}
