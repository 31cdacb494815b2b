/*
 * Base for the database's type descriptors: each holds its schema, a numeric id, a category code
 * and the Java class it maps. The category drives the is* tests and whether the type counts as a
 * container, while the id drives getCode and isPrimitiveNumber. Arrays are created from sysType
 * and read or written one element at a time, and types sort by name. writeSchema, readStrictly and
 * exposeContent throw InternalException at this level.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;

import java.lang.reflect.Array;

public abstract class BaseDbType extends OType implements Exposable, Comparable {

	protected TypeManager schema;
	protected int id, category;
	protected boolean container;
	protected Class sysType, instanceType;

	// /////////////////////////////////////////////////////////
	// / constructor/
	// ///////////////////////
	// /

	public BaseDbType(TypeManager schema, Class sysType, int category) {
		super();
		this.schema = schema;
		this.sysType = sysType;
		// instanceType starts equal to sysType; newInstance instantiates instanceType.
		this.instanceType = sysType;
		this.setCategory(category);
	}

	/**
	 * Keeps container in step with category: every category except 9 and 3 (the one isEnum tests)
	 * counts as a container.
	 */
	protected final void setCategory(int category) {
		this.category = category;
		this.container = category != 9
				&& category != 3;
	}

	public void initSysType() {
	}

	public final TypeManager getSchema() {
		return this.schema;
	}

	public final int getId() {
		return this.id;
	}

	public final int getCategory() {
		return this.category;
	}

	/**
	 * Ids below -64 are shifted up by 64, other negative ids are returned unchanged and
	 * non-negative ids give 0; e.g. -70 gives -6, -64 gives -64, and 12 gives 0.
	 */
	public int getCode() {
		if (this.id < -64)
			return this.id - -64;
		return this.id < 0 ? this.id : 0;
	}

	public String getName() {
		return this.sysType.getName();
	}

	public int getIdLength() {
		return 1;
	}

	public OType getTargetType() {
		return this;
	}

	public final Class getSysType() {
		return this.sysType;
	}

	public final Class getInstanceType() {
		return this.instanceType;
	}

	public Object getExtSysType() {
		return getSysType();
	}

	public boolean isObject() {
		return this.category == 1;
	}

	public final boolean isEntity() {
		return this.category == 4;
	}

	public boolean isEntityOrObject() {
		return isEntity() || isObject();
	}

	public final boolean isTransient() {
		return this.category == 2;
	}

	public final boolean isEmbeddable() {
		return this.category == 5;
	}

	public final boolean isPersistable() {
		return isEntity() || isEmbeddable();
	}

	public final boolean isEnum() {
		return this.category == 3;
	}

	public final boolean isContainer() {
		return this.container;
	}

	public final boolean isPrimitiveNumber() {
		switch (this.id) {
		case -19:
		case -18:
		case -12:
		case -11:
		case -10:
		case -9:
		case -8:
		case -6:
		case -5:
		case -4:
			return true;
		}
		return false;
	}

	public final boolean isMulti() {
		switch (this.category) {
		case 6:
		case 7:
		case 8:
			return true;
		}
		return false;
	}

	public final boolean isArray() {
		return this.category == 6;
	}

	public final boolean isCollection() {
		return this.category == 7;
	}

	public final boolean isMap() {
		return this.category == 8;
	}

	public boolean canRepresent(Object value) {
		return false;
	}

	public void writeSchema(ByteWriter serializer) {
		throw new InternalException();
	}

	public Object newInstance() {
		try {
			// Uses the no-argument constructor of instanceType; any Throwable, errors included, is
			// rethrown as INSTANTIATION_FAILED with the type name.
			return this.instanceType.newInstance();
		} catch (Throwable cause) {
			throw ErrorMessages.INSTANTIATION_FAILED.newException(cause, getName());
		}
	}

	public void visitRefs(Object object, OVisitor visitor, int len) {
	}

	public void visitKeyRefs(Object object, OVisitor visitor, int len) {
	}

	public Object readStrictly(OReader serializer) {
		throw new InternalException();
	}

	/**
	 * Each element is written with the given element type rather than with this type.
	 */
	public void writeArray(Object array, OType type, OWriter serializer) {
		Object[] arr = (Object[]) array;
		for (Object item : arr) {
			serializer.writeElement(type, item);
		}
	}

	public Object readArray(int len, OReader serializer) {
		// The array's component class is sysType, and the elements are read in order with
		// readAndAdjust.
		Object[] arr = (Object[]) newArray(len);
		for (int k = 0; k < len; k++) {
			arr[k] = readAndAdjust(serializer);
		}
		return arr;
	}

	// /////////////////////////////////////////////////////////
	// / OType methods/
	// ///////////////////////
	// /

	public final Object newArray(int len) {
		return Array.newInstance(this.getSysType(), len);
	}

	/**
	 * Orders types by name only, so two types with the same name compare as equal; o must be a
	 * BaseDbType or the cast throws.
	 */
	public final int compareTo(Object o) {
		BaseDbType type = (BaseDbType) o;
		return getName().compareTo(type.getName());
	}

	// /////////////////////////////////////////////////////////
	// / Exposable methods /
	// ///////////////////////
	// /

	public DebugNode toTreeNode() {
		return new DebugNode("Type", this.getName() + " (" + this.id + ")",
				new DebugNode("Id", Integer.valueOf(this.id)), new DebugNode(
						"Name", getName()));
	}

	public DebugNode exposeContent(final Object object, ReadContext context) {
		throw new InternalException();
	}

	public LogNode newLogNode() {
		// The node is named after the category with Type appended and carries the id and name as
		// attributes.
		final LogNode node = new LogNode(categoryLogName());
		node.addAttribute("id", this.id);
		node.addAttribute("name", getName());
		return node;
	}

	protected final String categoryLogName() {
		return TypeCodes.getCategoryName(getCategory()) + "Type";
	}

	public String toString() {
		return getName();
	}

}
