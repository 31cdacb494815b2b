/*
 * Builds and runs a modal file-picking dialog with a folder tree on the left, a file list on the
 * right, a filter dropdown, a path field and a status line. Tree selection drives the list and the
 * path field, and list selection rewrites the path field and the status line; the Open button
 * copies the result into selectedPath or selectedPaths and readOnly, then disposes the dialog. A
 * FileOperations object must be supplied through setFileOperations before any tree selection
 * happens. pendingFiles and pendingAnchor are shared between the pending-marking methods and
 * pasteFiles, which moves or copies them into the selected folder.
 */
package com.fenvedex.filechooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * A file chooser dialog.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class FileChooserDialog extends AbstractDialog implements ComponentListener, TreeSelectionListener, ListSelectionListener {

	// May be set by the caller:
	FileOperations fileOps; // handles all specific file operations
	// Read by updateSelectionInfo and confirmSelection; when true the result goes to
	// selectedPaths, otherwise to selectedPath, and the other field stays null.
	boolean multiSelect;

	// Needed by the caller after the dialog has been closed:
	String selectedPath;
	// Built only in multi-select mode from the list selection; if nothing is selected it is an
	// empty array, not null.
	String[] selectedPaths;
	boolean readOnly;
	// Kept so that windowDeactivated can hide the last menu opened by showPopup.
	JPopupMenu popupMenu;
	
	// Files of a pending operation and its anchor path:
	ArrayList pendingFiles = new ArrayList(8);
	// A non-null anchor marks the pending files for a one-time move in pasteFiles; null means
	// copy, and the list is kept so it can be applied again.
	TreePath pendingAnchor;
	
	// Main components:
	JButton cancelButton;
	JButton openButton;
	JCheckBox readOnlyBox;
	JComboBox filterBox;
	FileListPanel fileList;
	FileTreePanel fileTree;
	JLabel statusLabel;
	JPanel dirToolbar;
	JPanel filterPanel;
	JPanel dbToolbar;
	JPanel pathPanel;
	JPanel northPanel;
	JScrollPane treeScroll;
	JSplitPane splitPane;
	JTextField pathField;


	/**
	 * Constructor.
	 */
	public FileChooserDialog(Frame owner, boolean modal) {
		super(owner, modal);

		// Initialize the main GUI:
		initComponents();
		
		// GUI customizations:
		for (int c = filterBox.getComponentCount() ; c-- > 0; ) {
			// Children are visited from last to first; only JComponent children can take a border,
			// so other children are skipped.
			Component child = filterBox.getComponent(c);
			if (child instanceof JComponent) {
				((JComponent)child).setBorder(null); // remove white borders 
			}
		}
		filterBox.setBackground(statusLabel.getBackground()); // same background
		filterBox.addItem(allFilesFilter());
		// Stays hidden unless showReadOnlyBox is called, but confirmSelection still reads it, so
		// readOnly is false while it is hidden.
		readOnlyBox.setVisible(false);
		dbToolbar.add(Command.DB_CREATE.createToolButton());
		dbToolbar.add(Command.DB_DELETE.createToolButton());
		dirToolbar.add(Command.DIR_CREATE.createToolButton());
		dirToolbar.add(Command.DIR_DELETE.createToolButton());
		
		// Connect the tree and the list to this dialog:
		fileTree.setActions(this);
		fileList.setActions(this);
		
		// Adjust the appearance of the dialog:
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: on a 1920x1080 screen the dialog is 1152x648 at (384, 216), centered on the
		// screen.
		int width = (int)(0.6*screen.width);
		int height = (int)(0.6*screen.height);
		this.setBounds((screen.width-width)/2, (screen.height-height)/2, width, height);

		// With width 1152 the divider starts at (1152-34)/2 = 559 pixels.
		splitPane.setDividerLocation((width-34)/2);
		// A stored last path, if any, prefills the path field; a later setPathText or tree
		// selection overwrites it.
		AppConfig config = AppConfig.getInstance(null);
		String lastPath = config.getPathSettings().getLastPath();
		if (lastPath != null) {
			setPathText(lastPath);
		}
		
		// Initialize all listeners:
		treeScroll.addComponentListener(this);
		// Listeners are attached only after all components and the initial filter exist, so
		// building the dialog fires none of the handlers below.
		openButton.addActionListener(this);
		cancelButton.addActionListener(this);
		filterBox.addActionListener(this);
		fileTree.addTreeSelectionListener(this);
		fileList.addListSelectionListener(this);
		
		// Allow closing the dialog using the ESC key:
		JComponent contentPane = (JComponent)getContentPane();
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes ESC work whichever child has focus; the "ESC"
		// command reaches actionPerformed and, matching no known source, goes to the superclass
		// handler.
		contentPane.registerKeyboardAction(this, "ESC", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}


	// Any exception from close, including one raised because fileOps was never set, is printed and
	// does not stop super.dispose from running.
	public void dispose() {
		try {
			fileOps.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		super.dispose();
	}

	
	/**
	 * Sets the object that handles the file operations of this dialog.
	 */
	public void setFileOperations(FileOperations fileOps) {
		// Must run before the first tree selection, since syncPathFromTree calls
		// fileOps.getSeparator; the tree and the list get the same instance.
		this.fileOps = fileOps;
		fileTree.setFileOps(fileOps);
		fileList.setFileOps(fileOps);
	}
	
	
	/**
	 * Changes the text label of the "Open" button.
	 */
	public void setOpenText(String label) {
		openButton.setText(label);
	}

	
	/**
	 * Selects a specific folder in the tree.
	 */
	public void selectTreePath(String relPath) {
		fileTree.selectPath(relPath);
	}
	
	
	/**
	 * Adds a filter to the dropdown at the top-right.
	 */
	public void addFilter(FileFilter filter) {
		// Each new filter goes to index 0 and becomes selected, so the "All Files" entry added in
		// the constructor stays last; the list filter is also set directly here.
		filterBox.insertItemAt(filter, 0);
		filterBox.setSelectedItem(filter);
		fileList.setFileFilter(filter);
	}
	
	
	/**
	 * Defines the initial Text on the path box at the bottom.
	 */
	public void setPathText(String path) {
		pathField.setText(path);
	}
	
	
	/**
	 * Shows a checkbox labeled "Read Only" at the bottom.
	 */
	public void showReadOnlyBox() {
		readOnlyBox.setVisible(true);
	}
	
	
	/**
	 * Allows selecting multiple files in the file list.
	 */
	public void enableMultiSelection() {
		// Only sets the flag read by confirmSelection and updateSelectionInfo.
		multiSelect = true;
	}
	

	/**
	 * Returns the path of the last selected file (or null).
	 * If multi-selection was enabled use getSelectedPaths() instead.
	 */
	public String getSelectedPath() {
		return selectedPath;
	}
	
	
	/**
	 * Returns the path of the last selected files (or null).
	 * If multi-selection was not enabled use getSelectedPath() instead.
	 */
	public String[] getSelectedPaths() {
		return selectedPaths;
	}

	
	/**
	 * Indicates whether the corresponding option was set by the user.
	 * Based on the "Read Only" checkbox at the bottom.
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	
	/*
	 * Implements TreeSelectionListener: sync the tree selection with the file list.
	 */
	public void valueChanged(TreeSelectionEvent event) {
		// Any in-place edit in the tree is cancelled before the list is reloaded for the new
		// folder.
		fileTree.cancelEditing();
		syncPathFromTree();
		// A single space rather than an empty string is used for the status label, here and in
		// updateSelectionInfo.
		statusLabel.setText(" ");
	}
	

	/**
	 * Implements ListSelectionListener: updates the path field and the status label.
	 */
	public void valueChanged(ListSelectionEvent event) {
		fileTree.cancelEditing();
		updateSelectionInfo();
	}
	
	
	/**
	 * Implements ActionListener.
	 */
	public void actionPerformed(ActionEvent event) {
		// Sources are compared by identity; the ESC action and any other source fall through to
		// the superclass.
		if (event.getSource() == openButton) {
			confirmSelection();
		}
		else if (event.getSource() == filterBox) {
			fileList.setFileFilter((FileFilter)filterBox.getSelectedItem());
			syncPathFromTree();
		}
		else {
			super.actionPerformed(event);
		}
	}
	
	
	/**
	 * Stores the user's selection and closes the dialog. 
	 */
	void confirmSelection() {
		// In multi-select mode the list selection is used and the path field is ignored; in single
		// mode the path field text is used as is, so a path typed by the user is returned
		// unchecked.
		if (multiSelect) {
			List files = fileList.getSelectedValuesList();
			int size = files.size();
			selectedPaths = new String[size];
			// Filled from the last index down, but each path keeps its list index, so the order
			// matches the list selection.
			for (int i = size ; i-- > 0; ) {
				File file = (File)files.get(i);
				selectedPaths[i] = file.getAbsolutePath();
			}
		}
		else {
			selectedPath = pathField.getText();
		}
		readOnly = readOnlyBox.isSelected();
		// dispose also closes fileOps, so the stored fields are the only state a caller can rely
		// on afterwards.
		dispose();
	}
	
	
	/**
	 * Implements WindowListener. 
	 */
	public void windowDeactivated(WindowEvent event) {
		// The reference is cleared so the same menu is not hidden twice.
		if (popupMenu != null) {
			popupMenu.setVisible(false);
			popupMenu = null;
		}
	}

	
	/**
	 * Implements ComponentListener.
	 */
	public void componentResized(ComponentEvent event) {
		// Fired when the tree scroll pane is resized; giving the path panel the tree's width keeps
		// the "Directory:" header and its toolbar above the tree and the filter panel above the
		// list. The filter panel is invalidated so that northPanel.validate lays it out again.
		Dimension pSize = pathPanel.getSize();
		pSize.width = treeScroll.getWidth(); // same width as the tree below
		pathPanel.setPreferredSize(pSize);
		filterPanel.invalidate();
		northPanel.validate();
	}
	public void componentShown(ComponentEvent event) {/* ignore */}
	public void componentHidden(ComponentEvent event) {/* ignore */}
	public void componentMoved(ComponentEvent event) {/* ignore */}
		
		
	/**
	 * Updates the file list and the path field according to the selected tree path. 
	 */
	void syncPathFromTree() {
		TreePath tPath = fileTree.getSelectionPath();
		// No selection, for example after the selection is cleared, leaves the list and the path
		// field unchanged.
		if (tPath == null) return;
		
		// Tree nodes are File objects, so the last path component is the selected folder.
		File dir = (File)tPath.getLastPathComponent();
		fileList.setDirectory(dir);
		fileList.update();

		// Sync the path field with the selected tree node:
		String path = dir.getAbsolutePath();
		String sep = fileOps.getSeparator();
		// Example: with separator "/" the folder "/home/u" is shown as "/home/u/", while a root
		// already ending in the separator is left as is.
		if (!path.endsWith(sep)) {
			path += sep;
		}
		pathField.setText(path);
	}


	/**
	 * Updates the path field and the status label according to the selected files. 
	 */
	void updateSelectionInfo() {
		StringBuffer path = new StringBuffer();
		StringBuffer info = new StringBuffer();
		
		List files = fileList.getSelectedValuesList();
		int size = files.size();
		// With no selection both buffers stay empty, so the path field is cleared and the status
		// becomes a single space.
		if (size == 1) {
			File firstFile = (File)files.get(0);
			
			// Path:
			path.append(firstFile.getAbsolutePath());

			// Info:
			info.append("File Size: " + FormatHelper.formatNumber(firstFile.length()) + " bytes");
			info.append("    Modified: " + FormatHelper.formatDate(new Date(firstFile.lastModified())));
		}
		else if (size >= 2) {
			long totalSize = 0;
			for (int i = 0; i < size; i++) {
				File file = (File)files.get(i);
				// Each path is followed by a space, so two files give "a b " with a trailing
				// space.
				path.append(file.getAbsolutePath() + " ");
				totalSize += file.length();
			}
			info.append(size + " files selected, Total size: " + FormatHelper.formatNumber(totalSize) + " bytes");
		}
		
		// Without multi-selection the open button requires at most one file:
		if (!multiSelect) {
			// Example: with multi-select off and two files selected, Open is disabled; with zero
			// or one it is enabled.
			openButton.setEnabled(size <= 1);
		}
		
		pathField.setText(path.toString());
		statusLabel.setText(info.toString() + " ");
	}
	
	
	/**
	 * Shows folder statistics in the status label. 
	 */
	void showFolderStats(int dirs, int files, long bytes) {
		// Example: 3, 12 and 4096 give "Contains 3 subdirectories,  12 files,  4096 bytes." with
		// each number passed through FormatHelper.formatNumber.
		statusLabel.setText(
			"Contains " + FormatHelper.formatNumber(dirs) + " subdirectories" 
			+ ",  " + FormatHelper.formatNumber(files) + " files" 
			+ ",  " + FormatHelper.formatNumber(bytes) + " bytes.");
	}

	
	/**
	 * Marks the last component of the path as pending, without an anchor.
	 */
	void markPendingFiles(TreePath tPath) {
		// The list is cleared in place rather than replaced; a null anchor makes pasteFiles
		// copy the file.
		pendingFiles.clear();
		pendingFiles.add(tPath.getLastPathComponent());
		pendingAnchor = null;
	}


	/**
	 * Marks the last component of the path as pending, with an anchor.
	 */
	void markPendingWithAnchor(TreePath tPath) {
		pendingFiles.clear();
		pendingFiles.add(tPath.getLastPathComponent());
		// The anchor comes from SwingHelper.getAnchorPath, and pasteFiles passes it to
		// fileTree.refresh after a move.
		pendingAnchor = SwingHelper.getAnchorPath(tPath);
	}
	
	
	/**
	 * Marks the given files as pending, without an anchor. 
	 */
	void setPendingFiles(Object[] files) {
		// Arrays.asList gives a fixed-size view of the caller's array; wrapping it in a new
		// ArrayList lets pasteFiles remove and clear entries without touching that array.
		pendingFiles = new ArrayList(Arrays.asList(files));
		pendingAnchor = null;
	}

	
	/**
	 * Marks the given files as pending, anchored at the selected tree path. 
	 */
	void setPendingWithSelection(Object[] files) {
		pendingFiles = new ArrayList(Arrays.asList(files));
		// The anchor is the current tree selection and may be null, in which case the files are
		// treated as unanchored and get copied.
		pendingAnchor = fileTree.getSelectionPath();
	}
	
	
	/**
	 * Checks whether a file is pending with an anchor.
	 */
	boolean isPendingFile(File file) {
		// Only anchored (move-pending) files count, so unanchored files always give false even if
		// listed.
		return pendingAnchor != null && pendingFiles.contains(file);
	}

	
	/**
	 * Applies the pending files to the folder selected in the tree. 
	 */
	void pasteFiles() {
		// Nothing happens without pending files or a selected folder; the expansion state is
		// recorded before the refresh so it can be restored afterwards.
		TreePath tPath = fileTree.getSelectionPath();
		if (pendingFiles.size() == 0 || tPath == null) return;
		
		File dir = (File)tPath.getLastPathComponent();
		boolean expanded = fileTree.isExpanded(tPath);
		
		// Skip files that are the target folder or one of its ancestors:
		for (int p = pendingFiles.size(); p-- > 0; ) {
			// Walks from the target folder up to the root; a pending file equal to the target or
			// to any of its ancestors is dropped. Example: pending /a and target /a/b: /a/b then
			// /a is checked, /a matches and is removed. Going backwards keeps unvisited indices
			// valid after a removal.
			File file = (File)pendingFiles.get(p);
			for (File f = dir; f != null; f = f.getParentFile()) {
				if (f.equals(file)) {
					pendingFiles.remove(p);
					break;
				}
			}
		}
		
		// The array is built after the filtering above, so it may be empty if every pending file
		// was dropped.
		File[] files = (File[])pendingFiles.toArray(new File[pendingFiles.size()]);

		// Anchored files are handled once, others may be handled again:
		if (pendingAnchor != null) {
			// Anchored files are moved and then forgotten, so a second call with the same
			// selection does nothing.
			fileOps.moveFiles(files, dir);
			pendingFiles.clear();
		}
		else {
			// Unanchored files stay pending, so they can be copied again into another folder.
			fileOps.copyFiles(files, dir);
		}
		
		// Update the tree and caret location:
		if (pendingAnchor != null) {
			// The anchor is used for this refresh only and then cleared.
			fileTree.refresh(tPath, pendingAnchor);
			pendingAnchor = null;
		}
		else {
			fileTree.refresh(tPath);
		}
		// If the refresh collapsed a folder that was open before, it is expanded again.
		if (expanded && !fileTree.isExpanded(tPath)) {
			fileTree.expandPath(tPath);
		}
		fileTree.setSelectionPath(tPath);
		fileTree.requestFocus();
		// Reselecting and syncing reloads the file list and the path field for the target folder.
		syncPathFromTree();
	}

	
	/**
	 * An implementation of FileFilter.
	 * Uses a collection of extensions to filter files.
	 * A file is accepted if it has at least one extension from the collection (suffix semantics).
	 * A null collection accepts all files.
	 */
	final static class ExtensionFileFilter implements FileFilter  {

		/**
		 * Used as a combo box item: toString gives the dropdown text and accept checks only the
		 * file's name. A null extensions array accepts everything, while an empty array accepts
		 * nothing.
		 */
		String description;
		String[] extensions; // may be null


		/**
		 * Constructor.
		 */
		ExtensionFileFilter(String description, String[] extensions) {
			this.description = description;
			this.extensions = extensions;
		}


		/**
		 * Implements FileFilter.
		 */
		public boolean accept(File file) {
			if (extensions == null) return true;
			
			for (int e = extensions.length; e-- > 0;) {
				// endsWith is case-sensitive, so "DATA.ODB" does not match ".odb"; the name is
				// tested the same way for folders and files.
				if (file.getName().endsWith(extensions[e])) {
					return true;
				}
			}
			return false;
		}

		public String toString() {
			// The four trailing spaces pad the dropdown text.
			return description + "    ";
		}
	}

	// ConstFileFilters: 

	public static FileFilter allFilesFilter() {
		// Each call returns a new filter instance, so two calls give items that are distinct in
		// the combo box.
		return new ExtensionFileFilter("All Files (*.*):", null);
	}

	public static FileFilter odbFilesFilter() {
		return new ExtensionFileFilter("ODB Files (*.odb):", new String[]{".odb"});
	}

	public static FileFilter classFilesFilter() {
		return new ExtensionFileFilter("Class Files (*.class):", new String[]{".class"});
	}

	public static FileFilter htmlFilesFilter() {
		// Both ".htm" and ".html" are listed, so either suffix is accepted.
		return new ExtensionFileFilter("HTML Files (*.html; *.htm):", new String[]{".htm", ".html"});
	}

	public static FileFilter xmlFilesFilter() {
		return new ExtensionFileFilter("XML Files (*.xml):", new String[]{".xml"});
	}
	
	
	/**
	 * An image filter that slightly brightens an image.
	 * Example: new ImageIcon(Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), filter)));
	 */
	final static class LightenImageFilter extends RGBImageFilter {
		
		public LightenImageFilter() {
			// The filter depends only on the color, so the color table of an indexed image can be
			// filtered instead of every pixel.
			canFilterIndexColorModel = true;
		}
		
		/*
		 * Override the filterRGB parent method.
		 */
		public int filterRGB(int posX, int posY, int rgb) {
			
		   // Brighten increases the brightness by replacing each RGB component
		   //with an integer midway between the original value and 255:
		   int red = (rgb >> 16) & 0xFF;
		   int green = (rgb >> 8) & 0xFF;
		   int blue = rgb & 0xFF;
		   // The alpha byte is kept, and each channel moves halfway to 255 using integer division.
		   // Example: red 100 becomes 100 + 155/2 = 177, and 255 stays 255. Because + binds
		   // tighter than << and << tighter than |, each shifted sum lands in its own byte.
		   rgb = (rgb & 0xFF000000) | 
		   		(red + (255 - red)/2) << 16 |
		   		(green + (255 - green)/2) << 8 |
		   		(blue + (255 - blue)/2) << 0;

		   return rgb;
		}
	} 

	
	// A new filter and image are made on each call; the icon wraps the filtered image, not the
	// original.
	public static ImageIcon lightenIcon(Image image) {
		LightenImageFilter filter = new LightenImageFilter();
		FilteredImageSource src = new FilteredImageSource(image.getSource(), filter);
		return new ImageIcon(Toolkit.getDefaultToolkit().createImage(src));
	}
	

	/**
	 * Shows a popup menu for the current selection (hidden when the window is deactivated). 
	 */
	void showPopup(Component component, ContextMenu menu, Point p, boolean fitInWindow) {
		// With fitInWindow, if the point converted to dialog coordinates plus the menu height passes
		// the dialog's height, the point is moved up by that height. Example: height 600,
		// converted y 500 and menu 150 give 650 > 600, so p.y drops by 150. The caller's Point
		// object is changed in place.
		fileTree.cancelEditing();
		
		// Move the popup menu up if it doesn't fit the window:
		Dimension wSize = this.getSize();
		Dimension pSize = menu.getPopupMenu().getPreferredSize();
		if (fitInWindow && SwingUtilities.convertPoint(component, p, this).y + pSize.height > wSize.height) {
			p.y -= pSize.height;
		}

		menu.prepare();
		// Stored before showing so windowDeactivated can hide it.
		popupMenu = menu.getPopupMenu();
		popupMenu.show(component, p.x, p.y);
		menu.requestFocus();
	}
	

	/**
	 * Creates the components of the dialog and lays them out.
	 */
	void initComponents() {
		// Layout of the content pane: row 0 holds the header panel, row 1 the split pane, which
		// takes all extra height, rows 2 to 4 hold the path label with the read-only box, the path
		// field and the status line, and column 2 holds the Open/Cancel toolbar across rows 2 to
		// 4. Must run before the constructor's customizations, which use the fields created here.
		northPanel = new JPanel();
		pathPanel = new JPanel();
		JLabel dirLabel = new JLabel();
		dbToolbar = new JPanel();
		filterPanel = new JPanel();
		filterBox = new JComboBox<FileFilter>();
		dirToolbar = new JPanel();
		splitPane = new JSplitPane();
		treeScroll = new JScrollPane();
		fileTree = new FileTreePanel();
		JScrollPane fileScroll = new JScrollPane();
		fileList = new FileListPanel();
		JLabel pathLabel = new JLabel();
		readOnlyBox = new JCheckBox();
		pathField = new JTextField();
		statusLabel = new JLabel();
		JPanel toolbar = new JPanel();
		openButton = new JButton();
		cancelButton = new JButton();

		getContentPane().setLayout(new GridBagLayout());

		// The window manager's close button neither hides nor disposes the dialog by itself; main
		// switches this to dispose on close.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("File Chooser");
		setBackground((Color)UIManager.getDefaults().get("Panel.background"));
		northPanel.setLayout(new BorderLayout(10, 0));

		pathPanel.setLayout(new GridBagLayout());

		dirLabel.setText("Directory:");
		dirLabel.setBorder(new EmptyBorder(new Insets(2, 0, 0, 0)));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		pathPanel.add(dirLabel, gridBagConstraints);

		dbToolbar.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		pathPanel.add(dbToolbar, gridBagConstraints);

		northPanel.add(pathPanel, BorderLayout.WEST);

		filterPanel.setLayout(new GridBagLayout());

		filterBox.setBorder(new EmptyBorder(new Insets(2, 0, 0, 0)));
		filterBox.setMinimumSize(new Dimension(31, 16));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		filterPanel.add(filterBox, gridBagConstraints);

		dirToolbar.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		filterPanel.add(dirToolbar, gridBagConstraints);

		northPanel.add(filterPanel, BorderLayout.CENTER);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.insets = new Insets(12, 12, 0, 12);
		getContentPane().add(northPanel, gridBagConstraints);

		// A resize weight of 0.5 splits extra width evenly between the tree and the list, and both
		// have a minimum width of 180.
		splitPane.setResizeWeight(0.5);
		splitPane.setContinuousLayout(true);
		treeScroll.setMinimumSize(new Dimension(180, 22));
		fileTree.setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));
		treeScroll.setViewportView(fileTree);

		splitPane.setLeftComponent(treeScroll);

		fileScroll.setMinimumSize(new Dimension(180, 22));
		fileScroll.setViewportView(fileList);

		splitPane.setRightComponent(fileScroll);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		// Only the split pane has a nonzero weighty, so it alone grows when the dialog gets
		// taller.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(2, 12, 4, 12);
		getContentPane().add(splitPane, gridBagConstraints);

		pathLabel.setText("File Path:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(8, 12, 0, 0);
		getContentPane().add(pathLabel, gridBagConstraints);

		readOnlyBox.setText("Read Only");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
		gridBagConstraints.insets = new Insets(8, 0, 0, 12);
		getContentPane().add(readOnlyBox, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(2, 12, 8, 12);
		getContentPane().add(pathField, gridBagConstraints);

		statusLabel.setText(" ");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 12, 12, 12);
		getContentPane().add(statusLabel, gridBagConstraints);

		toolbar.setLayout(new GridBagLayout());

		openButton.setText("Open");
		openButton.setPreferredSize(new Dimension(73, 26));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.insets = new Insets(0, 0, 4, 0);
		toolbar.add(openButton, gridBagConstraints);

		cancelButton.setText("Cancel");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(4, 0, 0, 0);
		toolbar.add(cancelButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		// gridheight 3 makes the button column span the label, path and status rows on the right.
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridheight = 3;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(8, 8, 12, 12);
		getContentPane().add(toolbar, gridBagConstraints);
	}


	/**
	 * Test driver.
	 */
	public static void main(String args[]) {
		// Runs the dialog with no owner frame, a default FileOperations, a tree selection by
		// relative path, the .odb filter and the read-only box shown; setFileOperations comes
		// before any call that selects tree paths.
		FileChooserDialog dialog = new FileChooserDialog(null, true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setFileOperations(new FileOperations());
		dialog.selectTreePath("local-selected-path");
		dialog.addFilter(FileChooserDialog.odbFilesFilter());
		dialog.showReadOnlyBox();
		dialog.setVisible(true);
	}
}
