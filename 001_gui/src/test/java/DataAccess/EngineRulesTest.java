/*
 * Pins down behaviours of the persistence engine on a file of its own: ids starting at 1, data
 * surviving a new factory, single-result errors, null and unused parameters, unqualified field
 * names with DISTINCT and ORDER BY, changes written at commit, and rollback. Each test starts from
 * a deleted rules.odb, so ids and counts begin afresh. reopen closes both the manager and the
 * factory and opens new ones, so a value found afterwards was read back from the file, not from
 * memory.
 */
package DataAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Persistence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of the engine that DataAccess.Main rests on, on a database file of its own. */
public class EngineRulesTest {

	private EntityManagerFactory emf;
	private EntityManager em;

	@Before
	public void open() {
		// The delete must come before the factory opens the file.
		new File("rules.odb").delete();
		emf = Persistence.createEntityManagerFactory("rules.odb");
		em = emf.createEntityManager();
	}

	@After
	public void close() {
		em.close();
		emf.close();
	}

	/**
	 * One transaction for all given entities, committed before returning, so they are stored when
	 * later queries run.
	 */
	private void store(Object... entities) {
		em.getTransaction().begin();
		for (Object e : entities) em.persist(e);
		em.getTransaction().commit();
	}

	private EntityManager reopen() {
		em.close();
		emf.close();
		emf = Persistence.createEntityManagerFactory("rules.odb");
		// Assigns the new manager to the field as well, so close() in @After closes the reopened
		// one.
		return em = emf.createEntityManager();
	}

	@Test
	public void committedDataSurvivesANewFactoryAndIdsStartAtOne() {
		Schools s = new Schools("Riverside");
		store(s);
		// Expects the first stored id to be 1, which only the empty file left by open() makes
		// checkable.
		assertEquals(1L, (long)s.getId());
		Schools found = reopen().find(Schools.class, 1L);
		assertEquals("Riverside", found.getSchool());
		// A missing id yields null, not an exception.
		assertNull(em.find(Schools.class, 2L));
	}

	@Test
	public void singleResultNeedsExactlyOneRow() {
		store(new Teams("Riverside", "Kestrels"), new Teams("Riverside", "Buzzards"));
		String q = "SELECT t FROM Teams t WHERE t.School=:School";
		try {
			// "Hillcrest" has no team, so zero rows must throw NoResultException.
			em.createQuery(q).setParameter("School", "Hillcrest").getSingleResult();
			fail();
		} catch (NoResultException expected) {
		}
		try {
			em.createQuery(q).setParameter("School", "Riverside").getSingleResult();
			fail();
		} catch (NonUniqueResultException expected) {
		}
		// a parameter bound to null matches nothing; one the query does not use is ignored
		assertEquals(0, em.createQuery(q).setParameter("School", null).getResultList().size());
		assertEquals(2, em.createQuery(q).setParameter("School", "Riverside").setParameter("Team", "x").getResultList().size());
	}

	@Test
	public void unqualifiedFieldsDistinctAndOrderBy() {
		store(new Teams("Riverside", "Kestrels"), new Teams("Hillcrest", "Swifts"),
			new Teams("Riverside", "Buzzards"), new Teams("Hillcrest", "Albatross"));
		// School is written without an alias; DISTINCT keeps one each of Riverside and Hillcrest,
		// and ORDER BY sorts the two names.
		List<?> schools = em.createQuery("SELECT DISTINCT School FROM Teams ORDER BY School").getResultList();
		assertEquals(Arrays.asList("Hillcrest", "Riverside"), schools);
		List<?> teams = em.createQuery("SELECT Team FROM Teams t WHERE School=:School ORDER BY t.Team")
			.setParameter("School", "Riverside").getResultList();
		assertEquals(Arrays.asList("Buzzards", "Kestrels"), teams);
		// Sorting by school, then team, gives Albatross, Swifts, Buzzards, Kestrels, so indexes 0
		// and 3 check both keys.
		List<Teams> all = em.createQuery("SELECT t FROM Teams t ORDER BY t.School, t.Team", Teams.class).getResultList();
		assertEquals("Albatross", all.get(0).getTeam());
		assertEquals("Kestrels", all.get(3).getTeam());
	}

	@Test
	public void setterChangesOfManagedEntitiesAreWrittenAtCommit() {
		store(new Details("Riverside", "Kestrels", 1, 2, 3, 4));
		// find returns the managed instance, so the setter below needs no persist or merge to be
		// stored.
		Details d = em.find(Details.class, 1L);
		em.getTransaction().begin();
		d.setWingTE(1250.5);
		em.getTransaction().commit();
		// The delta 0 requires the stored double to come back exactly.
		assertEquals(1250.5, reopen().find(Details.class, 1L).getWingTE(), 0);
	}

	@Test
	public void rollbackDiscardsTheTransaction() {
		store(new Schools("Riverside"));
		em.getTransaction().begin();
		em.persist(new Schools("Hillcrest"));
		// Removes Riverside, id 1 on the fresh file, in the same transaction that adds Hillcrest.
		em.remove(em.find(Schools.class, 1L));
		em.getTransaction().rollback();
		List<?> names = reopen().createQuery("SELECT School FROM Schools", Schools.class).getResultList();
		// Only the committed Riverside is left: the rollback undid both the persist and the
		// remove.
		assertEquals(Arrays.asList("Riverside"), names);
	}
}
