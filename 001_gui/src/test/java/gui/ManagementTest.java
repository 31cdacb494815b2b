/*
 * Checks the school and team management windows against a DatabaseFrame opened beside them, each
 * test on a database file deleted beforehand. Windows are built and clicked on the Swing event
 * thread, and names are typed into a window's first text field. Adding the same name twice must
 * list it once, and after a management window is disposed, the DatabaseFrame's combos must show
 * the changes.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import DataAccess.Main;

/** DatabaseFrame and the two management windows, on the test run's own database. */
public class ManagementTest {
	/**
	 * Instance fields, so the lambdas run on the event thread can assign them.
	 */
	DatabaseFrame database;
	SchoolsManagement schoolsWindow;
	TeamsManagement teamsWindow;

	@Before
	public void fresh() {
		Ui.freshDatabase();
	}

	@Test
	public void schoolsAreAddedOnceAndDeletedAndDatabaseFrameFollowsOnClose() throws Exception {
		Ui.onEdt(() -> {
			database = new DatabaseFrame();
			schoolsWindow = new SchoolsManagement();
			JTextField name = Ui.nth(schoolsWindow, JTextField.class, 0);
			name.setText("Hilltop");
			Ui.click(schoolsWindow, "Add School");
			Ui.click(schoolsWindow, "Add School");
			name.setText("Dale");
			Ui.click(schoolsWindow, "Add School");
		});
		JComboBox<?> schools = Ui.nth(schoolsWindow, JComboBox.class, 0);
		// Counts with frequency, not contains: the second click on Add School with the same name
		// must not add a second entry.
		assertEquals(1, Collections.frequency(Ui.items(schools), "Hilltop"));
		Ui.onEdt(() -> {
			schools.setSelectedItem("Hilltop");
			Ui.click(schoolsWindow, "Delete School");
		});
		assertFalse(Ui.items(schools).contains("Hilltop"));
		// Disposing the window fires its window-closed event on the event thread.
		Ui.onEdt(schoolsWindow::dispose);
		Ui.onEdt(() -> {}); // lets the window-closed handler run
		// The DatabaseFrame's school combo must list Dale and no longer Hilltop, so it was
		// refilled after the close.
		List<Object> listed = Ui.items(Ui.nth(database, JComboBox.class, 0));
		assertTrue(listed.contains("Dale"));
		assertFalse(listed.contains("Hilltop"));
	}

	@Test
	public void teamsFollowTheSchoolAndAreAddedOnceAndDeleted() throws Exception {
		Main.AddSchool("North");
		Main.AddSchool("South");
		Ui.onEdt(() -> {
			database = new DatabaseFrame();
			teamsWindow = new TeamsManagement();
		});
		JComboBox<?> schools = Ui.nth(teamsWindow, JComboBox.class, 0);
		JComboBox<?> teams = Ui.nth(teamsWindow, JComboBox.class, 1);
		Ui.onEdt(() -> {
			// DatabaseFrame's school is set to North as well, so its team combo, refilled on
			// close, shows North's teams.
			Ui.nth(database, JComboBox.class, 0).setSelectedItem("North");
			schools.setSelectedItem("North");
			JTextField name = Ui.nth(teamsWindow, JTextField.class, 0);
			for (String team : new String[] {"Owls", "Gulls", "Owls"}) {
				name.setText(team);
				Ui.click(teamsWindow, "Add Team");
			}
		});
		// Owls, typed twice, appears once, and the list is alphabetical although Owls was added
		// first.
		assertEquals(Arrays.asList("Gulls", "Owls"), Ui.items(teams));
		Ui.onEdt(() -> schools.setSelectedItem("South"));
		// South has no teams, so switching school must empty the team combo.
		assertEquals(Arrays.asList(), Ui.items(teams));
		Ui.onEdt(() -> {
			schools.setSelectedItem("North");
			teams.setSelectedItem("Gulls");
			Ui.click(teamsWindow, "Delete Team");
		});
		assertEquals(Arrays.asList("Owls"), Ui.items(teams));
		Ui.onEdt(teamsWindow::dispose);
		Ui.onEdt(() -> {});
		// Only Owls, since Gulls was deleted before the window closed.
		assertEquals(Arrays.asList("Owls"), Ui.items(Ui.nth(database, JComboBox.class, 1)));
	}
}
