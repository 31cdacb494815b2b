package facades;

import entities.Chapter;

import facades.local.ChapterFacadeLocal;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Stores chapters through the container's EntityManager, inside the caller's transaction.
 */
@Stateless
public class ChapterFacade implements ChapterFacadeLocal {

    @PersistenceContext
    EntityManager em;

    @Override
    public void create(Chapter chapter) {
        em.persist(chapter);
    }

    @Override
    public void edit(Chapter chapter) {
        em.merge(chapter);
    }

    @Override
    public void remove(Chapter chapter) {
        em.remove(em.merge(chapter));
    }

    @Override
    public Chapter find(Long id) {
        return em.find(Chapter.class, id);
    }

    @Override
    public int count() {
        return em.createQuery("SELECT c.id FROM Chapter c").getResultList().size();
    }
}
