/*
 * Shows the non-directory files of one folder as a sorted list and lets the user create, cut,
 * copy, paste, delete and rename them in place. setDirectory, setFileFilter, setActions and
 * setFileOps supply the state that update and the commands read, and fileOps and directory are
 * used without null checks. Commands reach handleCommand from accelerators or the right-click
 * ContextMenu, and canHandle gates each one on a directory or a selection. Renaming lays the
 * RenameField over the selected cell, and beginRename and endRename share its renameTarget and
 * visibility as the state of the edit.
 */
package com.fenvedex.filechooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public final class FileListPanel extends JList implements ActionListener, MouseListener, CommandTarget
{      
    /**
     * Receives cut/copy state, popup display and double-click confirmation; the mouse handlers do
     * nothing while it is null.
     */
    FileChooserDialog actions;
    FileOperations fileOps;
    File directory;
    FileFilter fileFilter;
    
    /**
     * One editor is reused for every rename and is added to the list as a child when an edit
     * begins.
     */
    RenameField nameEditor = new RenameField();
    
    public FileListPanel()
    {
        init();
        this.setCellRenderer( new FileCellRenderer() );
        // A null layout lets beginRename place the rename field with exact pixel bounds over a
        // cell, with no layout manager moving it.
        this.setLayout(null);
                
        Command.EDIT_DELETE.registerAcceleratorFor(this);
        Command.EDIT_CUT.registerAcceleratorFor(this);
        Command.EDIT_COPY.registerAcceleratorFor(this);
        Command.EDIT_PASTE.registerAcceleratorFor(this);
        
        addMouseListener(this);
        
        addFocusListener( AppContext.instance.getFocusListener() );
                
        // The "F2" action command is what actionPerformed checks before starting a rename on the
        // focused list.
        this.registerKeyboardAction(this, "F2", KeyStroke.getKeyStroke(KeyEvent.VK_F2,0), JComponent.WHEN_FOCUSED);
    }
    
    public void setActions(FileChooserDialog actions)
    {
        this.actions = actions;
    }
    
    public void setFileOps(FileOperations fileOps)
    {
        this.fileOps = fileOps;
    }
    
    public void setDirectory(File directory)
    {
        this.directory = directory;
    }
    
    public void setFileFilter(FileFilter fileFilter)
    {
        this.fileFilter = fileFilter;
    }

    @Override
    public boolean handleCommand(Command command) throws IOException
    {
        if (!canHandle(command))
            return false;

        if ( command == Command.DB_CREATE )
        {
            File file = fileOps.createDatabase(directory);
            update();
            // update replaces the model and loses the selection, so the new file is selected again
            // and scrolled to before its name is opened for editing.
            setSelectedValue(file,true);
            
            beginRename();
        }
        
        else if ( command == Command.EDIT_CUT )
        {
            actions.setPendingWithSelection( getSelectedValues() );
            // Repaint so the renderer redraws the cut files with their lightened icons.
            repaint();
        }

        else if ( command == Command.EDIT_COPY )
        {
            actions.setPendingFiles( getSelectedValues() );
        }

        else if ( command == Command.EDIT_PASTE )
        {
            actions.pasteFiles();
        }

        else if ( command == Command.EDIT_DELETE || command == Command.DB_DELETE )
        {
            int result = SwingHelper.showConfirmDialog( AppContext.getMainFrame(), "Delete selected file[s] ?", "File Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
            // Answering anything but Yes reports the command as not handled, and nothing is
            // deleted.
            if (result != JOptionPane.YES_OPTION)
                return false;
            Object[] objects = getSelectedValues();
            File[] files = new File[objects.length];
            // getSelectedValues returns Object[], so the elements are copied into a File[] for
            // deleteFiles; update only ever fills the model with File objects.
            System.arraycopy(objects, 0, files, 0, objects.length);

            try {
                fileOps.deleteFiles(files);
            }
            finally {
                // Refreshing in finally keeps the list in line with the disk even when deleteFiles
                // throws partway, for example after removing two of three files.
                update();
            }
        }
        
        else if ( command == Command.EDIT_RENAME )
            beginRename();

        return true;
    }

    @Override
    public boolean canHandle(Command command)
    {
        // Creating and pasting act on the folder, so they need a directory but no selection; every
        // other command acts on selected files.
        if ( command == Command.DB_CREATE || command == Command.EDIT_PASTE )
            return directory != null;

        return getSelectedValue() != null;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        if ( "F2".equals(event.getActionCommand()) )
            beginRename();
    }

    @Override
    public void mouseClicked(MouseEvent event)
    {
        // Two or more clicks confirm the selection; the index check keeps a click that maps to no
        // row from confirming.
        if (actions != null && event.getClickCount() >= 2 && locationToIndex(event.getPoint()) >= 0)
            actions.confirmSelection();
    }

    @Override
    public void mousePressed(MouseEvent event)
    {
        if (actions == null)
            return;

        // isMetaDown and the right-button test widen the trigger, since isPopupTrigger is true on
        // press only on some platforms.
        if (event.isPopupTrigger() || event.isMetaDown() || SwingUtilities.isRightMouseButton(event)) {

            // Show an action menu for the selected file
            Point point = event.getPoint();

            // Update selection first
            int idx = locationToIndex(point);
            // Pressing a row that is already selected keeps the whole multi-selection, so the menu
            // acts on all selected files; an unselected row replaces the selection.
            if (idx >= 0 && !isSelectedIndex(idx))
                setSelectedIndex(idx);
            // Pressing outside any row clears the selection, so canHandle then reports the
            // per-file commands as unavailable.
            if (idx < 0)
                getSelectionModel().clearSelection();

            // Show our custom menu
            ContextMenu menu = new ContextMenu("", 0);
            menu.addCommand(Command.DB_CREATE);
            menu.addSeparator();
            menu.addCommand(Command.EDIT_CUT);
            menu.addCommand(Command.EDIT_COPY);
            menu.addCommand(Command.EDIT_PASTE);
            menu.addCommand(Command.EDIT_DELETE);
            menu.addSeparator();
            menu.addCommand(Command.EDIT_RENAME);
            menu.build();
            actions.showPopup(this, menu, point, true);
        }
    }

    @Override
    public void mouseEntered(MouseEvent event)
    { }

    @Override
    public void mouseExited(MouseEvent event)
    { }

    @Override
    public void mouseReleased(MouseEvent event)
    { }

    public void update()
    {
        ArrayList<File> files = new ArrayList<>();

        // A File subclass that also implements FileSource supplies its own file list instead of the
        // file system.
        if (directory instanceof FileSource) {

            // Ask the source for its files
            for (File file : ((FileSource)directory).getFiles())
                if (fileFilter == null || fileFilter.accept(file))
                    files.add(file);
        }
        else {

            // Read files from the current directory
            // list returns null when the path is not a readable directory, which leaves the list
            // empty.
            String[] entries = directory.list();
            if (entries != null)
                for (String entry : entries) {
                    File file = new File(directory, entry);
                    // Subdirectories are never shown; plain files are kept when there is no filter
                    // or the filter accepts them.
                    if (!file.isDirectory())
                        if (fileFilter == null || fileFilter.accept(file))
                            files.add(file);
                }
        }

        // Show sorted files
        Collections.sort(files);
        // setListData installs a new model, which drops the current selection; this is why callers
        // reselect after update.
        this.setListData( files.toArray() );
    }

    /**
     * Draws each file as its name beside a type icon, using the lightened icon for files that
     * actions reports as pending.
     */
    final class FileCellRenderer extends DefaultListCellRenderer implements Serializable
    {
        ImageIcon fileIcon = FormatHelper.loadIcon("file.gif");
        ImageIcon classIcon = FormatHelper.loadIcon("classFile.gif");
        ImageIcon dbIcon = FormatHelper.loadIcon("db.gif");

        ImageIcon pendingFileIcon = FileChooserDialog.lightenIcon( fileIcon.getImage() );
        ImageIcon pendingClassIcon = FileChooserDialog.lightenIcon( classIcon.getImage() );
        ImageIcon pendingDbIcon = FileChooserDialog.lightenIcon( dbIcon.getImage() );

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Values that are not File objects keep the default rendering.
            if (!(value instanceof File))
                return component;

            File file = (File)value;
            ((JLabel)component).setText( file.getName() );
            
            ImageIcon icon;
            String name = file.getName();
            boolean pending = actions != null && actions.isPendingFile(file);
            
            // Only the name's ending picks the icon: ".odb" gets the database icon, ".class" the
            // class icon, and anything else the plain file icon.
            if ( name.endsWith(".odb") )
                icon = pending ? pendingDbIcon : dbIcon;

            else if ( name.endsWith(".class") )
                icon = pending ? pendingClassIcon : classIcon;

            else
                icon = pending ? pendingFileIcon : fileIcon;

            // A new panel on each call puts the icon west of the default label, so the label's
            // selection colours still apply to the name.
            JPanel panel = new JPanel();
            panel.setLayout( new BorderLayout() );
            panel.add( new JLabel(icon), BorderLayout.WEST );
            panel.add( component, BorderLayout.CENTER );
            return panel;
        }
    }
    
    public void beginRename()
    {
        File file = (File) getSelectedValue();
        if (file == null)
            return;
        
        nameEditor.setText( file.getName() );
        // The target is kept here because the selection may change before endRename runs.
        nameEditor.renameTarget = file;
            
        int index = getSelectedIndex();
        if (index < 0)
            index = 0;
        // Clipping to the visible rectangle keeps the editor inside the viewport when the cell is
        // partly scrolled out.
        Rectangle r = getCellBounds(index,index).intersection( getVisibleRect() );
        // For example a cell at x 0 and width 200 gives an editor at x 16 and width 184, leaving
        // the icon visible.
        r.x += 16; r.width -= 16; // Skip the image part
        nameEditor.setBounds(r);
        
        this.add(nameEditor);
        nameEditor.setVisible(true);
        nameEditor.requestFocus();
        nameEditor.selectAll();
    }
    
    public void endRename(String newName)
    {
        // Enter hides the field, and the focus loss that follows calls this again; a hidden editor
        // means the edit is already over, so that second call is ignored.
        if (!nameEditor.isVisible())
            return;
        
        nameEditor.setVisible(false);
        if (newName == null)
            return; // Escape
        
        try {            
            // A name with no dot gets the database extension: "test" becomes "test.odb", while
            // "test.txt" is kept as typed.
            if ( newName.indexOf('.') < 0 )
                newName += ".odb";
            
            // An unchanged name skips both the rename and the list refresh.
            if ( !nameEditor.renameTarget.getName().equals(newName) ) {
                File file = fileOps.renameFile(nameEditor.renameTarget, newName);
                update();
                // Reselect because update cleared the selection, then return focus from the hidden
                // editor to the list.
                setSelectedValue(file, true);
                requestFocus();
            }
        }
        catch( Exception ex ) {
            // Failures are reported to the user, and the list keeps its previous contents.
            AppContext.showError("File Operation Error", ex);
        }
    }
    
    /**
     * Enter and loss of focus commit the typed name through endRename, and Escape cancels it.
     */
    final class RenameField extends JTextField implements FocusListener, ActionListener
    {
        File renameTarget;

        RenameField()
        {
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.black, 1),
                    BorderFactory.createEmptyBorder(1, 1, 1, 1)));
            
            this.addFocusListener(this);
            
            this.registerKeyboardAction(this, "ENTER", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), JComponent.WHEN_FOCUSED);
            this.registerKeyboardAction(this, "ESC", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), JComponent.WHEN_FOCUSED);
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            if ( "ENTER".equals(event.getActionCommand()) )
                endRename( getText() );

            else if ( "ESC".equals(event.getActionCommand()) ) {
                endRename(null);
                // Escape hides the field that held focus, so focus is moved back to the list
                // explicitly.
                FileListPanel.this.requestFocus();
            }
        }
        
        @Override
        public void focusGained(FocusEvent event)
        { }

        @Override
        public void focusLost(FocusEvent event)
        {
            endRename( getText() );
        }
    }
    
    // Intentionally blank
    void init()
    { }
}
