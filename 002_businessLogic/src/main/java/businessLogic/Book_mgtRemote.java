/*
 * Remote contract through which clients create books and attach chapters.
 */
package businessLogic;

import entities.Book;

import javax.ejb.Remote;

@Remote
public interface Book_mgtRemote {

    public Book createBook();

    public Book addChapterToBook();

}
