/*
 * Reads the JPA annotations of one field once, at construction, and then serves as the engine's
 * accessor for that field. It answers whether the field is an id, generated or version field, what
 * kind of relationship its declared type makes, and which operations cascade along it. It also
 * gets and sets the field reflectively. The reference and entity-collection tests defer to
 * TypeManager's entity class check, and reflective access failures surface as InternalException.
 */
package com.fenvedex.engine;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Version;

/**
 * A persistent field of an entity class, accessed directly.
 */
public final class MemberMeta {

    private final Field field;
    private final boolean id;
    private final boolean generated;
    private final boolean version;
    private final List<CascadeType> cascade;

    MemberMeta(Field field) {
        this.field = field;
        // Made accessible here so that getValue and setValue can read and write private fields
        // without further checks.
        field.setAccessible(true);
        id = field.isAnnotationPresent(Id.class);
        generated = field.isAnnotationPresent(GeneratedValue.class);
        version = field.isAnnotationPresent(Version.class);
        // Starts empty so a plain field cascades nothing; when several relationship annotations
        // are present, the last one checked, ManyToMany, wins.
        CascadeType[] c = new CascadeType[0];
        if (field.isAnnotationPresent(OneToOne.class)) c = field.getAnnotation(OneToOne.class).cascade();
        if (field.isAnnotationPresent(ManyToOne.class)) c = field.getAnnotation(ManyToOne.class).cascade();
        if (field.isAnnotationPresent(OneToMany.class)) c = field.getAnnotation(OneToMany.class).cascade();
        if (field.isAnnotationPresent(ManyToMany.class)) c = field.getAnnotation(ManyToMany.class).cascade();
        cascade = Arrays.asList(c);
    }

    public String getName() {
        return field.getName();
    }

    public Field getField() {
        return field;
    }

    public Class getJavaType() {
        return field.getType();
    }

    public boolean isId() {
        return id;
    }

    public boolean isGenerated() {
        return generated;
    }

    public boolean isVersion() {
        return version;
    }

    /** A single-valued reference to an entity object. */
    public boolean isReference() {
        // Decided by the field's declared class only, so a field typed with an entity class counts
        // as a reference whatever annotation it carries.
        return TypeManager.isEntityClass(field.getType());
    }

    public boolean isCollection() {
        return Collection.class.isAssignableFrom(field.getType()) || Map.class.isAssignableFrom(field.getType());
    }

    /** The element class of a collection (the value class of a map), or null. */
    public Class getElementType() {
        Type t = field.getGenericType();
        if (!isCollection() || !(t instanceof ParameterizedType)) return null;
        Type[] args = ((ParameterizedType)t).getActualTypeArguments();
        // The last type argument is taken, so List<Item> and Map<String, Item> both give Item; a
        // wildcard or type variable gives null.
        Type e = args[args.length - 1];
        return e instanceof Class ? (Class)e : null;
    }

    /** A collection whose elements are entity objects. */
    public boolean isEntityCollection() {
        // Maps are excluded here even though isCollection accepts them.
        return Collection.class.isAssignableFrom(field.getType()) && TypeManager.isEntityClass(getElementType());
    }

    /**
     * Whether an operation cascades along this member (persist 1, merge 2, remove 3, refresh 4,
     * detach 5).
     */
    public boolean cascades(int operation) {
        // CascadeType.ALL answers every operation number, including ones the switch does not list.
        if (cascade.contains(CascadeType.ALL)) return true;
        switch (operation) {
            case 1: return cascade.contains(CascadeType.PERSIST);
            case 2: return cascade.contains(CascadeType.MERGE);
            case 3: return cascade.contains(CascadeType.REMOVE);
            case 4: return cascade.contains(CascadeType.REFRESH);
            default: return false;
        }
    }

    public Object getValue(Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new InternalException(e.getMessage(), e);
        }
    }

    public void setValue(Object entity, Object value) {
        try {
            // A null for a primitive field is ignored and the field keeps its current value,
            // because Field.set cannot unbox null.
            if (value == null && field.getType().isPrimitive()) return;
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new InternalException(e.getMessage(), e);
        }
    }
}
