/*
 * Provides the attribute lookups of a managed type over a map of declared attributes and a link to
 * the supertype. initAttributes fills the map from the engine's member list; until it runs,
 * lookups see only inherited attributes. Set-returning methods build fresh LinkedHashSets,
 * inherited attributes first, and filter them by interface. Name lookups go through find, which
 * searches this type and then up the supertype chain, checks the attribute's kind and value class,
 * and throws IllegalArgumentException on any mismatch. isOfType compares classes after boxing
 * primitives.
 */
package com.fenvedex.jpa.type;

import com.fenvedex.engine.UserType;
import com.fenvedex.engine.MemberMeta;
import com.fenvedex.jpa.MetamodelImpl;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;

/**
 * An entity, embeddable or mapped superclass type. Its attributes are the persistent fields the
 * class declares; the inherited ones come from the supertype.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class ManagedTypeImpl<X> extends TypeImpl<X> implements ManagedType<X> {

    // Null for a root of the hierarchy. It is set by the constructor and again by initAttributes.
    ManagedTypeImpl m_superType;

    /**
     * Declared attributes by name, in field order.
     */
    final Map<String, AttributeImpl> m_declared = new LinkedHashMap();

    // m_declared stays empty until initAttributes is called.
    ManagedTypeImpl(final UserType type, final ManagedTypeImpl superType) {

        super(type.getSysType());
        m_superType = superType;
    }

    public void initAttributes(final UserType type, final ManagedTypeImpl superType, final MetamodelImpl metamodel) {

        // Replaces the supertype given to the constructor, so the one passed here decides what is
        // inherited.
        m_superType = superType;

        for (MemberMeta member : type.getMetaData().getMemberList()) {

            // Each attribute is created with this type as its declaring type. A member whose name
            // is already present replaces the earlier attribute but keeps its original position in
            // the map.
            m_declared.put(member.getName(), AttributeImpl.create(this, member, metamodel));
        }
    }

    // ------ Attribute sets ------

    public Set<Attribute<? super X, ?>> getAttributes() {

        final Set set = new LinkedHashSet();

        // The recursion walks the whole chain, so a type two levels down lists its grandparent's
        // attributes, then its parent's, then its own.
        if (m_superType != null) {

            set.addAll(m_superType.getAttributes());
        }

        set.addAll(m_declared.values());

        return set;
    }

    public Set<Attribute<X, ?>> getDeclaredAttributes() {

        // A copy, so callers cannot change m_declared through it.
        return new LinkedHashSet(m_declared.values());
    }

    public Set<SingularAttribute<? super X, ?>> getSingularAttributes() {

        return filter(getAttributes(), SingularAttribute.class);
    }

    public Set<SingularAttribute<X, ?>> getDeclaredSingularAttributes() {

        return filter(getDeclaredAttributes(), SingularAttribute.class);
    }

    public Set<PluralAttribute<? super X, ?, ?>> getPluralAttributes() {

        return filter(getAttributes(), PluralAttribute.class);
    }

    public Set<PluralAttribute<X, ?, ?>> getDeclaredPluralAttributes() {

        return filter(getDeclaredAttributes(), PluralAttribute.class);
    }

    private static Set filter(final Set attributes, final Class kind) {

        final Set set = new LinkedHashSet();

        for (Object attribute : attributes) {

            // Class.isInstance also accepts subinterfaces, so filtering by PluralAttribute keeps
            // set, list, map and collection attributes alike.
            if (kind.isInstance(attribute)) {

                set.add(attribute);
            }
        }

        return set;
    }

    // ------ Attributes by name ------

    public Attribute<? super X, ?> getAttribute(final String name) {

        // Plain name lookups pass no type, and isOfType treats a null requested type as a match.
        return find(name, Attribute.class, null, false);
    }

    public Attribute<X, ?> getDeclaredAttribute(final String name) {

        return find(name, Attribute.class, null, true);
    }

    public SingularAttribute<? super X, ?> getSingularAttribute(final String name) {

        return (SingularAttribute)find(name, SingularAttribute.class, null, false);
    }

    public SingularAttribute<X, ?> getDeclaredSingularAttribute(final String name) {

        return (SingularAttribute)find(name, SingularAttribute.class, null, true);
    }

    public <Y> SingularAttribute<? super X, Y> getSingularAttribute(final String name, final Class<Y> type) {

        return (SingularAttribute)find(name, SingularAttribute.class, type, false);
    }

    public <Y> SingularAttribute<X, Y> getDeclaredSingularAttribute(final String name, final Class<Y> type) {

        return (SingularAttribute)find(name, SingularAttribute.class, type, true);
    }

    public CollectionAttribute<? super X, ?> getCollection(final String name) {

        return (CollectionAttribute)find(name, CollectionAttribute.class, null, false);
    }

    public CollectionAttribute<X, ?> getDeclaredCollection(final String name) {

        return (CollectionAttribute)find(name, CollectionAttribute.class, null, true);
    }

    public <E> CollectionAttribute<? super X, E> getCollection(final String name, final Class<E> elementType) {

        return (CollectionAttribute)find(name, CollectionAttribute.class, elementType, false);
    }

    public <E> CollectionAttribute<X, E> getDeclaredCollection(final String name, final Class<E> elementType) {

        return (CollectionAttribute)find(name, CollectionAttribute.class, elementType, true);
    }

    public SetAttribute<? super X, ?> getSet(final String name) {

        return (SetAttribute)find(name, SetAttribute.class, null, false);
    }

    public SetAttribute<X, ?> getDeclaredSet(final String name) {

        return (SetAttribute)find(name, SetAttribute.class, null, true);
    }

    public <E> SetAttribute<? super X, E> getSet(final String name, final Class<E> elementType) {

        return (SetAttribute)find(name, SetAttribute.class, elementType, false);
    }

    public <E> SetAttribute<X, E> getDeclaredSet(final String name, final Class<E> elementType) {

        return (SetAttribute)find(name, SetAttribute.class, elementType, true);
    }

    public ListAttribute<? super X, ?> getList(final String name) {

        return (ListAttribute)find(name, ListAttribute.class, null, false);
    }

    public ListAttribute<X, ?> getDeclaredList(final String name) {

        return (ListAttribute)find(name, ListAttribute.class, null, true);
    }

    public <E> ListAttribute<? super X, E> getList(final String name, final Class<E> elementType) {

        return (ListAttribute)find(name, ListAttribute.class, elementType, false);
    }

    public <E> ListAttribute<X, E> getDeclaredList(final String name, final Class<E> elementType) {

        return (ListAttribute)find(name, ListAttribute.class, elementType, true);
    }

    public MapAttribute<? super X, ?, ?> getMap(final String name) {

        return (MapAttribute)find(name, MapAttribute.class, null, false);
    }

    public MapAttribute<X, ?, ?> getDeclaredMap(final String name) {

        return (MapAttribute)find(name, MapAttribute.class, null, true);
    }

    public <K, V> MapAttribute<? super X, K, V> getMap(final String name, final Class<K> keyType, final Class<V> valueType) {

        // find compares the value class with the attribute's bindable class, and checkKey then
        // compares the key class, so either mismatch throws.
        return checkKey((MapAttribute)find(name, MapAttribute.class, valueType, false), keyType);
    }

    public <K, V> MapAttribute<X, K, V> getDeclaredMap(final String name, final Class<K> keyType, final Class<V> valueType) {

        return checkKey((MapAttribute)find(name, MapAttribute.class, valueType, true), keyType);
    }

    private MapAttribute checkKey(final MapAttribute attribute, final Class keyType) {

        // A null keyType always passes, since isOfType accepts null.
        if (!isOfType(attribute.getKeyJavaType(), keyType)) {

            throw notFound(attribute.getName(), MapAttribute.class, keyType);
        }

        return attribute;
    }

    AttributeImpl findAttribute(final String name, final boolean declaredOnly) {

        // A declared attribute hides an inherited one of the same name. Only on a miss is the
        // supertype asked, and it searches its own supertypes too. The result is null when nothing
        // matches.
        final AttributeImpl attribute = m_declared.get(name);

        if (attribute == null && !declaredOnly && m_superType != null) {

            return m_superType.findAttribute(name, false);
        }

        return attribute;
    }

    /**
     * The attribute of that name and kind; for a type, the attribute's Java type (the element type
     * of a collection) must match it. Otherwise IllegalArgumentException, as the interface says.
     */
    private Attribute find(final String name, final Class kind, final Class type, final boolean declaredOnly) {

        final AttributeImpl attribute = findAttribute(name, declaredOnly);

        // Example: getSet("tags", String.class) fails here if tags is a list attribute, and also
        // if it is a set of Integer.
        if (attribute == null || !kind.isInstance(attribute)
                || (type != null && !isOfType(attribute.getBindableClass(), type))) {

            throw notFound(name, kind, type);
        }

        return attribute;
    }

    private IllegalArgumentException notFound(final String name, final Class kind, final Class type) {

        // Example message: SetAttribute 'tags' of java.lang.String is not found in shop.Order.
        return new IllegalArgumentException(kind.getSimpleName() + " '" + name + "'"
            + (type == null ? "" : " of " + type.getName()) + " is not found in " + getJavaType().getName());
    }

    /**
     * True if a value of the actual class can be given as the requested class (long as Long too).
     */
    static boolean isOfType(final Class actual, final Class requested) {

        // Example: actual long and requested Long both wrap to Long and match. Actual Integer with
        // requested Number matches, but actual Number with requested Integer does not.
        return requested == null || wrap(requested).isAssignableFrom(wrap(actual));
    }

    private static Class wrap(final Class c) {

        // A one-element array of a primitive class holds that primitive's default value, which
        // Array.get boxes, so the box's class is the wrapper. For int.class this reads Integer 0
        // and gives Integer.class. Reference classes are returned unchanged.
        return c.isPrimitive() ? Array.get(Array.newInstance(c, 1), 0).getClass() : c;
    }
}
