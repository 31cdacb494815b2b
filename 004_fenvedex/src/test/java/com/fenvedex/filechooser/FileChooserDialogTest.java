/*
 * Drives the file chooser dialog against a real temporary folder, with a FileOperations instance
 * attached before any folder is selected. Each test selects a folder in the tree and runs
 * commands, mostly through handleCommand directly, or through runAnsweringYes for commands that
 * ask for confirmation. It then checks the file system, the list and the tree selection. The
 * dialog is disposed in a finally block, so a failing assertion leaves no window open.
 */
package com.fenvedex.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display (xvfb-run). */
public class FileChooserDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the names in model order, so the assertions also check sorting; each element is cast
	 * to File, so the list model must hold File objects.
	 */
	static List<String> names(FileListPanel list) {
		List<String> names = new ArrayList<>();
		ListModel model = list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			names.add(((File)model.getElementAt(i)).getName());
		}
		return names;
	}

	@Test
	public void listsFilesFiltersThemAndCreatesDatabase() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "b.txt").createNewFile();
		new File(dir, "a.odb").createNewFile();
		new File(dir, "sub").mkdir();
		FileChooserDialog dialog = new FileChooserDialog(null, false);
		try {
			dialog.setFileOperations(new FileOperations());
			dialog.selectTreePath(dir.getPath());
			// The folder "sub" is missing from the expected names: the list shows files, and
			// folders appear only in the tree.
			assertEquals(List.of("a.odb", "b.txt"), names(dialog.fileList));
			assertEquals(dir.getPath() + File.separator, dialog.pathField.getText());

			dialog.addFilter(FileChooserDialog.odbFilesFilter());
			assertEquals(List.of("a.odb"), names(dialog.fileList));

			// Calling handleCommand directly skips Command.execute's canHandle check and its error
			// dialog, so any exception fails the test.
			dialog.fileList.handleCommand(Command.DB_CREATE);
			assertEquals(List.of("a.odb", "new.odb"), names(dialog.fileList));
			File db = new File(dir, "new.odb");
			assertTrue(db.length() > 0); // written by the engine, not just an empty file
			// Opening the file through Persistence checks that the engine can read it as a
			// database.
			EntityManagerFactory emf = Persistence.createEntityManagerFactory(db.getPath());
			emf.createEntityManager().close();
			emf.close();
		}
		finally {
			dialog.dispose();
		}
	}

	/** Runs the command as a tool button does and answers Yes to its question, as the user would. */
	static void runAnsweringYes(Command command, CommandTarget target) throws Exception {
		// Polls every window for up to 30 seconds for a showing JDialog whose content pane starts
		// with a JOptionPane, which is the confirmation question.
		Thread answer = new Thread(() -> {
			for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.onSpinWait()) {
				for (Window window : Window.getWindows()) {
					JRootPane root = window instanceof JDialog ? ((JDialog)window).getRootPane() : null;
					if (window.isShowing() && root != null && root.getContentPane().getComponentCount() > 0
							&& root.getContentPane().getComponent(0) instanceof JOptionPane) {
						// The empty block only waits until the thread holding the tree lock
						// releases it.
						synchronized (window.getTreeLock()) {
							// the dialog has queued its shown event, which resets the answer; Yes goes after it
						}
						JOptionPane pane = (JOptionPane)root.getContentPane().getComponent(0);
						// Setting the value on the event thread closes the option pane's dialog,
						// and showConfirmDialog then returns YES_OPTION.
						SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.YES_OPTION));
						return;
					}
				}
			}
		});
		answer.setDaemon(true);
		answer.start();
		// The confirmation dialog blocks inside execute on the event thread until the answer
		// thread sets its value, and invokeAndWait holds the test thread until then.
		SwingUtilities.invokeAndWait(() -> command.execute(target));
	}

	@Test(timeout = 60_000) // a question nobody answers fails the test
	public void folderCommandsOfTheTree() throws Exception {
		File dir = tmp.getRoot();
		File a = new File(dir, "a");
		a.mkdir();
		new File(a, "x.odb").createNewFile();
		FileChooserDialog dialog = new FileChooserDialog(null, false);
		try {
			dialog.setFileOperations(new FileOperations());
			dialog.selectTreePath(dir.getPath());
			FileTreePanel tree = dialog.fileTree;
			// Only direct entries are counted, so "x.odb" inside "a" is not included.
			assertTrue(dialog.statusLabel.getText().startsWith("Contains 1 subdirectories,  0 files"));
			TreePath root = tree.getSelectionPath();

			tree.handleCommand(Command.DIR_CREATE);
			File created = new File(dir, "new");
			assertTrue(created.isDirectory());
			assertEquals(root.pathByAddingChild(created), tree.getSelectionPath());
			// Cancelling keeps the name "new"; committing the edit would pass the editor's text to
			// valueForPathChanged and so to renameFolder.
			tree.cancelEditing();

			tree.setSelectionPath(root.pathByAddingChild(a));
			tree.handleCommand(Command.EDIT_COPY);
			tree.setSelectionPath(root.pathByAddingChild(created));
			// A copy leaves the source in place, so x.odb is expected both under new/a and under
			// a.
			tree.handleCommand(Command.EDIT_PASTE);
			assertTrue(new File(created, "a/x.odb").isFile());
			assertTrue(new File(a, "x.odb").isFile());

			runAnsweringYes(Command.DIR_DELETE, tree);
			assertFalse(created.exists());
			assertEquals(root, tree.getSelectionPath());
		}
		finally {
			dialog.dispose();
		}
	}

	@Test(timeout = 60_000) // a question nobody answers fails the test
	public void folderCutMovesOnceRenameAndDeleteDatabase() throws Exception {
		File dir = tmp.getRoot();
		File a = new File(dir, "a");
		File b = new File(dir, "b");
		new File(a, "inner").mkdirs();
		b.mkdir();
		FileChooserDialog dialog = new FileChooserDialog(null, false);
		try {
			dialog.setFileOperations(new FileOperations());
			dialog.selectTreePath(a.getPath());
			FileTreePanel tree = dialog.fileTree;
			TreePath root = tree.getSelectionPath().getParentPath();

			tree.handleCommand(Command.EDIT_CUT);
			tree.setSelectionPath(root.pathByAddingChild(a).pathByAddingChild(new File(a, "inner")));
			tree.handleCommand(Command.EDIT_PASTE); // into its own subfolder: skipped
			assertTrue(a.isDirectory());
			// The selection is still a/inner, so this cut marks inner itself, and the paste into b
			// then moves it.
			tree.handleCommand(Command.EDIT_CUT);
			tree.setSelectionPath(root.pathByAddingChild(b));
			tree.handleCommand(Command.EDIT_PASTE);
			File moved = new File(b, "inner");
			assertTrue(moved.isDirectory() && !new File(a, "inner").exists());

			// Calls the model as a committed in-place edit would, which leads to renameFolder.
			tree.getModel().valueForPathChanged(root.pathByAddingChild(b).pathByAddingChild(moved), "renamed");
			assertTrue(new File(b, "renamed").isDirectory() && !moved.exists());

			new File(b, "c.odb").createNewFile();
			tree.setSelectionPath(root.pathByAddingChild(b));
			// After selecting b, the list shows its files, and c.odb is the only one.
			dialog.fileList.setSelectedIndex(0);
			runAnsweringYes(Command.DB_DELETE, dialog.fileList);
			assertFalse(new File(b, "c.odb").exists());
		}
		finally {
			dialog.dispose();
		}
	}
}
