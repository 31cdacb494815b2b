/*
 * Describes collection-valued and map-valued fields for the JPA metamodel. Collection, set and
 * list attributes take their element class from the member metadata. The map variant overrides
 * that and reads the field's generic type arguments instead. getElementType and
 * getBindableJavaType both go through getBindableClass, so overriding it changes both. The nested
 * final classes differ in the CollectionType they report, and the map class also exposes its key
 * type.
 */
package com.fenvedex.jpa.type;

import com.fenvedex.engine.MemberMeta;
import com.fenvedex.jpa.MetamodelImpl;

import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.Type;

/**
 * A collection or map field. The element class comes from the field's generic type (Object when
 * the field is raw).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class PluralAttributeImpl<X, C, E> extends AttributeImpl<X, C> implements PluralAttribute<X, C, E> {

    PluralAttributeImpl(final ManagedTypeImpl<X> declaringType, final MemberMeta member, final MetamodelImpl metamodel) {

        super(declaringType, member, metamodel);
    }

    // A null element type from the member metadata becomes Object, so callers of getElementType
    // and getBindableJavaType get a class in every case.
    Class getBindableClass() {

        final Class elementType = m_member.getElementType();

        return (elementType != null) ? elementType : Object.class;
    }

    /**
     * The class of the field's type argument at index, or Object.
     */
    Class typeArgument(final int index) {

        // For a field declared Map<String, List<Integer>>, index 0 gives String and index 1 gives
        // List. The index must be below the number of type arguments of a parameterized
        // declaration.
        final java.lang.reflect.Type type = m_member.getField().getGenericType();

        if (type instanceof ParameterizedType) {

            java.lang.reflect.Type argument = ((ParameterizedType)type).getActualTypeArguments()[index];

            // A nested parameterized argument is reduced to its raw class. A wildcard or type
            // variable is neither a parameterized type nor a Class, so it falls through to Object.
            if (argument instanceof ParameterizedType) {

                argument = ((ParameterizedType)argument).getRawType();
            }

            if (argument instanceof Class) {

                return (Class)argument;
            }
        }

        return Object.class;
    }

    public Type<E> getElementType() {

        // typeOf is applied to the bindable class. For a map this is the value class, because
        // MapAttributeImpl overrides getBindableClass.
        return typeOf(getBindableClass());
    }

    public boolean isCollection() {

        return true;
    }

    public BindableType getBindableType() {

        return BindableType.PLURAL_ATTRIBUTE;
    }

    public Class<E> getBindableJavaType() {

        return getBindableClass();
    }

    static final class CollectionAttributeImpl<X, E> extends PluralAttributeImpl<X, Collection<E>, E>
            implements CollectionAttribute<X, E> {

        CollectionAttributeImpl(final ManagedTypeImpl<X> declaringType, final MemberMeta member, final MetamodelImpl metamodel) {

            super(declaringType, member, metamodel);
        }

        public CollectionType getCollectionType() {

            return CollectionType.COLLECTION;
        }
    }

    static final class SetAttributeImpl<X, E> extends PluralAttributeImpl<X, Set<E>, E> implements SetAttribute<X, E> {

        SetAttributeImpl(final ManagedTypeImpl<X> declaringType, final MemberMeta member, final MetamodelImpl metamodel) {

            super(declaringType, member, metamodel);
        }

        public CollectionType getCollectionType() {

            return CollectionType.SET;
        }
    }

    static final class ListAttributeImpl<X, E> extends PluralAttributeImpl<X, List<E>, E> implements ListAttribute<X, E> {

        ListAttributeImpl(final ManagedTypeImpl<X> declaringType, final MemberMeta member, final MetamodelImpl metamodel) {

            super(declaringType, member, metamodel);
        }

        public CollectionType getCollectionType() {

            return CollectionType.LIST;
        }
    }

    /**
     * A map field: the key class is the first type argument, the value (element) class the second.
     */
    static final class MapAttributeImpl<X, K, V> extends PluralAttributeImpl<X, Map<K, V>, V> implements MapAttribute<X, K, V> {

        MapAttributeImpl(final ManagedTypeImpl<X> declaringType, final MemberMeta member, final MetamodelImpl metamodel) {

            super(declaringType, member, metamodel);
        }

        /**
         * The second type argument, not the member's element type, is the bindable class, so a
         * Map<Long, Order> field binds to Order and a raw map to Object.
         */
        Class getBindableClass() {

            return typeArgument(1);
        }

        public CollectionType getCollectionType() {

            return CollectionType.MAP;
        }

        public Class<K> getKeyJavaType() {

            // The first type argument is the key, so a Map<Long, Order> field gives Long and a raw
            // Map gives Object.
            return typeArgument(0);
        }

        public Type<K> getKeyType() {

            return typeOf(getKeyJavaType());
        }
    }
}
