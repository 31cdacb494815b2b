/*
 * Tests View in a plain SWT shell instead of a workbench. A class rule gives a temporary engine
 * home, and the db folder under it is emptied before each test, so counts start from zero. Each
 * test opens the view through open(), which first disposes the previous shell. The tests reach
 * View's private viewer and editor fields by reflection to start and inspect cell editing. The
 * tests expect every opening to store two more pilots, so a second opening lists four.
 */
package priveFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs View in a plain SWT shell (needs a display: run under xvfb-run). */
public class ViewTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static Display display;
	private Shell shell;
	private View view;

	@BeforeClass
	public static void openDisplay() {
		// the engine's home, against which the view's database path is resolved
		System.setProperty("odbhome", home.getRoot().getPath());
		display = new Display();
	}

	@AfterClass
	public static void closeDisplay() {
		display.dispose();
	}

	@Before
	public void emptyDatabase() {
		// listFiles returns null while the db folder does not exist yet, as before the first
		// opening; otherwise deleting its files wipes the pilots stored by earlier tests.
		File[] files = new File(home.getRoot(), "db").listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	@After
	public void closeShell() {
		shell.dispose();
	}

	@Test
	public void eachOpeningStoresTwoPilotsAndListsAllStored() {
		Table table = open();
		assertEquals(2, table.getItemCount());
		assertEquals("Rubens Barrichello", table.getItem(1).getText(0));
		assertEquals("99", table.getItem(1).getText(1));

		// The second opening disposes the first shell, then lists the two pilots stored before
		// plus two new ones: 2 + 2 = 4.
		assertEquals(4, open().getItemCount());
	}

	@Test
	public void editingIgnoresBlankInputSetsNamesAndParsesPoints() throws Exception {
		Table table = open();
		Pilot pilot = (Pilot) table.getItem(0).getData();

		edit(pilot, 0, "  ");
		// Blank input must leave the name as it was.
		assertEquals("Rubens Barrichello", table.getItem(0).getText(0));

		edit(pilot, 0, "Michael Schumacher");
		assertEquals("Michael Schumacher", table.getItem(0).getText(0));
		// Both rows began with the same name; the second row keeping it shows that the viewer
		// tells the two equal-looking pilots apart by identity.
		assertEquals("Rubens Barrichello", table.getItem(1).getText(0));

		edit(pilot, 1, "42");
		assertEquals(42, pilot.getPoints());
		assertEquals("42", table.getItem(0).getText(1));
	}

	@Test
	public void enterOnARowOpensAnEditor() throws Exception {
		Table table = open();
		table.setFocus();
		// Drains pending events so that focus has settled before the key event is sent.
		while (display.readAndDispatch())
			;
		table.setSelection(1);
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		enter.character = SWT.CR;
		// The event goes straight to the table's listeners, not through the window system.
		table.notifyListeners(SWT.KeyDown, enter);
		assertTrue(((TableViewer) field("viewer")).isCellEditorActive());
	}

	@Test
	public void pointsThatAreNotNumericAreIgnored() throws Exception {
		Table table = open();
		Pilot pilot = (Pilot) table.getItem(0).getData();

		((TableViewer) field("viewer")).editElement(pilot, 1);
		Text editor = (Text) ((CellEditor) field("editor")).getControl();
		editor.setText("many");
		// Return in the editor commits and moves on to the next cell
		Event ret = new Event();
		ret.detail = SWT.TRAVERSE_RETURN;
		// "many" is not a number, so committing with Return must leave the points at 99 in both
		// the object and the cell.
		editor.notifyListeners(SWT.Traverse, ret);
		assertEquals(99, pilot.getPoints());
		assertEquals("99", table.getItem(0).getText(1));
	}

	/** Disposes the previous shell, which closes its view's factory. */
	private Table open() {
		if (shell != null)
			shell.dispose();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		view = new View();
		view.createPartControl(shell);
		shell.open();
		return (Table) shell.getChildren()[0];
	}

	/** Types text into the cell's editor and presses Return in it. */
	private void edit(Pilot pilot, int column, String text) throws Exception {
		((TableViewer) field("viewer")).editElement(pilot, column);
		Text editor = (Text) ((CellEditor) field("editor")).getControl();
		editor.setText(text);
		// A Return press in a Text fires DefaultSelection, which commits the cell edit.
		editor.notifyListeners(SWT.DefaultSelection, new Event());
	}

	private Object field(String name) throws Exception {
		// Throws NoSuchFieldException if View has no field of that name; setAccessible lets the
		// test read private fields.
		Field f = View.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(view);
	}
}
