/*
 * The folder tree of the file chooser. Its nodes are the File objects of the folders, from the
 * file system root down; each folder's subfolders (hidden ones left out) are listed once, sorted,
 * and listed again after refresh.
 */
package com.fenvedex.filechooser;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class FileTreePanel extends JTree {

	FileChooserDialog actions;
	FileOperations fileOps;
	final FolderModel folders;

	public FileTreePanel() {
		super(new FolderModel(File.listRoots()[0]));
		folders = (FolderModel)getModel();
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setShowsRootHandles(true);
		setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				File file = (File)value;
				setText(file.getName().isEmpty() ? file.getPath() : file.getName()); // a root has no name
				setIcon(expanded ? getOpenIcon() : getClosedIcon());
				return this;
			}
		});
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
		public void valueForPathChanged(TreePath path, Object newValue) {/* not editable */}
		public void addTreeModelListener(TreeModelListener l) { listeners.add(TreeModelListener.class, l); }
		public void removeTreeModelListener(TreeModelListener l) { listeners.remove(TreeModelListener.class, l); }
	}
}
