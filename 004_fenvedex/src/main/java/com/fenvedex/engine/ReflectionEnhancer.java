/*
 * Generates an implementation class for a persistent type given by reflection: a subclass of its
 * class, or a class implementing it when the descriptor is an interface. build collects the
 * abstract methods still unimplemented into methodTable, emits the members' fields and accessors,
 * and removes from methodTable each getter and setter those accessors cover. Whatever remains in
 * methodTable afterwards gets a stub that returns a default value.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.TrackableUserType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ReflectionEnhancer extends EnhancerBase {

  private Class targetClass;
  /**
   * Abstract methods still needing a body, keyed by name plus JVM descriptor; filled by
   * collectMethods and reduced by hasOverride as accessors are generated.
   */
  private HashMapping methodTable = new HashMapping(11, .5f);

  public ReflectionEnhancer(Class type, ResultDescriptor descriptor, String implClsName) {
    // For an interface descriptor no super class name is passed, and the interface is added
    // instead.
    super(new ClassBuilder(implClsName, !descriptor.isInterface() ? descriptor.getClassName() : null, Opcodes.V1_5),
            descriptor);

    // Declare the target interface:
    if (descriptor.isInterface())
      classBuilder.addInterface(type.getName());

    this.targetClass = type;
  }

  public ClassBuilder build() {
    addDefaultConstructor();

    // collect methods:
    HashMapping concreteMethods = new HashMapping(11, .5f);
    // concreteMethods only serves this walk: it records non-static concrete methods so that
    // abstract declarations they implement are not added.
    collectMethods(targetClass, concreteMethods);
    // An interface gets the whole trackable class from emitClass; a class only gets accessors for
    // property getters and setters it leaves abstract.
    if (targetClass.isInterface())
      emitInterface();
    else {
      // emit overridden methods that have relevant accessor:
      emitHiddenMethods(TrackableUserType.class.isAssignableFrom(targetClass));
    }

    // emit stubs for the remaining abstract methods:
    final HashIterator iterator = new HashIterator(methodTable);
    HashMapping.MapEntry entry;
    while ((entry = (HashMapping.MapEntry) iterator.next()) != null) {
      emitMethodStub((Method) entry.value);
    }

    return classBuilder;
  }

  private void emitInterface() {
    emitClass();
  }

  /**
   * Removing the member's getter and setter from methodTable here keeps emitMethodStub from
   * generating a second body for them.
   */
  @Override
  protected void emitMember(MemberEmitter me, MemberDef md) {
    super.emitMember(me, md);

    // accessors are generated, so no stubs are needed for them:
    hasOverride(me, md, "");
  }

  private void emitHiddenMethods(boolean isTrackable) {
    // Walks the descriptor and each super descriptor; members are emitted with index -1, and for a
    // target that is already trackable the lookup keys use the __odbHidden_ prefix.
    for (ResultDescriptor descriptor = type; descriptor != null; descriptor = descriptor.getSuper()) {
      for (MemberDef md : descriptor.getMembers()) {
        if (md.isProperty()) {
          MemberEmitter me = new MemberEmitter(this, md, -1);
          boolean overridden = hasOverride(me, md, isTrackable ? "__odbHidden_" : "");
          // A field and accessors are emitted only when a getter or setter of the property was
          // found abstract; the accessors are not public and are hidden when the target is
          // trackable.
          if (overridden) {
            me.prepare();
            me.emitField();
            me.emitAccessors(
                    false, // getters become accessors
                    !md.isProperty(),
                    isTrackable);
          }
        }
      }
    }
  }

  /**
   * Visits the super class first, then the interfaces, then the type's own declared methods, so a
   * later concrete declaration removes an earlier abstract one, and an abstract one is added only
   * when no concrete method with the same signature was seen before it.
   */
  private void collectMethods(Class type, HashMapping concreteMethods) {
    Class superCls = type.getSuperclass();
    if (superCls != null && superCls != Object.class)
      collectMethods(superCls, concreteMethods);

    Class[] interfaces = type.getInterfaces();
    for (Class superInterface : interfaces)
      collectMethods(superInterface, concreteMethods);

    Method[] methods = type.getDeclaredMethods();
    for (Method m : methods) {
      final int modifiers = m.getModifiers();
      String sig = m.getName() + descriptorOf(m);
      if ((modifiers & Modifier.ABSTRACT) != 0) {
        if (concreteMethods.get(sig) == null)
          methodTable.put(sig, m);
      } else if ((modifiers & Modifier.STATIC) == 0) {
        concreteMethods.put(sig, m);
        methodTable.remove(sig);
      }
    }
  }

  private boolean hasOverride(MemberEmitter me, MemberDef md, String hidden) {
    Object getter = methodTable.remove(hidden + md.getterName() + "()" + me.getDescriptor());
    Object setter = methodTable.remove(hidden + md.setterName() + "(" + me.getDescriptor() + ")V");
    // The non-short-circuit | makes both removals happen even when the getter was found. The keys
    // are the getter name followed by ()D and the setter name followed by (D)V for member
    // descriptor D.
    return getter != null | setter != null;
  }

  private void emitMethodStub(Method m) {
    final String name = m.getName();
    final Class[] paramCls = m.getParameterTypes();
    final Class resultCls = m.getReturnType();

    // this + parameter slots:
    int locals = 1 + slotCount(paramCls);

    // locals counts this plus the parameter slots, with long and double taking two; stack is 1 for
    // a one-slot default value, 2 for long or double, and 0 for void.
    int stack = 0;
    final String sig = methodDescriptor(paramCls, resultCls);
    beginMethod();

    if (resultCls == void.class) {
      emit(Opcodes.RETURN);
    } else if (resultCls.isPrimitive() == false)  // also arrays
    {
      ++stack;
      emit(Opcodes.ACONST_NULL);
      emit(Opcodes.ARETURN);
    } else if (resultCls == long.class) {
      stack += 2;
      emit(Opcodes.LCONST_0);
      emit(Opcodes.LRETURN);
    } else if (resultCls == float.class) {
      ++stack;
      emit(Opcodes.FCONST_0);
      emit(Opcodes.FRETURN);
    } else if (resultCls == double.class) {
      stack += 2;
      emit(Opcodes.DCONST_0);
      emit(Opcodes.DRETURN);
    } else {
      ++stack; // boolean, byte, char or short
      emit(Opcodes.ICONST_0);
      emit(Opcodes.IRETURN);
    }

    endMethod(name, sig, Opcodes.ACC_PUBLIC,
            stack, locals,
            null);
  }

}
