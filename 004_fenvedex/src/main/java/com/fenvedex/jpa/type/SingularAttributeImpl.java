/*
 * Describes a single-valued field in the JPA metamodel. Id and version flags and the bindable
 * class come from the member metadata. getType, getBindableJavaType and isOptional use the
 * inherited getJavaType.
 */
package com.fenvedex.jpa.type;

import com.fenvedex.engine.MemberMeta;
import com.fenvedex.jpa.MetamodelImpl;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class SingularAttributeImpl<X, T> extends AttributeImpl<X, T> implements SingularAttribute<X, T> {

    SingularAttributeImpl(final ManagedTypeImpl<X> declaringType, final MemberMeta member, final MetamodelImpl metamodel) {

        super(declaringType, member, metamodel);
    }

    Class getBindableClass() {

        return m_member.getJavaType();
    }

    public boolean isId() {

        return m_member.isId();
    }

    public boolean isVersion() {

        return m_member.isVersion();
    }

    /**
     * A field that can hold null: not an id and not of a primitive type.
     */
    public boolean isOptional() {

        // An id field is never optional. Otherwise an int field gives false and an Integer field
        // gives true.
        return !isId() && !getJavaType().isPrimitive();
    }

    public Type<T> getType() {

        return typeOf(getJavaType());
    }

    public boolean isCollection() {

        return false;
    }

    public BindableType getBindableType() {

        return BindableType.SINGULAR_ATTRIBUTE;
    }

    public Class<T> getBindableJavaType() {

        return getJavaType();
    }
}
