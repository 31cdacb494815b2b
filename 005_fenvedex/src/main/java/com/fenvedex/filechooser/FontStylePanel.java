/*
 * Edits the fonts and colours of the registered FontStyle elements: the left list draws each style
 * in its own font and colours, and the controls on the right change every selected style at once.
 * Selecting elements runs valueChanged, which loads each control with the value the selected
 * styles share, or a blank when they differ. Using a control runs actionPerformed, which writes
 * the change into each selected style, restores the selection, refreshes the preview and asks
 * AppContext to refresh styles. The updating flag keeps the control changes made by valueChanged
 * from being handled as user edits, and buildUi must run first because every other method uses the
 * fields it creates.
 */
package com.fenvedex.filechooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class FontStylePanel extends JPanel implements ListSelectionListener, ActionListener
{
    /**
     * Filled once in the constructor from the registry; actionPerformed reinstalls it after each
     * edit.
     */
    DefaultListModel elementModel = new DefaultListModel();
    /**
     * Set while valueChanged pushes values into the controls; actionPerformed returns at once
     * while it is set, because setSelectedItem on a combo fires action events.
     */
    boolean updating;
    
    /** Creates new form FontStylePanel */
    public FontStylePanel()
    {
        buildUi();
        
        this.elementList.setModel(elementModel);
        for (FontStyle style : StyleRegistry.getInstance().getStyles()) {
            elementModel.addElement(style);
        }
        this.elementList.setCellRenderer( new ElementCellRenderer() );
        
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] families = env.getAvailableFontFamilyNames();
        DefaultComboBoxModel comboModel = (DefaultComboBoxModel) faceCombo.getModel();
        for (String family : families) {
            // Families whose names contain "bold" or "italic" in any case are left out, because
            // the style is chosen separately in styleCombo.
            String lc = family.toLowerCase(Locale.ROOT);
            if ( lc.indexOf("bold") < 0 && lc.indexOf("italic") < 0 )
                comboModel.addElement(family);
        }
        
        // The listeners are attached only after the list and face combo are filled, so loading
        // them runs neither handler.
        elementList.getSelectionModel().addListSelectionListener(this);
            
        // Every button and combo in propertiesPanel, including both reset buttons, reports to
        // actionPerformed, which tells them apart by event source.
        for (Component component : propertiesPanel.getComponents()) {
            if (component instanceof JButton)
                ((JButton)component).addActionListener(this);
            else if (component instanceof JComboBox)
                ((JComboBox)component).addActionListener(this);
        }
        
        // Selecting the first element fires valueChanged, which loads the controls and the preview
        // with that style's values.
        this.elementList.setSelectedIndex(0);
        this.elementList.requestFocus();
    }
   
    /**
     * The three setters below ignore outside calls, so only the super calls in
     * getListCellRendererComponent change this label's colours and font.
     */
    static final class ElementCellRenderer extends JLabel implements ListCellRenderer
    {
        public ElementCellRenderer()
        {
            // Opaque, so the style's background colour is painted behind the text.
            setOpaque(true);
        }
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            if (value instanceof FontStyle) {
                FontStyle style = (FontStyle) value;
                super.setBackground( style.getBackgroundColor() );
                super.setForeground( style.getForegroundColor() );
                super.setFont( style.getFont() );
                setText( style.getDisplayName() );
            }
            else
                setText(value.toString());

            Border border;
            // Every variant is 3 pixels thick: unselected rows use one 3-pixel line, and selected
            // rows use 1 pixel (yellow when focused, the border colour otherwise) around 2 pixels
            // of blue, so selecting a row never shifts its text.
            if ( !isSelected )
                border = BorderFactory.createLineBorder( SwingHelper.getBorderColor(), 3);
            else if ( cellHasFocus )
                border = BorderFactory.createCompoundBorder( BorderFactory.createLineBorder(Color.yellow,1), BorderFactory.createLineBorder(Color.blue, 2));
            else
                border = BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( SwingHelper.getBorderColor(), 1),
                        BorderFactory.createLineBorder(Color.blue, 2));
            
            // Every row then gets a 1-pixel black line and 2 pixels of horizontal padding inside
            // that frame.
            border = BorderFactory.createCompoundBorder( border, BorderFactory.createLineBorder(Color.black,1) );
            border = BorderFactory.createCompoundBorder( border, BorderFactory.createEmptyBorder(0, 2, 0, 2) );
            
            setBorder(border);
            return this;
        }
        
        @Override
        public void setBackground(Color c)
        { }

        @Override
        public void setForeground(Color c)
        { }

        @Override
        public void setFont(Font font)
        { }
    }
    
    /**
     * Each property keeps its value when all selected styles agree and becomes a blank or gray
     * marker when they differ; an empty selection leaves every control blank or gray.
     */
    @SuppressWarnings("UnusedAssignment") // Keep explicit initial values
    @Override
    public void valueChanged(ListSelectionEvent event)
    {
        if (updating)
            return;
        
        updating = true;
        
        List selected = elementList.getSelectedValuesList();
        int n = selected.size();
        
        String face = null;
        // The first style sets the face and any different face turns it into ""; for example
        // "Arial Bold" and "Arial" both strip to "Arial" and stay "Arial", while "Arial" and
        // "Serif" give "".
        for (int i = 0; i < n; i++) {
            FontStyle style = (FontStyle) selected.get(i);
            String s = stripStyleSuffix( style.getFont().getName() );
            if (i == 0)
                face = s;
            else if (!s.equals(face))
                face = "";
        }
        // An uneditable JComboBox ignores setSelectedItem for an item not in its list, so the
        // combo is briefly made editable to show a blank or unlisted face.
        faceCombo.setEditable(true);
        faceCombo.setSelectedItem(face);
        faceCombo.setEditable(false);
        
        // -1 marks differing styles and an empty selection; it matches none of the cases below, so
        // styleName stays "".
        int style = -1;
        for (int i = 0; i < n; i++) {
            FontStyle fontStyle = (FontStyle) selected.get(i);
            int s = fontStyle.getFont().getStyle();
            if (i == 0)
                style = s;
            else if (style != s)
                style = -1;
        }
        
        String styleName = "";
        // The shared style is mapped to the styleCombo item with the same text.
        if (style == Font.PLAIN)
            styleName = "Plain";
        else if (style == Font.BOLD)
            styleName = "Bold";
        else if (style == Font.ITALIC)
            styleName = "Italic";
        else if (style == (Font.BOLD | Font.ITALIC))
            styleName = "Bold Italic";

        styleCombo.setEditable(true);
        styleCombo.setSelectedItem(styleName);
        styleCombo.setEditable(false);
        
        int size = -1;
        for (int i = 0; i < n; i++) {
            FontStyle fontStyle = (FontStyle) selected.get(i);
            int s = fontStyle.getFont().getSize();
            if (i == 0)
                size = s;
            else if (size != s)
                size = -1;
        }
        // A shared size is selected directly; the editable step is needed only to show the blank
        // for differing sizes.
        if (size >= 0)
            sizeCombo.setSelectedItem( Integer.toString(size) );
        else {
            sizeCombo.setEditable(true);
            sizeCombo.setSelectedItem("");
            sizeCombo.setEditable(false);
        }
        
        Object color = null;
        for (int i = 0; i < n; i++) {
            FontStyle fontStyle = (FontStyle) selected.get(i);
            Object c = fontStyle.getBackgroundOverride();
            // A missing override becomes the string "Auto", so styles that are all automatic
            // compare equal but never equal a Color; for example Auto with red gives null.
            if (c == null)
                c = "Auto";
            if (i == 0)
                color = c;
            else if (!c.equals(color))
                color = null;
        }
        // Only a shared explicit colour is shown on the button; differing or automatic colours
        // show gray.
        if (color instanceof Color)
            backgroundButton.setBackground((Color) color);
        else
            backgroundButton.setBackground(Color.gray);
        
        color = null;
        for (int i = 0; i < n; i++) {
            FontStyle fontStyle = (FontStyle) selected.get(i);
            Object c = fontStyle.getForegroundOverride();
            if (c == null)
                c = "Auto";
            if (i == 0)
                color = c;
            else if (!c.equals(color))
                color = null;
        }
        if (color instanceof Color)
            foregroundButton.setBackground((Color) color);
        else
            foregroundButton.setBackground(Color.gray);
        
        updatePreview();
        
        updating = false;
    }
    
    /**
     * Removes one trailing style word so a font name matches a family in faceCombo: "Arial Bold"
     * becomes "Arial" and "Dialog.italic" becomes "Dialog". Every check tests the original
     * lower-case name, and a name with no such ending is returned unchanged.
     */
    static String stripStyleSuffix(String face)
    {
        String lc = face.toLowerCase(Locale.ROOT);
        
        if ( lc.endsWith(" regular") )
            face = face.substring(0, face.length() - " regular".length() );
        
        if ( lc.endsWith(".italic") || lc.endsWith(" italic") )
            face = face.substring(0, face.length() - " italic".length() );
        
        if ( lc.endsWith(".bold") || lc.endsWith(" bold") )
            face = face.substring(0, face.length() - " bold".length() );
        
        if ( lc.endsWith(".bolditalic") || lc.endsWith(" bolditalic") )
            face = face.substring(0, face.length() - " bolditalic".length() );
        
        return face;
    }
    
    /**
     * Applies the control that fired the event to every selected style, working from the last one
     * back to the first.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        if (updating)
            return;
        List styles = elementList.getSelectedValuesList();
        int n = styles.size();
        // The indices are saved now because setModel below clears the selection.
        int[] indices = elementList.getSelectedIndices();
        
        Object target = event.getSource();
        String text = null;
        // The combos hold only String items, so the selection is read as the text used by the face
        // and size branches.
        if (target instanceof JComboBox)
            text = (String) ((JComboBox)target).getSelectedItem();
        
        Color color = null;
        if (target == backgroundButton) {
            color = JColorChooser.showDialog(this, "Choose Background Color", backgroundButton.getBackground());
            // Cancelling the colour chooser returns null and leaves every style unchanged.
            if (color == null)
                return;
        }
        else if (target == foregroundButton) {
            color = JColorChooser.showDialog(this, "Choose Foreground Color", foregroundButton.getBackground());
            if (color == null)
                return;
        }
        
        // Reset All switches the work list to every registered style and then takes the same path
        // as Reset.
        if (target == resetAllButton) {
            styles = Arrays.asList( StyleRegistry.getInstance().getStyles() );
            target = resetButton;
        }
        
        // n is counted again because styles may have been replaced by the full style list.
        n = styles.size();
        while (n-- > 0) {
            FontStyle style = (FontStyle) styles.get(n);
            Font font = style.getFont();
            
            // Reset to defaults
            if (target == resetButton)
                style.resetStyle();
            
            // Handle background
            else if (target == backgroundButton)
                style.setBackgroundColor(color);
            
            // Handle foreground
            else if (target == foregroundButton)
                style.setForegroundColor(color);
            
            // Handle face changes
            else if (target == faceCombo)
                style.setFont( new Font(text, font.getStyle(), font.getSize()) );

            // Handle size changes
            else if (target == sizeCombo)
                style.setFont( font.deriveFont(Float.parseFloat(text)) );
            
            // Handle style changes
            else if (target == styleCombo) {
                int s = -1;
                // Indices 0 to 3 follow the item order set in buildUi (Plain, Bold, Italic, Bold
                // Italic); any other index, such as -1 with nothing selected, throws
                // InternalException.
                switch ( styleCombo.getSelectedIndex() ) {
                    case 0: s = Font.PLAIN; break;
                    case 1: s = Font.BOLD; break;
                    case 2: s = Font.ITALIC; break;
                    case 3: s = Font.BOLD | Font.ITALIC; break;
                    default: throw new InternalException();
                }
                // deriveFont with an int changes only the style, while the float overload used for
                // size changes only the point size.
                style.setFont( font.deriveFont(s) );
            }
        }
        // setModel clears the selection; restoring the saved indices then fires valueChanged,
        // which reloads the controls from the edited styles.
        elementList.setModel(elementModel);
        elementList.setSelectedIndices(indices);
        
        updatePreview();
        
        // AppContext may have no instance, for example when the panel runs from showDemo, and then
        // the refresh is skipped.
        if ( AppContext.instance != null )
            AppContext.instance.refreshStyles();
        
        elementList.repaint();
    }
    
    /**
     * Shows the lowest-index selected style in the preview field; with nothing selected the field
     * keeps its last look.
     */
    void updatePreview()
    {
        FontStyle style = (FontStyle) elementList.getSelectedValue();
        if (style != null) {
            previewField.setFont( style.getFont() );
            previewField.setBackground( style.getBackgroundColor() );
            previewField.setForeground( style.getForegroundColor() );
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    void buildUi()
    {

        // Lays out two equal columns: the element list on the left, and on the right a
        // GridBagLayout of labelled controls with pairs sharing rows (size beside style,
        // background beside foreground, Reset beside Reset All).
        GridBagConstraints gridBagConstraints;

        JPanel elementPanel = new JPanel();
        JLabel elementLabel = new JLabel();
        JScrollPane elementScroll = new JScrollPane();
        elementList = new JList<FontStyle>();
        propertiesPanel = new JPanel();
        JLabel faceLabel = new JLabel();
        faceCombo = new JComboBox<String>();
        JLabel sizeLabel = new JLabel();
        sizeCombo = new JComboBox<String>();
        JLabel styleLabel = new JLabel();
        styleCombo = new JComboBox<String>();
        JLabel backgroundLabel = new JLabel();
        backgroundButton = new JButton();
        JLabel foregroundLabel = new JLabel();
        foregroundButton = new JButton();
        JLabel previewLabel = new JLabel();
        previewField = new JTextField();
        resetButton = new JButton();
        resetAllButton = new JButton();
        JPanel fillerPanel = new JPanel();

        setLayout(new GridLayout(1, 0));

        setBorder(new EmptyBorder(new Insets(4, 0, 0, 0)));
        elementPanel.setLayout(new BorderLayout(0, 4));

        elementPanel.setBorder(new EmptyBorder(new Insets(8, 8, 8, 4)));
        elementLabel.setText("Element:");
        elementPanel.add(elementLabel, BorderLayout.NORTH);

        // A fixed 28-pixel row height keeps the rows even whatever font each style uses.
        elementList.setFixedCellHeight(28);
        elementScroll.setViewportView(elementList);

        elementPanel.add(elementScroll, BorderLayout.CENTER);

        add(elementPanel);

        propertiesPanel.setLayout(new GridBagLayout());

        propertiesPanel.setBorder(new EmptyBorder(new Insets(8, 4, 8, 8)));
        faceLabel.setText("Font Face:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        propertiesPanel.add(faceLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 8, 0);
        propertiesPanel.add(faceCombo, gridBagConstraints);

        sizeLabel.setText("Font Size:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        propertiesPanel.add(sizeLabel, gridBagConstraints);

        // Sizes are strings, to match Integer.toString in valueChanged and Float.parseFloat in
        // actionPerformed.
        sizeCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "8", "9", "10", "11", "12", "14", "16", "18", "20" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        propertiesPanel.add(sizeCombo, gridBagConstraints);

        styleLabel.setText("Font Style:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 4, 0);
        propertiesPanel.add(styleLabel, gridBagConstraints);

        // This item order is the index order that actionPerformed maps to the Font style
        // constants.
        styleCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Plain", "Bold", "Italic", "Bold Italic" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 4, 8, 0);
        propertiesPanel.add(styleCombo, gridBagConstraints);

        backgroundLabel.setText("Background:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        propertiesPanel.add(backgroundLabel, gridBagConstraints);

        backgroundButton.setPreferredSize(new Dimension(34, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        propertiesPanel.add(backgroundButton, gridBagConstraints);

        foregroundLabel.setText("Foreground:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 4, 0);
        propertiesPanel.add(foregroundLabel, gridBagConstraints);

        foregroundButton.setPreferredSize(new Dimension(34, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 4, 8, 0);
        propertiesPanel.add(foregroundButton, gridBagConstraints);

        previewLabel.setText("Preview:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        propertiesPanel.add(previewLabel, gridBagConstraints);

        previewField.setText("Aa Bb Cc 123");
        previewField.setPreferredSize(new Dimension(65, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 8, 0);
        propertiesPanel.add(previewField, gridBagConstraints);

        resetButton.setText("Reset");
        resetButton.setPreferredSize(new Dimension(85, 26));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 8, 4);
        propertiesPanel.add(resetButton, gridBagConstraints);

        resetAllButton.setText("Reset All");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 8, 0);
        propertiesPanel.add(resetAllButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 2;
        // The empty panel in the last row takes all the extra height, which keeps the controls at
        // the top.
        gridBagConstraints.weighty = 1.0;
        propertiesPanel.add(fillerPanel, gridBagConstraints);

        add(propertiesPanel);

    }

    /**
     * Created by buildUi; actionPerformed compares the event source against these references to
     * choose the property to change.
     */
    JButton backgroundButton;
    JButton foregroundButton;
    JButton resetButton;
    JButton resetAllButton;
    JComboBox faceCombo;
    JComboBox sizeCombo;
    JComboBox styleCombo;
    JList elementList;
    JPanel propertiesPanel;
    JTextField previewField;

   
    /**
     * Opens the panel in its own frame, and closing that frame exits the JVM.
     */
    public static void showDemo(String[] args)
    {
        JFrame frame = new JFrame("Test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setBounds(100, 100, 500, 400);
        frame.getContentPane().add( new FontStylePanel() );
        frame.setVisible(true);
    }
}
