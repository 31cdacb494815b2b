/*
 * Starts the embedded EJB container, looks the bean up through its remote interface, and checks
 * the titles it gives books and chapters. start() deletes the chosen file under target/ and sets
 * the database URL property before the container is created, so each test begins on an empty
 * database. stop() closes the container after each test.
 */
package businessLogic;

import static org.junit.Assert.assertEquals;

import entities.Book;
import entities.Chapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.embeddable.EJBContainer;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the bean in the embedded container, each test on a new database file under target/.
 */
public class Book_mgtTest {

    private EJBContainer container;

    private Book_mgtRemote start(String db) throws Exception {
        File file = new File("target", db);
        file.delete();
        // Set before createEJBContainer so that it is in place when the container starts.
        System.setProperty("books.javax.persistence.jdbc.url", file.getPath());
        container = EJBContainer.createEJBContainer();
        // The portable global JNDI name: module, then bean name, then the interface after "!".
        return (Book_mgtRemote) container.getContext()
                .lookup("java:global/businessLogic/Book_mgt!businessLogic.Book_mgtRemote");
    }

    @After
    public void stop() {
        // Null when a test failed before start() assigned it.
        if (container != null) container.close();
    }

    @Test
    public void createBookTitlesBooksByCount() throws Exception {
        Book_mgtRemote bean = start("create-test.odb");
        assertEquals("Book 0", bean.createBook().getBookTitle());
        assertEquals("Book 1", bean.createBook().getBookTitle());
    }

    @Test
    public void addChapterToBookStoresAndCountsChapters() throws Exception {
        Book_mgtRemote bean = start("chapter-test.odb");
        Book book = bean.addChapterToBook();
        assertEquals("Book 0", book.getBookTitle());
        // The first call on an empty file makes Book 0 with one chapter.
        assertEquals(List.of("Chapter 0"), titles(book));
        // book 1 is found again with its stored chapter, and the new chapter is numbered by count
        assertEquals(List.of("Chapter 0", "Chapter 1"), titles(bean.addChapterToBook()));
    }

    private static List<String> titles(Book book) {
        List<String> titles = new ArrayList<>();
        for (Chapter ch : book.getChapters()) titles.add(ch.getChapterTitle());
        return titles;
    }
}
