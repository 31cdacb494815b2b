package com.fenvedex.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.swing.ListModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display (xvfb-run). */
public class FileChooserDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
			assertEquals(List.of("a.odb", "b.txt"), names(dialog.fileList));
			assertEquals(dir.getPath() + File.separator, dialog.pathField.getText());

			dialog.addFilter(FileChooserDialog.odbFilesFilter());
			assertEquals(List.of("a.odb"), names(dialog.fileList));

			dialog.fileList.handleCommand(Command.DB_CREATE);
			assertEquals(List.of("a.odb", "new.odb"), names(dialog.fileList));
			File db = new File(dir, "new.odb");
			assertTrue(db.length() > 0); // written by the engine, not just an empty file
			EntityManagerFactory emf = Persistence.createEntityManagerFactory(db.getPath());
			emf.createEntityManager().close();
			emf.close();
		}
		finally {
			dialog.dispose();
		}
	}
}
