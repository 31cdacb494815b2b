/*
 * A stateless bean that fixes the facade's entity class to Chapter and hands it the EntityManager
 * the container injects into em.
 */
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
public class ChapterFacade extends AbstractFacade<Chapter> implements ChapterFacadeLocal {

    @PersistenceContext
    EntityManager em;

    public ChapterFacade() {
        super(Chapter.class);
    }

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }
}
