/*
 * Drives MainFrame through its static fields on the Swing event thread. Values are typed into the
 * wing fields, the frame's results are read back as text, and Save, Load and Delete are clicked
 * against a database row for one school and team. open() creates the database, that school and
 * team, and a single frame once for all tests, so the frame and its stored row are shared, and
 * each test enters its own wing values first. Tests that set a value from inside a lambda use
 * one-element arrays, since a lambda cannot assign an enclosing local.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import DataAccess.Main;

/** MainFrame's calculator and its database row, on the test run's own database. */
public class MainFrameTest {
	/**
	 * Created on the event thread in open() and reused by every test.
	 */
	static MainFrame frame;

	@BeforeClass
	public static void open() throws Exception {
		// The school and team are stored before the frame is made, so they are already in the
		// database when it starts.
		Ui.freshDatabase();
		Main.AddSchool("Ridge School");
		Main.AddTeam("Ridge School", "Kestrels");
		Ui.onEdt(() -> frame = new MainFrame());
	}

	/**
	 * Types the value and moves the focus on, as the user does: the field's focus handlers run,
	 * then the field commits the value and shows it in its format.
	 */
	static void enter(JFormattedTextField field, String value) {
		field.setText(value);
		for (FocusListener l : field.getFocusListeners()) {
			// Fires the handlers directly, since no real focus change happens in a test.
			l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		}
		try {
			field.commitEdit();
		} catch (ParseException e) {
			// A value the format rejects fails the test instead of being dropped.
			throw new AssertionError(e);
		}
		// Setting the committed value again makes the field show it in its display format.
		field.setValue(field.getValue());
	}

	static void enterWing(String te, String le, String rc, String tc) {
		enter(MainFrame.TrailingEdge, te);
		enter(MainFrame.LeadingEdge, le);
		enter(MainFrame.RootChord, rc);
		enter(MainFrame.TipChord, tc);
	}

	/** Chooses the school, which fills the team combo, as the user does before Save or Load. */
	static void chooseTeam() {
		JComboBox<?> schools = Ui.nth(frame, JComboBox.class, 0);
		JComboBox<?> teams = Ui.nth(frame, JComboBox.class, 1);
		schools.setSelectedItem("Ridge School");
		// Confirms that the school change has filled the team combo before a test goes on to Save
		// or Load.
		assertEquals(Arrays.asList("Kestrels"), Ui.items(teams));
	}

	@Test
	public void wingOfAThousandMillimetresOrMoreGivesItsResultsAndTarget() throws Exception {
		Ui.onEdt(() -> {
			enterWing("1200", "1000", "250", "150");
			MainFrame.HorzStabCoeff.setSelectedItem("0.12");
		});
		assertEquals("1200", MainFrame.TrailingEdge.getText());
		// 290000.00 is 1200*250 less half of (1200-1000)*(250-150), the area of the tapered wing.
		assertEquals("290000.00", MainFrame.WingArea.getText());
		assertEquals("4.96", MainFrame.WingAspectRatio.getText());
		// The target is the chosen coefficient times the wing area: 0.12 * 290000 = 34800.
		assertEquals("34800.00", MainFrame.TargetHorzStabArea.getText());
	}

	@Test
	public void loadFillsTheWingFieldsWithTheLastSavedValues() throws Exception {
		String[] area = new String[1];
		Ui.onEdt(() -> {
			chooseTeam();
			enterWing("1500", "1300", "250", "120");
			Ui.click(frame, "Save");
			enterWing("1600", "1300", "260", "120");
			// Holds the area shown for the values saved second, which Load must reproduce.
			area[0] = MainFrame.WingArea.getText();
			Ui.click(frame, "Save"); // the second save updates the row
			// Overwrites the fields with ones, so only Load can bring the saved values back.
			enterWing("1", "1", "1", "1");
			Ui.click(frame, "Load");
		});
		assertEquals(1600, Double.parseDouble(MainFrame.TrailingEdge.getText()), 0);
		assertEquals(1300, Double.parseDouble(MainFrame.LeadingEdge.getText()), 0);
		assertEquals(260, Double.parseDouble(MainFrame.RootChord.getText()), 0);
		assertEquals(120, Double.parseDouble(MainFrame.TipChord.getText()), 0);
		assertEquals(area[0], MainFrame.WingArea.getText());
		// One row after two saves shows that the second save updated the row instead of adding
		// one.
		assertEquals(1, Main.DetailsList("Ridge School", "Kestrels").size());
	}

