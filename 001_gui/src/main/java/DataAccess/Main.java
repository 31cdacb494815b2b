/*
 * Stores and reads school, team and wing-detail rows in the database opened as "GliderCalcs.odb".
 * Every method creates its own EntityManagerFactory and EntityManager and closes both before
 * returning, so calls share nothing but the stored data and can be made in any order. The Add
 * methods look for an existing row with getSingleResult and insert when it throws
 * NoResultException; AddDetails instead hands an existing row to UpdateDetails. The Delete and
 * Update methods first select the row's id, then load it with find and change it inside a
 * transaction.
 */
package DataAccess;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class Main {
	
	// Returns 1 if the team was added, 0 if it already existed.
	public static double AddTeam(String schoolName, String teamName) {

        EntityManagerFactory emf = Persistence.createEntityManagerFactory("GliderCalcs.odb");

        EntityManager em = emf.createEntityManager();

		// Lists every Teams row ordered by school and team and prints each one; this listing does
		// not affect the return value.
		TypedQuery<Teams> teamQuery = em.createQuery("SELECT p5 FROM Teams p5 ORDER BY p5.School, p5.Team", Teams.class);
        		List<Teams> teamResults = teamQuery.setParameter("School", schoolName).setParameter("Team", teamName).getResultList();
        		for (Teams item: teamResults) {
           		 System.out.println(item);
        		}
        // Only NoResultException is caught, so when two rows match, the NonUniqueResultException
        // from getSingleResult reaches the caller instead of a 0 or 1.
        try {
            Query existingQuery = em.createQuery("SELECT sch FROM Teams sch WHERE sch.School=:School AND sch.Team=:Team");
			existingQuery.setParameter("School", schoolName).setParameter("Team", teamName);

            Teams existing = (Teams) existingQuery.getSingleResult(); // If there is no exception, then the team already exists
			em.close();
            emf.close();
            return 0;
        } catch (NoResultException ex) {
            // The insert runs in its own transaction; persist alone would not write the row until
            // commit.
            em.getTransaction().begin();
            Teams newTeam = new Teams(schoolName, teamName);
            em.persist(newTeam);
			em.getTransaction().commit();
			
            em.close();
			emf.close();
			return 1;
        }
	}

	// Returns 1 if the school was added, 0 if it already existed.
	public static double AddSchool(String schoolName) {

        EntityManagerFactory emf = Persistence.createEntityManagerFactory("GliderCalcs.odb");

        EntityManager em = emf.createEntityManager();

		TypedQuery<Schools> query = em.createQuery("SELECT p5 FROM Schools p5 ORDER BY p5.School", Schools.class);
        		List<Schools> results = query.setParameter("School", schoolName).getResultList();
        		for (Schools item: results) {
           		 System.out.println(item);
        		}
        try {
            Query existingQuery = em.createQuery("SELECT sch FROM Schools sch WHERE sch.School=:School");
            existingQuery.setParameter("School", schoolName);

            // Matching is on the name alone, so a second call with the same name returns 0 without
            // writing.
            Schools existing = (Schools) existingQuery.getSingleResult(); // If there is no exception, then the School already exists
			em.close();
            emf.close();
            return 0;
        } catch (NoResultException ex) {
            em.getTransaction().begin();
            Schools newSchool = new Schools(schoolName);
            em.persist(newSchool);
			em.getTransaction().commit();
			
            em.close();
			emf.close();
			return 1;
        }
	}
	
	// Returns 1 if a new entry was added, 0 if an existing entry was updated.
	public static double AddDetails(String schoolName, String teamName, double WingTE, double WingLE,
										double WingRC, double WingTC) {

        EntityManagerFactory emf = Persistence.createEntityManagerFactory("GliderCalcs.odb");

        EntityManager em = emf.createEntityManager();

		TypedQuery<Details> detailsQuery = em.createQuery("SELECT p5 FROM Details p5 WHERE School=:School AND Team=:Team ORDER BY p5.School", Details.class);
        		List<Details> detailsResults = detailsQuery.setParameter("School", schoolName).setParameter("Team", teamName).getResultList();
        		for (Details item: detailsResults) {
           		 System.out.println(item);
        		}
				System.out.print("School is ");
				System.out.println(schoolName);

				System.out.print("Team is ");
				System.out.println(teamName);
        try {
			
            // Uses the same School and Team filter as the listing above: with one match the row is
            // updated, and with none a new one is inserted, so repeated calls for a pair update
            // rather than add rows.
            Query existingQuery = em.createQuery("SELECT dtl FROM Details dtl WHERE School=:School AND Team=:Team");
			existingQuery.setParameter("School", schoolName).setParameter("Team", teamName);

			Details dtl = (Details) existingQuery.getSingleResult(); // If there is no exception, then the entry already exists
			// UpdateDetails opens its own factory and manager, so dtl keeps the values this
			// manager read before the update, and the entry printed below shows the old wing
			// values.
			UpdateDetails(schoolName, teamName, WingTE, WingLE, WingRC, WingTC);
				
			System.out.println("Existing entry updated");
			System.out.println(dtl);
			em.close();
            emf.close();
            return 0;
        } catch (NoResultException ex) {
            em.getTransaction().begin();
            Details newDetails = new Details(schoolName, teamName, WingTE, WingLE, WingRC, WingTC);
			em.persist(newDetails);
			em.getTransaction().commit();
			System.out.println("New entry added");
			em.close();
			emf.close();
			return 1;
        }
	}
	//Call the SchoolList method to create a list that holds all the schools.
	public static List<Schools> SchoolsList() {
		//required for getting schools
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("GliderCalcs.odb");
		EntityManager em = emf.createEntityManager();
		// Reads the School field of every Schools row, with duplicates removed and sorted by name.
		Query query = em.createQuery("SELECT DISTINCT School FROM Schools ORDER BY School", Schools.class);
		
		List<Schools> results = query.getResultList();
		em.close();
        emf.close();
        return results;
	}
	
	//Call the TeamList method to create a list that holds all the teams under a particular school.
	public static List<Teams> TeamsList(String SchoolName) {
		
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("GliderCalcs.odb");
		EntityManager em = emf.createEntityManager();
		// Filters Teams on the school name and sorts by team name; SchoolName is the only
		// parameter.
		Query query = em.createQuery("SELECT Team FROM Teams WHERE School=:School ORDER BY Team", Schools.class);
		List<Teams> results = query.setParameter("School", SchoolName).getResultList();
		em.close();
        emf.close();
        return results;
	}

	//Call the DetailsList function to make a list with the details of a particular team.
	public static List<Details> DetailsList(String SchoolName, String TeamName) {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("GliderCalcs.odb");
		EntityManager em = emf.createEntityManager();
		// Returns every Details row for the pair; getResultList gives an empty list rather than
		// throwing when the pair has none.
		Query query = em.createQuery("SELECT dtl FROM Details dtl WHERE School=:School AND Team=:Team", Details.class);
		List<Details> results = query.setParameter("School", SchoolName).setParameter("Team", TeamName).getResultList();
		TypedQuery<Details> query2 = em.createQuery("SELECT p5 FROM Details p5 ORDER BY p5.School", Details.class);
		query2.getResultList();
		
		em.close();
        emf.close();
		return results;
	}
	public static void DeleteDetails(String School, String Team) {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("GliderCalcs.odb");
		EntityManager em = emf.createEntityManager();
		try {
			// Selects just the id so the entity can be loaded with find inside the transaction; no
			// match, or several matches, make getSingleResult throw and end in the catch below.
			Query query = em.createQuery("SELECT id FROM Details dtl WHERE School=:School AND Team=:Team", Details.class);
			Object id = query.setParameter("School", School).setParameter("Team", Team).getSingleResult();
	
			em.getTransaction().begin();
			Details detail = em.find(Details.class, id);
	 
			em.remove(detail);
			em.getTransaction().commit();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.out.println("Something is broken or no records exist");
		} finally {
        // Runs on success and failure alike, so every call closes what it opened.
        em.close();
        emf.close();
		}
	}
	
	/**
	 * Overwrites the four wing values on the row for the pair. Failures are printed and
	 * rethrown, so callers such as AddDetails do not report a change that was not stored.
	 */
	public static void UpdateDetails(String School, String Team, double PassedWingTrailingEdge, double PassedWingLeadingEdge,
				double PassedWingRootChord, double PassedWingTipChord
		) {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("GliderCalcs.odb");
		EntityManager em = emf.createEntityManager();
		try {
			Query query = em.createQuery("SELECT id FROM Details dtl WHERE School=:School AND Team=:Team", Details.class);
			Object id = query.setParameter("School", School).setParameter("Team", Team).getSingleResult();


			em.getTransaction().begin();
			// An entity returned by find inside the transaction is managed, so the setter changes
			// below are written at commit; merge on it returns that same managed instance.
			Details detail = em.find(Details.class, id);
			
			detail.setWingTE(PassedWingTrailingEdge);
			detail.setWingLE(PassedWingLeadingEdge);
			detail.setWingRC(PassedWingRootChord);
			detail.setWingTC(PassedWingTipChord);
		
			em.merge(detail);
			em.getTransaction().commit();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.out.println("Something is broken");
			// Because the try block throws only unchecked exceptions, Java's precise rethrow lets
			// throw e compile without a throws clause.
			throw e;
		} finally {
        em.close();
        emf.close();
        
		}

	}

	/**
	 * Only the Schools row is removed; Teams and Details rows that carry the same school name stay
	 * in the database.
	 */
	public static void DeleteSchools(String School) {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("GliderCalcs.odb");
		EntityManager em = emf.createEntityManager();
		try {
			Query query = em.createQuery("SELECT id FROM Schools dtl WHERE School=:School", Schools.class);
			Object id = query.setParameter("School", School).getSingleResult();
	
			em.getTransaction().begin();
			Schools school = em.find(Schools.class, id);
	 
			em.remove(school);
			em.getTransaction().commit();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.out.println("Something is broken or no records exist");
		} finally {
        em.close();
        emf.close();
		}

	}

	/**
	 * Deletes the Teams row for the pair but leaves that pair's Details row, which only
	 * DeleteDetails removes.
	 */
	public static void DeleteTeams(String School, String Team) {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("GliderCalcs.odb");
		EntityManager em = emf.createEntityManager();
		try {
			Query query = em.createQuery("SELECT id FROM Teams dtl WHERE School=:School AND Team=:Team", Teams.class);
			Object id = query.setParameter("School", School).setParameter("Team", Team).getSingleResult();
	
			em.getTransaction().begin();
			Teams team = em.find(Teams.class, id);
	 
			em.remove(team);
			em.getTransaction().commit();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.out.println("Something is broken or no records exist");
		} finally {
        em.close();
        emf.close();
		}

	}

}
