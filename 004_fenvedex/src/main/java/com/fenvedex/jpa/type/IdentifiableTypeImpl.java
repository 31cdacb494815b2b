/*
 * Answers id and version queries for entity types by scanning singular attributes. keys gathers
 * the id or version attributes, with inherited ones first by recursing into identifiable
 * supertypes unless only declared ones are wanted. Every other method counts or searches that set.
 */
package com.fenvedex.jpa.type;

import com.fenvedex.engine.UserType;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.metamodel.IdentifiableType;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

/**
 * An entity or mapped superclass type: a managed type with id and version attributes.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class IdentifiableTypeImpl<X> extends ManagedTypeImpl<X> implements IdentifiableType<X> {

    IdentifiableTypeImpl(final UserType type, final ManagedTypeImpl superType) {

        super(type, superType);
    }

    public <Y> SingularAttribute<? super X, Y> getId(final Class<Y> type) {

        return key(false, false, type);
    }

    public <Y> SingularAttribute<X, Y> getDeclaredId(final Class<Y> type) {

        return key(false, true, type);
    }

    public <Y> SingularAttribute<? super X, Y> getVersion(final Class<Y> type) {

        return key(true, false, type);
    }

    public <Y> SingularAttribute<X, Y> getDeclaredVersion(final Class<Y> type) {

        return key(true, true, type);
    }

    public IdentifiableType<? super X> getSupertype() {

        // A supertype that is not identifiable, such as an embeddable, gives null, as does having
        // no supertype at all.
        return (m_superType instanceof IdentifiableType) ? (IdentifiableType)m_superType : null;
    }

    public boolean hasSingleIdAttribute() {

        // Counts ids across the whole hierarchy, so one id in a superclass plus one declared here
        // give two and false.
        return keys(false, false).size() == 1;
    }

    public boolean hasVersionAttribute() {

        return !keys(true, false).isEmpty();
    }

    public Set<SingularAttribute<? super X, ?>> getIdClassAttributes() {

        // Only a type with several id fields has an id class.
        if (hasSingleIdAttribute()) {

            throw new IllegalArgumentException(getJavaType().getName() + " has a single id attribute");
        }

        // With no id at all this returns an empty set rather than throwing.
        return (Set)keys(false, false);
    }

    public Type<?> getIdType() {

        final Set<SingularAttribute> ids = keys(false, false);

        // Null both when there is no id and when there are several.
        return (ids.size() == 1) ? ids.iterator().next().getType() : null;
    }

    /**
     * The id (or version) attribute whose class matches type; IllegalArgumentException if none.
     */
    private SingularAttribute key(final boolean version, final boolean declaredOnly, final Class type) {

        for (SingularAttribute attribute : keys(version, declaredOnly)) {

            // The first matching attribute in key order wins. With a primitive long id,
            // getId(Long.class) still matches through isOfType.
            if (isOfType(attribute.getJavaType(), type)) {

                return attribute;
            }
        }

        throw new IllegalArgumentException("No " + (version ? "version" : "id") + " attribute of "
            + type.getName() + " in " + getJavaType().getName());
    }

    private Set<SingularAttribute> keys(final boolean version, final boolean declaredOnly) {

        final Set set = new LinkedHashSet();

        // A supertype that is not an IdentifiableTypeImpl contributes nothing. The recursion
        // passes declaredOnly as false, so every level above is included.
        if (!declaredOnly && m_superType instanceof IdentifiableTypeImpl) {

            set.addAll(((IdentifiableTypeImpl)m_superType).keys(version, false));
        }

        for (AttributeImpl attribute : m_declared.values()) {

            if (attribute instanceof SingularAttributeImpl) {

                final SingularAttributeImpl singular = (SingularAttributeImpl)attribute;

                if (version ? singular.isVersion() : singular.isId()) {

                    set.add(singular);
                }
            }
        }

        return set;
    }
}
