/*
 * Stateless bean that creates Book and Chapter entities through the local facades, titling each
 * from the current row count, and serves the remote interface.
 */
package businessLogic;

import entities.Book;
import entities.Chapter;

import facades.local.BookFacadeLocal;
import facades.local.ChapterFacadeLocal;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class Book_mgt implements Book_mgtRemote {

    @EJB
    BookFacadeLocal bookFAC;
    @EJB
    ChapterFacadeLocal chapterFAC;

    @Override
    public Book createBook() {
        Book book = new Book();
        // The count is read before create, so with two books stored the new title is "Book 2".
        book.setBookTitle("Book " + getBookCount());
        bookFAC.create(book);
        return book;
    }

    @Override
    public Book addChapterToBook() {
        // Chapters always go to the book with id 1, created on demand
        Book book = bookFAC.find(1l);
        if (book == null) {
            book = createBook();
        }
        Chapter ch = new Chapter();
        // The count is read before this chapter is attached, so with three chapters stored the
        // title is "Chapter 3".
        ch.setChapterTitle("Chapter " + getChapterCount());
        // A book with no chapter list gets a new list holding only this chapter.
        if (book.getChapters() == null) {
            List<Chapter> ch_list = new ArrayList();
            ch_list.add(ch);
            book.setChapters(ch_list);
        } else {
            book.getChapters().add(ch);
        }
        return book;
    }

    private int getBookCount() {
        return bookFAC.count();
    }

    private int getChapterCount() {
        return chapterFAC.count();
    }

}
