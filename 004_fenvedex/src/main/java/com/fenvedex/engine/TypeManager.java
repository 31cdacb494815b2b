package com.fenvedex.engine;

import com.fenvedex.spi.OType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.MappedSuperclass;
import javax.persistence.NamedQueries;

/**
 * The types a factory knows: from persist, from a query's result class, and from what the
 * database file already holds. Entity classes need no listing.
 */
public final class TypeManager {

    private final Storage storage;
    private final ClassLoader loader;
    private final Map<Class, OType> types = new HashMap<Class, OType>();
    private final List<UserType> entityTypes = new ArrayList<UserType>();
    private final ErrorManager errorHandler = new ErrorManager();
    private int updateCount;

    public TypeManager(Storage storage, ClassLoader loader) {
        this.storage = storage;
        this.loader = loader;
    }

    static boolean isEntityClass(Class c) {
        return c != null && (c.isAnnotationPresent(Entity.class) || c.isAnnotationPresent(Embeddable.class)
            || c.isAnnotationPresent(MappedSuperclass.class));
    }

    public synchronized OType getTypeOf(Class c) {
        OType t = types.get(c);
        if (t == null) {
            if (isEntityClass(c)) {
                UserType entityType = new UserType(c, entityTypes.size() + 1, this);
                entityTypes.add(entityType);
                updateCount++;
                t = entityType;
            } else {
                t = new SysType(c);
            }
            types.put(c, t);
        }
        return t;
    }

    /** The entity type of a class, which must be an entity class. */
    public UserType getEntityType(Class c) {
        OType t = getTypeOf(c);
        if (!(t instanceof UserType) || !t.isEntity() || ((UserType)t).getMetaData().isMappedSuperclass()) {
            throw ErrorMessages.NOT_ENTITY.create(c.getName());
        }
        return (UserType)t;
    }

    /** The entity type with a type id that this manager handed out. */
    public synchronized UserType getEntityType(int id) {
        return entityTypes.get(id - 1);
    }

    /**
     * The entity type with a JPQL entity name or class name, or null. Types the database file
     * holds are loaded when the name is not known yet.
     */
    public UserType findEntityType(String name) {
        UserType t = lookup(name);
        if (t == null) {
            initialize(null);
            t = lookup(name);
        }
        if (t == null && name.indexOf('.') > 0) {
            Class c = loadClass(name);
            if (c != null && isEntityClass(c)) t = getEntityType(c);
        }
        if (t == null && name.indexOf('.') < 0) {
            // an entity that nothing stored or named yet: a class of that name beside the known ones
            for (UserType known : getEntityTypes(0)) {
                Class c = loadClass(known.getSysType().getName().replaceFirst("[^.]*$", name));
                if (c != null && c.isAnnotationPresent(Entity.class)) return getEntityType(c);
            }
        }
        return t;
    }

    private synchronized UserType lookup(String name) {
        for (UserType t : entityTypes) {
            if (t.getEntityName().equals(name) || t.getName().equals(name)) return t;
        }
        return null;
    }

    /** The entity types whose classes extend the given type, itself included. */
    public synchronized List<UserType> getSubTypes(UserType type) {
        List<UserType> list = new ArrayList<UserType>();
        for (UserType t : entityTypes) {
            if (type.getSysType().isAssignableFrom(t.getSysType())) list.add(t);
        }
        return list;
    }

    public Class loadClass(String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** Makes the types that the database file holds known; classes not found are skipped. */
    public void initialize(Object unused) {
        for (String name : storage.getTypeNames()) {
            Class c = loadClass(name);
            if (c != null && isEntityClass(c)) getTypeOf(c);
        }
    }

    public synchronized List<UserType> getEntityTypes(int mask) {
        return new ArrayList<UserType>(entityTypes);
    }

    /** Changes whenever a new type becomes known. */
    public synchronized int getErrorCount() {
        return updateCount;
    }

    public ErrorManager getErrorHandler() {
        return errorHandler;
    }

    public Storage getStorage() {
        return storage;
    }

    /** A named query declared on a known entity class. */
    public QUD getQuery(String name, Object unused) {
        initialize(null);
        for (UserType t : getEntityTypes(7)) {
            Class c = t.getSysType();
            List<javax.persistence.NamedQuery> list = new ArrayList<javax.persistence.NamedQuery>();
            if (c.isAnnotationPresent(javax.persistence.NamedQuery.class)) list.add((javax.persistence.NamedQuery)c.getAnnotation(javax.persistence.NamedQuery.class));
            if (c.isAnnotationPresent(NamedQueries.class)) list.addAll(java.util.Arrays.asList(((NamedQueries)c.getAnnotation(NamedQueries.class)).value()));
            for (javax.persistence.NamedQuery q : list) {
                if (q.name().equals(name)) {
                    QUD namedQuery = new QUD(q.query());
                    for (javax.persistence.QueryHint h : q.hints()) namedQuery.getProperties().put(h.name(), h.value());
                    return namedQuery;
                }
            }
        }
        throw ErrorMessages.INVALID_ARGUMENT.create("named query " + name + " is not found");
    }
}
