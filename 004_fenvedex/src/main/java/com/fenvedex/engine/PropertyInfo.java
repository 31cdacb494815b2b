/*
 * Gathers what reflection finds about one member of a class (its field, getter and candidate
 * setters) and decides whether the member is accessed through the field or through get and set
 * methods. The register and set methods for field, getter and setters come first. Then
 * resolveAccess, or one of the validateAs methods, fixes the access mode and resolves generic type
 * arguments. Meanwhile the set and mark methods gather kind, flag bits and string attributes from
 * mapping metadata. build combines all of this into a MemberDef for the resolved type, and returns
 * null while the access mode is unset.
 */
package com.fenvedex.engine;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

public final class PropertyInfo implements AnnotationHolder {

	// /////////////////////////////////////////////////////////
	// / instance info/
	// ///////////////////////
	// /

	private final ClassInfo owner;
	private final String name;
	/**
	 * kind 0 means unset and is chosen in build; flags is a bit set filled by the set and mark
	 * methods.
	 */
	private int kind = 0, flags = 0;
	private Class keyType, valueType; // generic type(s) (if exist)
	private String[] attributes;
	private GeneratorDefinition generator;

	// accessors //
	private Field field;
	private Method getter;
	/**
	 * Candidate setters keyed by their normalized parameter type.
	 */
	private HashMapping setters;

	// state info //
	private Boolean property; // Boolean.TRUE<=>property; Boolean.FALSE<=>field

	// /////////////////////////////////////////////////////////
	// / constructor/
	// ///////////////////////
	// /

