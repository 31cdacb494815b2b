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
public class BookFacade implements BookFacadeLocal {

    @PersistenceContext
    EntityManager em;

    @Override
    public void create(Book book) {
        em.persist(book);
    }

    @Override
    public void edit(Book book) {
        em.merge(book);
    }

    @Override
    public void remove(Book book) {
        em.remove(em.merge(book));
    }

    @Override
    public Book find(Long id) {
        return em.find(Book.class, id);
    }

    @Override
    public int count() {
        return em.createQuery("SELECT b.id FROM Book b").getResultList().size();
    }
}
