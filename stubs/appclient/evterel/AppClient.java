// Stand-in for the application client container, which is not served here: it starts the
// embedded EJB container with the 002_businessLogic module, fills evterel.Main's static @EJB field
// from it and runs Main. Built by 002_businessLogic/pom.xml.
package evterel;

import businessLogic.Book_mgtRemote;

import javax.ejb.embeddable.EJBContainer;

public class AppClient {

    public static void main(String[] args) throws Exception {
        EJBContainer container = EJBContainer.createEJBContainer();
        try {
            Main.bookMgtEJB = (Book_mgtRemote) container.getContext()
                    .lookup("java:global/businessLogic/Book_mgt!businessLogic.Book_mgtRemote");
            Main.main(args);
        } finally {
            container.close();
        }
    }
}