	PropertyInfo(ClassInfo owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	// /////////////////////////////////////////////////////////
	// / implementation/
	// ///////////////////////
	// /

	void setField(Field field) {
		this.field = field;
	}

	void registerSetter(Method setter) {
		// Annotations are registered on the owner before any check, so even a setter rejected
		// below contributes them.
		this.owner.registerAnnotations(setter, setter.getAnnotations());

		// return type must be void //
		if (setter.getReturnType() != void.class)
			return;

		// only single param setters are relevant here //
		Class[] params = setter.getParameterTypes();
		if (params.length != 1)
			return;

		// The map is created before the type check, and a second setter with the same normalized
		// type replaces the first.
		if (this.setters == null)
			this.setters = new HashMapping(3, 1.0f);
		if (TypeHelper.isValidType(params[0])) {
			Class key = TypeHelper.normalizeType(params[0]);
			this.setters.put(key, setter);
		}

	}

	void setGetter(Method getter) {

		// void methods are irrelevant here //
		if (getter.getReturnType() == void.class)
			return;
		// Accepts only non-void, no-argument methods; a later accepted call replaces an earlier
		// getter.
		if (getter.getParameterTypes().length != 0)
			return;
		// add get method
		this.getter = getter;
	}

	void tryBooleanGetter(Method getter) {
		// Used only as a fallback: a boolean method is taken only when no getter is known yet.
		if (this.getter == null) {
			if (getter.getReturnType() != boolean.class)
				return;
			else
				setGetter(getter);
		}
	}

	public void setProperty(boolean property) {
		this.property = Boolean.valueOf(property);
	}

	public boolean resolveAccess(boolean recoveryMode) {

		// already set //
		if (this.property != null)
			return true;

		// guess //
		boolean guess = this.owner.isPropertyAccess();
		// Outside recovery mode, when exactly one of field and getter carries a mapping
		// annotation, that side overrides the owner's default; e.g. an annotated getter over a
		// plain field chooses property access.
		if (!recoveryMode) {
			boolean getterMapped = (this.getter != null)
					&& ClassInfo.hasMappingAnnotation(getterAnnotations());
			boolean fieldMapped = (field != null)
					&& ClassInfo.hasMappingAnnotation(field.getAnnotations());
			if (fieldMapped != getterMapped)
				guess = getterMapped;
		}

		// validation succeeded ?
		if (guess)
			return validateAsProperty() == null;
		else
			return validateAsField() == null;
	}

	String validateAsField() {
		// Returns null on success and a message otherwise; an absent field gives an empty message.
		if (this.field == null)
			return "";
		// The getter's annotations are still registered on the owner even though field access is
		// chosen.
		if (this.getter != null)
			this.owner.registerAnnotations(this.getter, getterAnnotations());
		this.property = Boolean.FALSE;

		// resolve the generic types //
		resolveTypeArgs();

		return null; // no errors
	}

	String validateAsProperty() {
		// Succeeds only with a getter and a setter registered under the getter's return type after
		// normalizeType; both failures return a message instead of null.
		if (this.getter == null)
			return "(get method is missing)";

		// find compatible setter
		if ((this.setters == null)
				|| (this.setters.get(TypeHelper.normalizeType(this.getter.getReturnType())) == null))
			return "(set method is missing)";

		if (this.field != null)
			this.owner.registerAnnotations(this.field, this.field.getAnnotations());
		this.property = Boolean.TRUE;
		// Flag 1 marks property access, and flag 2 a getter whose name starts with is.
		this.flags |= 1;

		// set isBool //
		if (this.getter.getName().startsWith("is"))
			this.flags |= 2;

		// resolve the generic types //
		resolveTypeArgs();

		return null; // no errors
	}

	/**
	 * One type argument sets the value type, e.g. List<String> gives String; two set the element
	 * and value types, as in a Map; any other count leaves both unchanged. It must run after
	 * property is set, since that picks the getter or the field.
	 */
	private void resolveTypeArgs() {
		Type type;
		if (isProperty())
			type = this.getter.getGenericReturnType();
		else
			type = this.field.getGenericType();
		Class[] typeArgs = TypeHelper.getTypeArguments(type);
		if (typeArgs.length == 1) {
			setValueType(typeArgs[0]);
		} else if (typeArgs.length == 2) {
			setElementType(typeArgs[0]);
			setValueType(typeArgs[1]);
		}
	}

	public ClassInfo getOwner() {
		return this.owner;
	}

	public String getName() {
		return this.name;
	}

	public boolean isProperty() {
		return (this.property != null) && this.property.booleanValue();
	}

	public String getTypeName() {
		return getType().getName();
	}

	/**
	 * While access is unresolved isProperty is false, so the field's type is used.
	 */
	public Class getType() {
		return isProperty() ? this.getter.getReturnType()
				: this.field.getType();
	}

	private Object[] getterAnnotations() {
		return this.getter.getAnnotations();
	}

	public Object findAnnotation(Class type) {
		Annotation annotation;
		if (isProperty())
			annotation = this.getter.getAnnotation(type);
		else
			annotation = this.field.getAnnotation(type);
		return annotation;
	}

	public void setKind(int kind) {
		this.kind = kind;

		// Kind 1 sets bit 0x10000 and, under property access, also the owner's property flag.
		if (kind == 1) {
			if (isProperty())
				this.owner.setPropertyFlag(true);
			this.flags |= 0x10000;
		}

	}

	public void setMappedName(String mappedName) {
		// Null or empty names are ignored; otherwise the name goes into attribute 1 and kind
		// becomes 4.
		if ((mappedName != null) && (mappedName.length() > 0)) {
			setAttribute(1, mappedName);
			setKind(4);
		}
	}

	public void setMode(boolean persisted) {
		// The two mode bits exclude each other: 0x10 for persisted, 0x20 otherwise.
		this.flags &= ~0x30;
		if (persisted)
			this.flags |= 0x10;
		else
			this.flags |= 0x20;
	}

	public void setModeFromString(String mode) {
		// Only a case-insensitive true means persisted; anything else, including null, gives
		// non-persisted.
		setMode("true".equalsIgnoreCase(mode));
	}

	public void addFlags(int flags) {
		this.flags |= flags;
	}

	public void setUnique(boolean unique) {
		if (unique)
			this.flags |= 4;
		else
			this.flags &= ~4;
	}

	public void markRequired(boolean required) {
		// Only ever sets bit 0x40; false leaves the bit as it was.
		if (required)
			this.flags |= 0x40;
	}

	public void setLazy(boolean lazy) {
		if (lazy)
			this.flags |= 0x80;
		else
			this.flags &= ~0x80;
	}

	public void setFetchMode(boolean fetchAttributes, boolean fetchRelations) {
		// Both fetch bits are cleared first, so each call replaces the previous choice.
		this.flags &= ~0x3000;
		if (fetchAttributes)
			this.flags |= 0x1000;
		if (fetchRelations)
			this.flags |= 0x2000;
	}

	public void setCascade(boolean cascadePersist, boolean cascadeDelete) {
		// Both cascade bits are cleared first, so each call replaces the previous choice.
		this.flags &= ~0xc000;
		if (cascadePersist)
			this.flags |= 0x4000;
		if (cascadeDelete)
			this.flags |= 0x8000;
	}

	public void markPrimary() {
		this.flags |= 0x100;
	}

	public void markIndexed() {
		this.flags |= 0x200;
	}

	public void setAutoGenerated(boolean autoGenerate) {
		if (autoGenerate)
			this.flags |= 0x400;
		else
			this.flags &= ~0x400;
	}

	public void markEmbedded() {
		this.flags |= 0x800;
	}

	public void markDefault() {
		// nothing
	}

	/**
	 * Shares bit 8 with markRequiredAttribute through markRequiredFlag.
	 */
	public void markId() {
		markRequiredFlag();
	}

	public void markRequiredAttribute() {
		markRequiredFlag();
	}

	public void markRequiredFlag() {
		this.flags |= 8;
	}

	public void markNoop() {
		// nothing
	}

	public void markNoop2() {
		// nothing
	}

	public void setClassName(Class type) {
		if (type != void.class)
			setAttribute(0, type.getName());
	}

	public void setElementType(Class type) {
		if (type != void.class)
			this.keyType = type;
	}

	public void setValueType(Class type) {
		if (type != void.class)
			this.valueType = type;
	}

	public void setGenerator(GeneratorDefinition generator) {
		// A generator that needs a name but has none is rejected before it is stored.
		if (generator.requiresGenerator() && (generator.getGeneratorName() == null))
			throw ErrorMessages.INVALID_GENERATOR.newException("auto value ", this.toString()).withDetail(
					"generator name is missing");
		this.generator = generator;
	}

	public void setAttribute(int i, String value) {
		// Null or empty values are ignored; the five-slot array is allocated on first use, so i
		// must be 0 to 4.
		if ((value == null) || (value.length() == 0))
			return;
		if (this.attributes == null)
			this.attributes = new String[5];
		this.attributes[i] = value;
	}

	public void addIndex(String key, String name, boolean unique) {
		this.owner.addIndex(new IndexDef(key, new String[] { name }, unique));
	}

	// /////////////////////////////////////////////////////////
	// / main methods/
	// ///////////////////////
	// /

	MemberDef build() {
		// Nothing is built until the access mode is resolved.
		if (this.property == null)
			return null;

		// An unset kind becomes 3, or 6 for an embedded field under field access.
		if (this.kind == 0) {
			if (isProperty() || !TypeHelper.isEmbeddedField(this.field))
				setKind(3);
			else
				setKind(6);
		}

		// A. find the suitable OType //
		Class type = getType();
		Object extSysType = type;

		// Known generic arguments wrap the class in an ExtSysType so the type lookup sees them.
		if ((this.keyType != null) || (this.valueType != null))
			extSysType = new ExtSysType(type, this.keyType, this.valueType, null);

		TypeRef ref = TypeRef.forType(extSysType);

		// B. special cases (?) //
		if (ref == null) {
			// Only kind 6 falls back to Object when no type is found; any other kind throws
			// UNSUPPORTED_TYPE.
			if (this.kind != 6)
				throw ErrorMessages.UNSUPPORTED_TYPE.newException(type.getName(), this
						.toString());
			else
				ref = TypeRef.forType(Object.class);
		}

		// C. create the MemberDef and validate it //
		MemberDef memberDef = new MemberDef(this.name, ref, this.kind,
				this.flags, this.attributes, this.generator);
		memberDef.validate(this);

		return memberDef;
	}

	public String toString() {
		StringBuffer s = new StringBuffer(64);
		s.append(isProperty() ? "property " : "field ");
		s.append(getOwnerName()).append('.').append(this.name);
		return s.toString();
	}

	private String getOwnerName() {
		return this.owner.getName();
	}

}
