package gui;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/** What the window tests share: a fresh database, the Swing thread, and a window's parts. */
class Ui {
	/** Deletes the database that an earlier test left in the working directory (target/test-run). */
	static void freshDatabase() {
		new File("GliderCalcs.odb").delete();
	}

	static void onEdt(Runnable step) throws Exception {
		SwingUtilities.invokeAndWait(step);
	}

	/** The n-th component of the type, in the order the window added them. */
	static <T extends Component> T nth(Container in, Class<T> type, int n) {
		List<T> found = new ArrayList<>();
		collect(in, type, found);
		return found.get(n);
	}

	private static <T extends Component> void collect(Container in, Class<T> type, List<T> found) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) collect((Container) c, type, found);
		}
	}

	/** Presses the button with the text, as a click does. Call it on the event thread. */
	static void click(Container in, String text) {
		List<AbstractButton> buttons = new ArrayList<>();
		collect(in, AbstractButton.class, buttons);
		for (AbstractButton b : buttons) {
			if (text.equals(b.getText())) {
				b.doClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	static List<Object> items(JComboBox<?> box) {
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < box.getItemCount(); i++) items.add(box.getItemAt(i));
		return items;
	}
}
