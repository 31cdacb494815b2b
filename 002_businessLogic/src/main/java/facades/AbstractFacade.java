/*
 * Create, update, delete, find and count for one entity class, through an EntityManager that each
 * subclass supplies. The class passed to the constructor tells find and count which entity to use.
 */
package facades;

import javax.persistence.EntityManager;

/**
 * Stores entities of one class through the container's EntityManager, inside the caller's
 * transaction.
 */
public abstract class AbstractFacade<T> {

    private final Class<T> entityClass;

    protected AbstractFacade(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    protected abstract EntityManager getEntityManager();

    public void create(T entity) {
        getEntityManager().persist(entity);
    }

    public void edit(T entity) {
        getEntityManager().merge(entity);
    }

    public void remove(T entity) {
        // remove accepts only a managed instance, so the entity is first merged and the managed
        // copy that merge returns is removed.
        getEntityManager().remove(getEntityManager().merge(entity));
    }

    public T find(Long id) {
        return getEntityManager().find(entityClass, id);
    }

    public int count() {
        // Counts by loading every id and taking the list size; the query names the entity by its
        // simple class name, and an empty table gives 0.
        return getEntityManager().createQuery("SELECT e.id FROM " + entityClass.getSimpleName() + " e").getResultList().size();
    }
}
