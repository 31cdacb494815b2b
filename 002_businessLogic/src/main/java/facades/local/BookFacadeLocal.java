/*
 * Local persistence operations on Book entities, used by the session bean.
 */
package facades.local;

import entities.Book;

import javax.ejb.Local;

@Local
public interface BookFacadeLocal {

    void create(Book book);

    void edit(Book book);

    void remove(Book book);

    Book find(Long id);

    int count();
}
