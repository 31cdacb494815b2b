/*
 * Wraps one annotated class for a manager and converts its objects to and from records that map
 * field names to values, using the persistent fields TypeMetaData finds. toRecord walks every
 * member and stores references as whatever the manager's refOf returns, copying mutable values.
 * fromRecord walks the same members the other way, resolving EntityRef values through loadRef and
 * rebuilding collections of the field's declared kind. writeState and readState carry such a
 * record through ObjectWriter and ReadContext. TypeManager creates each instance and hands out its
 * id.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.OType;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.MappedSuperclass;

/**
 * An entity, embeddable or mapped superclass type. Turns its objects into stored records (field
 * name to value, entity references as {@link EntityRef}) and back.
 */
public final class UserType implements OType {

    private final Class type;
    private final int id;
    private final TypeManager typeManager;
    private final TypeMetaData metaData;
    private final EventDispatcher eventListener;

    UserType(Class type, int id, TypeManager typeManager) {
        this.type = type;
        this.id = id;
        this.typeManager = typeManager;
        metaData = new TypeMetaData(type);
        eventListener = EventDispatcher.of(type);
    }

    public String getName() {
        return type.getName();
    }

    /** The name queries use: @Entity(name), or the simple class name. */
    public String getEntityName() {
        Entity e = (Entity)type.getAnnotation(Entity.class);
        // An empty @Entity name counts as absent, so a class Order with a bare @Entity is queried
        // as "Order".
        return (e != null && e.name().length() > 0) ? e.name() : type.getSimpleName();
    }

    public int getId() {
        return id;
    }

    public OType getSuperType() {
        // A class with no superclass maps to the SysType of Object; otherwise the superclass is
        // registered on first call, as a UserType when it is annotated.
        return typeManager.getTypeOf(type.getSuperclass() == null ? Object.class : type.getSuperclass());
    }

    public TypeMetaData getMetaData() {
        return metaData;
    }

    public TypeMetaData getMembers() {
        return metaData;
    }

    public boolean isObject() {
        return false;
    }

    public Class getSysType() {
        return type;
    }

    public boolean isEmbeddable() {
        return type.isAnnotationPresent(Embeddable.class);
    }

    public boolean isEntity() {
        // A mapped superclass counts as an entity here; TypeManager.getEntityType rejects it by a
        // separate check.
        return type.isAnnotationPresent(Entity.class) || type.isAnnotationPresent(MappedSuperclass.class);
    }

    public boolean isEventSuppressed() {
        return false;
    }

    public EventDispatcher getEventListener() {
        return eventListener;
    }

    /** The object id the JPA API shows for a key: the key value itself. */
    public Object toObjectId(Value key, AbstractEntityManager em) {
        return key.getValue();
    }

    public Object newInstance() {
        try {
            Constructor c = type.getDeclaredConstructor();
            // Lets a private or protected no-arg constructor be used; any reflection failure is
            // reported as NOT_ENTITY.
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw ErrorMessages.NOT_ENTITY.create(e, type.getName() + " (no usable no-arg constructor)");
        }
    }

    /** Writes the object's stored form for a later {@link #readState}. */
    public void writeState(Object obj, ObjectWriter writer) {
        writer.write(toRecord(obj, writer.getManager()));
    }

    /** Sets the object's fields, all but its primary key, from the state the context holds. */
    public void readState(Object obj, ReadContext context) {
        // Passing false keeps the object's current primary key untouched.
        fromRecord(obj, context.readRecord(), context.getManager(), false);
    }

    /** The stored form of the object's persistent fields. */
    public HashMap<String, Object> toRecord(Object obj, AbstractEntityManager manager) {
        HashMap<String, Object> record = new HashMap<String, Object>();
        for (MemberMeta m : metaData.getAllMembers()) {
            Object v = m.getValue(obj);
            // A null field is stored as an explicit null entry, so fromRecord sets the field to
            // null instead of skipping it.
            if (v == null) {
                record.put(m.getName(), null);
            } else if (m.isReference()) {
                record.put(m.getName(), manager.refOf(v, m, obj));
            } else if (m.isEntityCollection()) {
                ArrayList<Object> refs = new ArrayList<Object>();
                // Element order is kept, and null elements stay null rather than becoming
                // references.
                for (Object e : (Collection)v) refs.add(e == null ? null : manager.refOf(e, m, obj));
                record.put(m.getName(), refs);
            } else {
                record.put(m.getName(), copyValue(v));
            }
        }
        return record;
    }

    /** Sets the fields from a stored record; the primary key only when withKey is set. */
    public void fromRecord(Object obj, Map<String, Object> record, AbstractEntityManager manager, boolean withKey) {
        for (MemberMeta m : metaData.getAllMembers()) {
            // A field missing from the record, such as one added to the class after the record was
            // stored, keeps its current value.
            if ((m.isId() && !withKey) || !record.containsKey(m.getName())) continue;
            Object v = record.get(m.getName());
            if (v instanceof EntityRef) {
                v = manager.loadRef((EntityRef)v);
            } else if (v instanceof Collection) {
                // The field's declared type picks the collection: a SortedSet gets a TreeSet, a
                // Set a HashSet (or a LinkedHashSet when declared as LinkedHashSet, since a
                // HashSet can't be assigned to it), anything else an ArrayList.
                Collection c = newCollection(m.getJavaType());
                for (Object e : (Collection)v) c.add(e instanceof EntityRef ? manager.loadRef((EntityRef)e) : e);
                v = c;
            } else if (v instanceof Map) {
                // Map values are copied as they are, without resolving references; a field
                // declared as SortedMap gets a TreeMap, any other a HashMap.
                Map map = SortedMap.class.isAssignableFrom(m.getJavaType()) ? new TreeMap() : new HashMap();
                map.putAll((Map)v);
                v = map;
            } else {
                v = copyValue(v);
            }
            m.setValue(obj, v);
        }
    }

    private static Collection newCollection(Class type) {
        if (SortedSet.class.isAssignableFrom(type)) return new TreeSet();
        if (Set.class.isAssignableFrom(type)) return type.isAssignableFrom(HashSet.class) ? new HashSet() : new LinkedHashSet();
        return new ArrayList();
    }

    /** Mutable values are copied, so the record and the object never share them. */
    private static Object copyValue(Object v) {
        if (v instanceof Date) return ((Date)v).clone();
        if (v instanceof byte[]) return ((byte[])v).clone();
        // Copies are shallow: the elements of a copied collection or map are still shared.
        if (v instanceof Collection) return new ArrayList((Collection)v);
        if (v instanceof Map) return new LinkedHashMap((Map)v);
        return v;
    }

    @Override
    public String toString() {
        return type.getName();
    }
}
