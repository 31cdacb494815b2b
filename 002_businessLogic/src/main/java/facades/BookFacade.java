/*
 * A stateless bean that fixes the facade's entity class to Book and hands it the EntityManager the
 * container injects into em.
 */
package facades;

import entities.Book;

import facades.local.BookFacadeLocal;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Stores books through the container's EntityManager, inside the caller's transaction.
 */
@Stateless
public class BookFacade extends AbstractFacade<Book> implements BookFacadeLocal {

    @PersistenceContext
    EntityManager em;

    public BookFacade() {
        super(Book.class);
    }

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }
}
