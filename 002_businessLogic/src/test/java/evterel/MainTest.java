/*
 * Runs the client's main with "1" typed on standard input and checks the confirmation it prints.
 * It then starts a second container on the same database file to show that the book was stored
 * there. The file is deleted and the URL property set first, and System.in and System.out are
 * restored in a finally block.
 */
package evterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import businessLogic.Book_mgtRemote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import javax.ejb.embeddable.EJBContainer;

import org.junit.Test;

/**
 * Runs the client the README's way, through the application client stand-in.
 */
public class MainTest {

    @Test
    public void typedOneCreatesABookKeptInTheDatabaseFile() throws Exception {
        File db = new File("target", "client-test.odb");
        db.delete();
        // The property stays set, so the second container below opens the same file.
        System.setProperty("books.javax.persistence.jdbc.url", db.getPath());
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("1\n".getBytes()));
            System.setOut(new PrintStream(printed, true));
            AppClient.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Book record created... Thank you"));

        // the next run finds that book in the file and numbers its own after it
        EJBContainer container = EJBContainer.createEJBContainer();
        try {
            Book_mgtRemote bean = (Book_mgtRemote) container.getContext()
                    .lookup("java:global/businessLogic/Book_mgt!businessLogic.Book_mgtRemote");
            assertEquals("Book 1", bean.createBook().getBookTitle());
        } finally {
            // Closed in finally, so a failed lookup or assertion does not leave the container
            // running.
            container.close();
        }
    }
}