	@Test
	public void deleteRemovesTheSavedValues() throws Exception {
		Ui.onEdt(() -> {
			chooseTeam();
			enterWing("900", "800", "200", "100");
			Ui.click(frame, "Save");
			Ui.click(frame, "Delete");
		});
		assertTrue(Main.DetailsList("Ridge School", "Kestrels").isEmpty());
	}

	@Test
	public void aFirstPanelAsLongAsTheTrailingEdgeSetsTheOtherTwoToZero() throws Exception {
		Ui.onEdt(() -> {
			enterWing("10", "4", "3", "1");
			// The other two panel fields are blanked so the check shows that the handler writes
			// them.
			MainFrame.Panel2Length.setText(""); // not filled in yet
			MainFrame.Panel3Length.setText("");
			MainFrame.Panel1Length.setText("10");
			// Only the focus handlers run here; the field is not committed as enter() would do.
			for (FocusListener l : MainFrame.Panel1Length.getFocusListeners()) {
				l.focusLost(new FocusEvent(MainFrame.Panel1Length, FocusEvent.FOCUS_LOST));
			}
		});
		assertEquals("0", MainFrame.Panel2Length.getText());
		assertEquals("0", MainFrame.Panel3Length.getText());
	}

	/** Paints the three-view as a repaint does; true when anything was drawn. */
	static boolean paintsLines() {
		// Painted into an off-screen image 449 by 763 pixels, with the pixel at (0, 0) taken as
		// the background.
		BufferedImage image = new BufferedImage(449, 763, BufferedImage.TYPE_INT_RGB);
		MainFrame.myCanvas1.paint(image.getGraphics());
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// Any pixel that differs from the corner counts as drawn.
				if (image.getRGB(x, y) != image.getRGB(0, 0)) return true;
			}
		}
		return false;
	}

	@Test
	public void threeViewIsDrawnOnceTheDihedralPanelsAreFilledIn() throws Exception {
		boolean[] drawn = new boolean[2];
		Ui.onEdt(() -> {
			enterWing("10", "4", "3", "1");
			MainFrame.TailArm.setText("2");
			for (JFormattedTextField field : new JFormattedTextField[] {MainFrame.HorzStabTrailingEdge, MainFrame.HorzStabLeadingEdge,
					MainFrame.HorzStabRootChord, MainFrame.HorzStabTipChord, MainFrame.VertStabTrailingEdge, MainFrame.VertStabLeadingEdge,
					MainFrame.VertStabRootChord, MainFrame.VertStabTipChord}) {
				// Set by text alone, with no focus handlers and no commit.
				field.setText("1");
			}
			MainFrame.Panel1Length.setText("5");
			MainFrame.Panel1Angle.setText("0");
			MainFrame.Panel2Length.setText("0");
			MainFrame.Panel2Angle.setText("0");
			MainFrame.Panel3Angle.setText("0");
			MainFrame.Panel3Length.setText(""); // not filled in yet
			// With Panel3Length still blank nothing may be drawn; the same paint after setting it
			// to "0" must draw.
			drawn[0] = paintsLines();
			MainFrame.Panel3Length.setText("0");
			drawn[1] = paintsLines();
		});
		assertFalse(drawn[0]);
		assertTrue(drawn[1]);
	}
}
