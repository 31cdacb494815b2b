/*
 * Checks the persistence engine's criteria API and metamodel against the Schools, Teams and
 * Details entities, on a database file that is wiped and refilled once for the whole class.
 * openDatabase stores four schools, with "Alpha" twice, plus one team and one details row. No test
 * writes, so all tests share one factory and one EntityManager and can run in any order. Query
 * results are compared as sets of ids, so neither the order of the rows nor entity identity is
 * part of what is checked.
 */
package DataAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Parameter;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's metamodel and criteria API over the program's entities, on a database file.
 */
public class CriteriaMetamodelTest {

    /**
     * Shared by every test; opened in openDatabase and closed in closeDatabase after the last
     * test.
     */
    private static EntityManagerFactory emf;
    private static EntityManager em;

    @BeforeClass
    public static void openDatabase() {
        File file = new File("target/criteria.odb");
        // Deleting first makes each run start from an empty file, so the expected counts, such as
        // two "Alpha" rows, do not grow with earlier runs.
        file.delete();
        emf = Persistence.createEntityManagerFactory(file.getPath());
        em = emf.createEntityManager();
        em.getTransaction().begin();
        // "Alpha" is stored twice so that the equality query must return more than one row.
        for (String school : new String[] {"Bravo", "Alpha", "Charlie", "Alpha"}) {
            em.persist(new Schools(school));
        }
        em.persist(new Teams("Alpha", "Red"));
        em.persist(new Details("Alpha", "Red", 10, 4, 3, 1));
        em.getTransaction().commit();
    }

    @AfterClass
    public static void closeDatabase() {
        em.close();
        emf.close();
    }

    /**
     * Reduces rows to their ids so two result lists can be compared without relying on entity
     * identity or order.
     */
    private static List<Long> ids(List<Schools> rows) {
        List<Long> ids = new ArrayList<Long>();
        for (Schools row : rows) {
            ids.add(row.getId());
        }
        return ids;
    }

    @Test
    public void criteriaQueryReturnsTheRowsOfTheJpql() {
        CriteriaBuilder cb = emf.getCriteriaBuilder();
        CriteriaQuery<Schools> cq = cb.createQuery(Schools.class);
        Root<Schools> sch = cq.from(Schools.class);
        // Ordering by the field it filters on leaves both "Alpha" rows tied; the later set
        // comparison makes their order irrelevant.
        cq.select(sch).where(cb.equal(sch.get("School"), "Alpha")).orderBy(cb.asc(sch.get("School")));
        List<Schools> criteria = em.createQuery(cq).getResultList();

        List<Schools> jpql = em.createQuery("SELECT sch FROM Schools sch WHERE sch.School=:School", Schools.class)
            .setParameter("School", "Alpha").getResultList();

        assertEquals(2, criteria.size());
        // The two id sets match only if the criteria query and the JPQL return the same rows.
        assertEquals(new HashSet<Long>(ids(jpql)), new HashSet<Long>(ids(criteria)));
    }

    private static Set<String> names(Set<? extends Attribute<?, ?>> attributes) {
        Set<String> names = new HashSet<String>();
        for (Attribute<?, ?> attribute : attributes) {
            names.add(attribute.getName());
        }
        return names;
    }

    @Test
    public void metamodelListsTheEntitiesWithAttributesAndId() {
        Metamodel metamodel = emf.getMetamodel();
        Set<Class<?>> classes = new HashSet<Class<?>>();
        for (EntityType<?> entity : metamodel.getEntities()) {
            classes.add(entity.getJavaType());
        }
        // containsAll lets the metamodel hold further entities besides these three.
        assertTrue(classes.containsAll(Arrays.asList(Schools.class, Teams.class, Details.class)));

        assertEquals(new HashSet<String>(Arrays.asList("id", "School")), names(metamodel.entity(Schools.class).getAttributes()));
        assertEquals(new HashSet<String>(Arrays.asList("id", "School", "Team")), names(metamodel.entity(Teams.class).getAttributes()));
        EntityType<Details> details = metamodel.entity(Details.class);
        assertEquals(new HashSet<String>(Arrays.asList("id", "School", "Team", "WingTE", "WingLE", "WingRC", "WingTC")),
            names(details.getAttributes()));
        assertEquals("Details", details.getName());
        // getId(long.class) asks for the id attribute typed as long, and its name must be "id".
        assertEquals("id", details.getId(long.class).getName());
    }

    @Test
    public void parameterFromGetParameterBindsLikeANamedOne() {
        TypedQuery<Schools> query = em.createQuery("SELECT sch FROM Schools sch WHERE sch.School=:School", Schools.class);
        // Looks up the parameter declared by ":School", typed as String, instead of binding by
        // name.
        Parameter<String> school = query.getParameter("School", String.class);
        query.setParameter(school, "Bravo");

        assertTrue(query.isBound(school));
        assertEquals("Bravo", query.getParameterValue(school));
        List<Schools> rows = query.getResultList();
        assertEquals(1, rows.size());
        assertEquals("Bravo", rows.get(0).getSchool());
    }

    /** LIKE is outside the engine's JPQL: the criteria query is written anyway and fails as that JPQL. */
    @Test(expected = IllegalArgumentException.class)
    public void aConstructOutsideTheEngineJpqlFailsWhenCompiled() {
        CriteriaBuilder cb = emf.getCriteriaBuilder();
        CriteriaQuery<Schools> cq = cb.createQuery(Schools.class);
        Root<Schools> sch = cq.from(Schools.class);
        cq.where(cb.like(sch.<String>get("School"), "A%"));
        // The expected exception comes from turning the criteria query into a runnable query, not
        // from building it with cb.like.
        em.createQuery(cq).getResultList();
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownAttributeIsRejected() {
        // Schools has only "id" and "School", so asking the root for "Team" is refused at once,
        // before any query is run.
        emf.getCriteriaBuilder().createQuery(Schools.class).from(Schools.class).get("Team");
    }
}
