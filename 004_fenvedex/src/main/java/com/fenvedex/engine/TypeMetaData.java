package com.fenvedex.engine;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

/**
 * The persistent fields of an entity class: its own, and with those of its persistent
 * superclasses, the full list that is stored.
 */
public final class TypeMetaData {

    private final Class type;
    private final List<MemberMeta> declared = new ArrayList<MemberMeta>();
    private final List<MemberMeta> all = new ArrayList<MemberMeta>();
    private MemberMeta idMember;

    TypeMetaData(Class type) {
        this.type = type;
        for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c != type && !TypeManager.isEntityClass(c)) continue;
            List<MemberMeta> own = new ArrayList<MemberMeta>();
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || f.isAnnotationPresent(Transient.class)) continue;
                MemberMeta m = new MemberMeta(f);
                own.add(m);
                if (m.isId() && idMember == null) idMember = m;
            }
            if (c == type) declared.addAll(own);
            all.addAll(0, own);
        }
    }

    /** The persistent fields declared in this class itself. */
    public List<MemberMeta> getMemberList() {
        return Collections.unmodifiableList(declared);
    }

    /** All persistent fields, inherited ones first. */
    public List<MemberMeta> getAllMembers() {
        return Collections.unmodifiableList(all);
    }

    public MemberMeta findMember(String name) {
        for (MemberMeta m : all) {
            if (m.getName().equals(name)) return m;
        }
        return null;
    }

    /** Like findMember, but ignores case when no field has the exact name. */
    public MemberMeta findMemberIgnoreCase(String name) {
        MemberMeta m = findMember(name);
        if (m != null) return m;
        for (MemberMeta mm : all) {
            if (mm.getName().equalsIgnoreCase(name)) return mm;
        }
        return null;
    }

    public MemberMeta getIdMember() {
        return idMember;
    }

    public boolean isMappedSuperclass() {
        return type.isAnnotationPresent(MappedSuperclass.class);
    }

    /** Whether the object has a primary key: a non-null id, and not 0 for a generated one. */
    public boolean hasPrimaryKey(Object obj) {
        if (idMember == null) return false;
        Object id = idMember.getValue(obj);
        if (id == null) return false;
        return !(idMember.isGenerated() && id instanceof Number && ((Number)id).longValue() == 0);
    }

    public Value getPrimaryKey(Object obj) {
        return new Value(idMember.getValue(obj));
    }

    /** An object with a primary key already has a persistent identity. */
    public boolean isPersistentInstance(Object obj) {
        return hasPrimaryKey(obj);
    }
}
