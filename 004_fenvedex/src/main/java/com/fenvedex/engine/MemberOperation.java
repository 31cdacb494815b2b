/*
 * Describes the seven per-member dispatch methods that EnhancerBase.emitMemberOp generates, each
 * with its method name, return opcode and stack and local limits. kind selects, in every switch,
 * which members get a case (matches), what case code the MemberEmitter emits (apply), how the
 * switch key is pushed (emitPrepare) and which arguments are reloaded for the call to the super
 * implementation (emitLoad).
 */
package com.fenvedex.engine;

import com.fenvedex.spi.OMember;

final class MemberOperation {

  static final MemberOperation writeMember    = new MemberOperation(1, "__odbWriteMember", Opcodes.RETURN, 4, 4);
  static final MemberOperation readMember     = new MemberOperation(2, "__odbReadMember" , Opcodes.RETURN, 4, 4);
  static final MemberOperation setMember      = new MemberOperation(3, "__odbSetMember"  , Opcodes.RETURN, 3, 3);
  static final MemberOperation getMember      = new MemberOperation(4, "__odbGetMember"  , Opcodes.ARETURN, 2, 2);
  /**
   * setNumMember takes an int and a long; the long fills locals 2 and 3, hence maxLocals 4.
   */
  static final MemberOperation setNumMember   = new MemberOperation(5, "__odbSetNumMember", Opcodes.RETURN, 5, 4);
  /**
   * getNumMember returns a long, hence LRETURN.
   */
  static final MemberOperation getNumMember   = new MemberOperation(6, "__odbGetNumMember", Opcodes.LRETURN, 3, 2);
  static final MemberOperation clearMember    = new MemberOperation(7, "__odbClearMember", Opcodes.RETURN, 3, 2);

  private final int kind;
  final String methodName;
  final int returnOpcode;
  final int maxStack;
  final int maxLocals;

  MemberOperation(int kind, String methodName, int returnOpcode, int maxStack, int maxLocals) {
    this.kind = kind;
    this.methodName = methodName;
    this.returnOpcode = returnOpcode;
    this.maxStack = maxStack;
    this.maxLocals = maxLocals;
  }

  boolean matches(MemberEmitter me) {
    switch (kind) {
      case 1: return me.canWrite();
      case 2: return me.canRead();
      case 3: return me.canSet();
      case 4: return me.canGet();
      case 5: return me.canSetNum();
      case 6: return me.canGetNum();
      default:
        // clearMember matches every member, so each gets a case; any other kind fails the check.
        InternalException.check(kind == 7);
        return true;
    }
  }

  void apply(MemberEmitter me) {
    switch (kind) {
      case 1: me.emitWrite(true); break;
      case 2: me.emitRead(true); break;
      case 3: me.emitSet(); break;
      case 4: me.emitGet(); break;
      case 5: me.emitSetNum(); break;
      case 6: me.emitGetNum(); break;
      default:
        InternalException.check(kind == 7);
        me.emitClear();
        break;
    }
  }

  /**
   * For write and read the key is the member index taken from the OMember in local 1; the other
   * operations take the number directly as the int in local 1.
   */
  public void emitPrepare(EnhancerBase enhancer) {
    switch (kind) {
      case 1:
      case 2:
        enhancer.emit(Opcodes.ALOAD_1);
        enhancer.invokeMethod(OMember.class, "getMemberIx");
        break;

      default:
        enhancer.emit(Opcodes.ILOAD_1);
        break;
    }
  }

  /**
   * Pushes the method's arguments, after this, for the super call; kinds 4, 6 and 7 have only the
   * int number.
   */
  void emitLoad(EnhancerBase enhancer) {
    switch (kind) {
      case 1:
      case 2:
        enhancer.emit(Opcodes.ALOAD_1);
        enhancer.emit(Opcodes.ALOAD_2);
        break;

      case 3:
        enhancer.emit(Opcodes.ILOAD_1);
        enhancer.emit(Opcodes.ALOAD_2);
        break;

      case 5:
        enhancer.emit(Opcodes.ILOAD_1);
        enhancer.emit(Opcodes.LLOAD_2);
        break;

      default:
        enhancer.emit(Opcodes.ILOAD_1);
        break;
    }
  }

}
