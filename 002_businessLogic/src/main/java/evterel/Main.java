/*
 * Console client that reads one line, calls the remote bean once for "1" or "2", and otherwise
 * exits, handling a single choice per run.
 */
package evterel;

import businessLogic.Book_mgtRemote;

import java.util.Scanner;

import javax.ejb.EJB;

public class Main {

    @EJB
    static Book_mgtRemote bookMgtEJB;

    public static void main(String[] args) {
        Scanner input = new Scanner(System.in);
        System.out.print("Enter '1' to create Book record, '2' to add chapter to book, any other character to exit: ");
        String entry = input.nextLine();
        if (entry.equals("1")) {
            bookMgtEJB.createBook();
            System.out.println("Book record created... Thank you");
        } else if (entry.equals("2")) {
            bookMgtEJB.addChapterToBook();
            System.out.println("Chapter record created... Thank you");
        } else {
            System.out.println("Exiting... Thank you");
            System.exit(0);
        }
    }
}
