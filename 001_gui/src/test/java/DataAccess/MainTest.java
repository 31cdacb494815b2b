/*
 * Exercises the static jobs of DataAccess.Main against GliderCalcs.odb, which is deleted before
 * each test so that every test starts from an empty file. The add jobs return 1 when they store a
 * new row and 0 when the row is already there. The list jobs return names in alphabetical order,
 * and the tests check these together with deletion.
 */
package DataAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The DataAccess.Main jobs, each on a fresh GliderCalcs.odb in the test's working directory. */
public class MainTest {

	@Before
	public void freshDatabase() {
		new File("GliderCalcs.odb").delete();
	}

	@Test
	public void addsASchoolOnce() {
		assertEquals(1, Main.AddSchool("Riverside"), 0);
		// The same name again returns 0 and adds no row.
		assertEquals(0, Main.AddSchool("Riverside"), 0);
	}

	@Test
	public void addsTeamsAndListsSchoolsAndTeams() {
		Main.AddSchool("Riverside");
		Main.AddSchool("Hillcrest");
		assertEquals(1, Main.AddTeam("Riverside", "Kestrels"), 0);
		assertEquals(1, Main.AddTeam("Riverside", "Buzzards"), 0);
		assertEquals(0, Main.AddTeam("Riverside", "Kestrels"), 0);
		Main.AddTeam("Hillcrest", "Swifts");
		// Hillcrest was added second yet comes first, so the list is sorted, not kept in insertion
		// order.
		assertEquals(Arrays.asList("Hillcrest", "Riverside"), (List)Main.SchoolsList());
		assertEquals(Arrays.asList("Buzzards", "Kestrels"), (List)Main.TeamsList("Riverside"));
	}

	@Test
	public void addsUpdatesAndDeletesDetails() {
		assertEquals(1, Main.AddDetails("Riverside", "Kestrels", 1200, 800, 200, 120), 0);
		// A second AddDetails for the same school and team returns 0, but, as the next lines
		// check, it overwrites the stored values instead of adding a row.
		assertEquals(0, Main.AddDetails("Riverside", "Kestrels", 1500, 900, 210, 110), 0);
		List<Details> details = Main.DetailsList("Riverside", "Kestrels");
		assertEquals(1, details.size());
		assertEquals(1500, details.get(0).getWingTE(), 0);
		assertEquals(110, details.get(0).getWingTC(), 0);
		Main.DeleteDetails("Riverside", "Kestrels");
		assertTrue(Main.DetailsList("Riverside", "Kestrels").isEmpty());
	}

	@Test
	public void deletesASchoolAndATeam() {
		Main.AddSchool("Riverside");
		Main.AddSchool("Hillcrest");
		Main.AddTeam("Riverside", "Kestrels");
		Main.AddTeam("Riverside", "Buzzards");
		// Deleting Hillcrest and Kestrels must leave the other school and team in place.
		Main.DeleteSchools("Hillcrest");
		Main.DeleteTeams("Riverside", "Kestrels");
		assertEquals(Arrays.asList("Riverside"), (List)Main.SchoolsList());
		assertEquals(Arrays.asList("Buzzards"), (List)Main.TeamsList("Riverside"));
	}
}
