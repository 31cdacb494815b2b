/*
 * Wraps the engine's metadata for one persistent field as a JPA metamodel attribute. create picks
 * the singular or plural subclass from the field's Java type. The constructor classifies the
 * attribute's persistence kind once, from its annotations, the member metadata and the class of
 * one value, and stores it for getPersistentAttributeType and isAssociation. Names, Java types and
 * the reflective member are read from the member metadata on each call.
 */
package com.fenvedex.jpa.type;

import com.fenvedex.engine.MemberMeta;
import com.fenvedex.jpa.MetamodelImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Type;

/**
 * A persistent field of a managed type, as the engine's member metadata describes it.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class AttributeImpl<X, Y> implements Attribute<X, Y> {

    final ManagedTypeImpl<X> m_declaringType;

    final MemberMeta m_member;

    final MetamodelImpl m_metamodel;

    private final PersistentAttributeType m_attributeType;

    AttributeImpl(final ManagedTypeImpl<X> declaringType, final MemberMeta member, final MetamodelImpl metamodel) {

        m_declaringType = declaringType;
        m_member = member;
        m_metamodel = metamodel;
        // getBindableClass is the subclass's answer, so the kind is decided from the value class:
        // for a List<Item> field that is Item, not List.
        m_attributeType = attributeTypeOf(member, getBindableClass());
    }

    /**
     * The attribute kind follows the field's type: Map, Set, List, other collections, else single.
     */
    static AttributeImpl create(final ManagedTypeImpl declaringType, final MemberMeta member, final MetamodelImpl metamodel) {

        // Whether a field is a collection comes from the member metadata, not from its Java type,
        // and only collections reach the Map, Set and List checks.
        if (!member.isCollection()) {

            return new SingularAttributeImpl(declaringType, member, metamodel);
        }

        final Class type = member.getJavaType();

        // Map is tested first, then Set, then List. A field typed as HashMap gives a
        // MapAttributeImpl and a LinkedList gives a ListAttributeImpl, while a plain Collection or
        // Queue falls through to CollectionAttributeImpl.
        if (Map.class.isAssignableFrom(type)) {

            return new PluralAttributeImpl.MapAttributeImpl(declaringType, member, metamodel);

        } else if (Set.class.isAssignableFrom(type)) {

            return new PluralAttributeImpl.SetAttributeImpl(declaringType, member, metamodel);

        } else if (List.class.isAssignableFrom(type)) {

            return new PluralAttributeImpl.ListAttributeImpl(declaringType, member, metamodel);
        }

        return new PluralAttributeImpl.CollectionAttributeImpl(declaringType, member, metamodel);
    }

    /**
     * The relationship annotation when there is one; otherwise a reference is many-to-one, a
     * collection of entities one-to-many, another collection an element collection, and a field
     * of an embeddable class embedded.
     */
    private static PersistentAttributeType attributeTypeOf(final MemberMeta member, final Class valueClass) {

        final Field field = member.getField();

        // The first matching annotation wins, in the order OneToOne, ManyToMany, OneToMany,
        // ElementCollection. A field with none of these goes on to the checks on the metadata and
        // the value class.
        if (field.isAnnotationPresent(OneToOne.class)) {

            return PersistentAttributeType.ONE_TO_ONE;

        } else if (field.isAnnotationPresent(ManyToMany.class)) {

            return PersistentAttributeType.MANY_TO_MANY;

        } else if (field.isAnnotationPresent(OneToMany.class)) {

            return PersistentAttributeType.ONE_TO_MANY;

        } else if (field.isAnnotationPresent(ElementCollection.class)) {

            return PersistentAttributeType.ELEMENT_COLLECTION;

        } else if (member.isReference()) {

            return PersistentAttributeType.MANY_TO_ONE;

        } else if (member.isCollection()) {

            // Example: an unannotated List<Order> where Order carries @Entity is ONE_TO_MANY, and
            // a List<String> is ELEMENT_COLLECTION.
            return valueClass.isAnnotationPresent(Entity.class)
                ? PersistentAttributeType.ONE_TO_MANY : PersistentAttributeType.ELEMENT_COLLECTION;

        } else if (field.isAnnotationPresent(Embedded.class) || valueClass.isAnnotationPresent(Embeddable.class)) {

            // Reached only for unannotated fields that are neither references nor collections;
            // anything left after this is BASIC.
            return PersistentAttributeType.EMBEDDED;
        }

        return PersistentAttributeType.BASIC;
    }

    /**
     * The class of one value: the field type, or the element type of a collection.
     */
    abstract Class getBindableClass();

    Type typeOf(final Class type) {

        return m_metamodel.obtainType(type);
    }

    public String getName() {

        return m_member.getName();
    }

    public PersistentAttributeType getPersistentAttributeType() {

        return m_attributeType;
    }

    public ManagedType<X> getDeclaringType() {

        return m_declaringType;
    }

    public Class<Y> getJavaType() {

        return m_member.getJavaType();
    }

    public Member getJavaMember() {

        return m_member.getField();
    }

    public boolean isAssociation() {

        // EMBEDDED, ELEMENT_COLLECTION and BASIC attributes are not associations.
        return m_attributeType == PersistentAttributeType.MANY_TO_ONE
            || m_attributeType == PersistentAttributeType.ONE_TO_ONE
            || m_attributeType == PersistentAttributeType.ONE_TO_MANY
            || m_attributeType == PersistentAttributeType.MANY_TO_MANY;
    }

    @Override
    public String toString() {

        // Example: field total of class shop.Order prints shop.Order.total.
        return m_declaringType.getJavaType().getName() + "." + getName();
    }
}
