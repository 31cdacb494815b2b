/*
 * The folder tree of the file chooser. Its nodes are the File objects of the folders, from the
 * file system root down; each folder's subfolders (hidden ones left out) are listed once, sorted,
 * and listed again after refresh. As a CommandTarget it runs the folder commands on the selected
 * folder, from the tool buttons, its accelerators and its right-click ContextMenu; a folder is
 * renamed by editing its name in place (F2 or Rename).
 */
package com.fenvedex.filechooser;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class FileTreePanel extends JTree implements CommandTarget {

	FileChooserDialog actions;
	FileOperations fileOps;
	final FolderModel folders;

	public FileTreePanel() {
		super(new FolderModel(File.listRoots()[0]));
		folders = (FolderModel)getModel();
		folders.tree = this;
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setShowsRootHandles(true);
		setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus); // text from convertValueToText
				setIcon(expanded ? getOpenIcon() : getClosedIcon());
				return this;
			}
		});
		setEditable(true);
		Command.EDIT_CUT.registerAcceleratorFor(this);
		Command.EDIT_COPY.registerAcceleratorFor(this);
		Command.EDIT_PASTE.registerAcceleratorFor(this);
		addFocusListener(AppContext.instance.getFocusListener());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				if (actions != null && (event.isPopupTrigger() || SwingUtilities.isRightMouseButton(event))) {
					showMenu(event.getPoint());
				}
			}
		});
	}

	/**
	 * The text of a node, and so the text its in-place editor starts with: the folder's name (a root
	 * has none: its path).
	 */
	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		File file = (File)value;
		return file.getName().isEmpty() ? file.getPath() : file.getName();
	}

	/**
	 * A root can't be renamed.
	 */
	@Override
	public boolean isPathEditable(TreePath path) {
		return path.getParentPath() != null;
	}

	/**
	 * Shows the counts of the selected folder after the listeners (the dialog's clears the status).
	 */
	@Override
	protected void fireValueChanged(TreeSelectionEvent event) {
		super.fireValueChanged(event);
		updateFolderStats();
	}

	void updateFolderStats() {
		TreePath tPath = getSelectionPath();
		if (actions == null || tPath == null) return;
		int dirs = 0;
		int files = 0;
		long bytes = 0;
		File[] entries = ((File)tPath.getLastPathComponent()).listFiles();
		for (File entry : entries == null ? new File[0] : entries) {
			if (entry.isDirectory()) {
				dirs++;
			}
			else {
				files++;
				bytes += entry.length();
			}
		}
		actions.showFolderStats(dirs, files, bytes);
	}

	void showMenu(Point point) {
		TreePath tPath = getPathForLocation(point.x, point.y);
		if (tPath != null) {
			setSelectionPath(tPath);
		}
		requestFocusInWindow();
		ContextMenu menu = new ContextMenu("", 0);
		menu.addCommand(Command.DIR_CREATE);
		menu.addCommand(Command.DIR_DELETE);
		menu.addSeparator();
		menu.addCommand(Command.EDIT_CUT);
		menu.addCommand(Command.EDIT_COPY);
		menu.addCommand(Command.EDIT_PASTE);
		menu.addSeparator();
		menu.addCommand(Command.EDIT_RENAME);
		menu.build();
		actions.showPopup(this, menu, point, true);
	}

	@Override
	public boolean canHandle(Command command) {
		TreePath tPath = getSelectionPath();
		if (command == Command.DIR_CREATE || command == Command.EDIT_COPY || command == Command.EDIT_PASTE) {
			return tPath != null;
		}
		// A root can't be deleted, cut or renamed
		return (command == Command.DIR_DELETE || command == Command.EDIT_CUT || command == Command.EDIT_RENAME)
			&& tPath != null && tPath.getParentPath() != null;
	}

	@Override
	public boolean handleCommand(Command command) throws IOException {
		if (!canHandle(command)) return false;
		TreePath tPath = getSelectionPath();
		File dir = (File)tPath.getLastPathComponent();
		if (command == Command.DIR_CREATE) {
			File created = fileOps.createDirectory(dir);
			refresh(tPath);
			expandPath(tPath);
			TreePath createdPath = tPath.pathByAddingChild(created);
			setSelectionPath(createdPath);
			scrollPathToVisible(createdPath);
			startEditingAtPath(createdPath);
		}
		else if (command == Command.DIR_DELETE) {
			int result = SwingHelper.showConfirmDialog(AppContext.getMainFrame(), "Delete selected folder with its content ?", "Folder Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (result != JOptionPane.YES_OPTION) return false;
			TreePath parent = tPath.getParentPath();
			try {
				fileOps.deleteFiles(new File[] { dir });
			}
			finally {
				refresh(parent);
				setSelectionPath(parent);
			}
		}
		else if (command == Command.EDIT_CUT) {
			actions.markPendingWithAnchor(tPath);
		}
		else if (command == Command.EDIT_COPY) {
			actions.markPendingFiles(tPath);
		}
		else if (command == Command.EDIT_PASTE) {
			actions.pasteFiles();
			updateFolderStats(); // the folder stays selected
		}
		else if (command == Command.EDIT_RENAME) {
			startEditingAtPath(tPath);
		}
		return true;
	}

	/**
	 * Renames the folder at the path to the name typed in its in-place editor.
	 */
	void renameFolder(TreePath tPath, String newName) {
		File dir = (File)tPath.getLastPathComponent();
		if (dir.getName().equals(newName)) return;
		try {
			File renamed = fileOps.renameFile(dir, newName);
			TreePath parent = tPath.getParentPath();
			refresh(parent);
			setSelectionPath(parent.pathByAddingChild(renamed));
		}
		catch (IOException e) {
			AppContext.showError("File Operation Error", e);
		}
	}

	public void setActions(FileChooserDialog actions) {
		this.actions = actions;
	}

	public void setFileOps(FileOperations fileOps) {
		this.fileOps = fileOps;
	}

	/**
	 * Selects the folder at the path (relative paths start at the working folder), or its nearest
	 * existing ancestor.
	 */
	public void selectPath(String path) {
		File dir = new File(path).toPath().toAbsolutePath().normalize().toFile();
		while (dir != null && !dir.isDirectory()) {
			dir = dir.getParentFile();
		}
		ArrayList<File> nodes = new ArrayList<>();
		for (File f = dir; f != null; f = f.getParentFile()) {
			nodes.add(0, f);
		}
		if (nodes.isEmpty() || !nodes.get(0).equals(folders.root)) return; // not under this tree
		TreePath tPath = new TreePath(nodes.toArray());
		setSelectionPath(tPath);
		scrollPathToVisible(tPath);
	}

	/**
	 * Lists the folders again below the path.
	 */
	public void refresh(TreePath tPath) {
		folders.reload(tPath);
	}

	/**
	 * Lists the folders again below the path and below the anchor (where moved folders came from).
	 */
	public void refresh(TreePath tPath, TreePath anchor) {
		if (anchor != null) {
			folders.reload(anchor);
		}
		folders.reload(tPath);
	}

	static final class FolderModel implements TreeModel {
		final File root;
		FileTreePanel tree; // renames the folders edited in place
		final HashMap<File, File[]> children = new HashMap<>();
		final EventListenerList listeners = new EventListenerList();

		FolderModel(File root) {
			this.root = root;
		}

		File[] subfolders(Object parent) {
			return children.computeIfAbsent((File)parent, dir -> {
				File[] subs = dir.listFiles(f -> f.isDirectory() && !f.isHidden());
				if (subs == null) return new File[0];
				Arrays.sort(subs);
				return subs;
			});
		}

		void reload(TreePath tPath) {
			children.clear();
			TreeModelEvent event = new TreeModelEvent(this, tPath);
			for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
				l.treeStructureChanged(event);
			}
		}

		public Object getRoot() { return root; }
		public Object getChild(Object parent, int index) { return subfolders(parent)[index]; }
		public int getChildCount(Object parent) { return subfolders(parent).length; }
		public boolean isLeaf(Object node) { return subfolders(node).length == 0; }
		public int getIndexOfChild(Object parent, Object child) { return Arrays.asList(subfolders(parent)).indexOf(child); }
		public void valueForPathChanged(TreePath path, Object newValue) { tree.renameFolder(path, (String)newValue); }
		public void addTreeModelListener(TreeModelListener l) { listeners.add(TreeModelListener.class, l); }
		public void removeTreeModelListener(TreeModelListener l) { listeners.remove(TreeModelListener.class, l); }
	}
}
