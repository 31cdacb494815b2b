package gui;

import DataAccess.Details;
import DataAccess.Main;
import DataAccess.Schools;
import DataAccess.Teams;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ixbeZo.Calculator;
import ixbeZo.Surface;

/**
 * Main window of the glider calculator. Nearly all widget fields are static, and each getter
 * creates its widget only while the field is still null. So each widget is created once per JVM,
 * and a second MainFrame would share the existing widgets rather than get its own. The calculation
 * and check methods read and write these fields directly, so initGUI must have built them before
 * any handler runs.
 */
public class MainFrame extends javax.swing.JFrame {
	private static final long serialVersionUID = 8782593603699270081L;
	static JTextField TailArm;
	static JComboBox jComboBoxTailArmCoeff; //Coefficients used in finding the Tail Arm
	static JLabel LabelTailArmCoeff; //Label for combo box
	static JRadioButton jRadioButtonConventionalTail;
	private JButton jButton3;
	private JButton jButton1;
	private JLabel jLabel36;
	private JLabel jLabel35;
	private JComboBox TeamsComboBox;
	private JComboBox SchoolsComboBox;
	private JPanel jPanel2;
	private JButton SaveButton;
	private JSlider VTailAngleSlider;
	private JButton jButton2;
	static MyCanvas myCanvas1;
	static JPanel jPanel3;
	static JPanel jPanelLeft;
	static JTextField SSFTextField;
	static JTextField EDATextField;
	static JTextField Panel3Angle;
	static JTextField Panel2Angle;
	static JTextField Panel1Angle;
	static JTextField Panel3Length;
	static JTextField Panel2Length;
	static JTextField Panel1Length;
	static JLabel LabelSSF;
	static JLabel jLabel34;
	static JLabel jLabel33;
	static JLabel jLabel32;
	static JLabel jLabel31;
	static JLabel jLabel30;
	static JLabel jLabel29;
	static JPanel jPanelDihedralSSF;
	static JLabel jLabel28;
	static JLabel jLabel27;
	static JFormattedTextField VTailVertActualArea;
	static JFormattedTextField VTailHorzActualArea;
	static JFormattedTextField VTailTargetVertArea;
	static JFormattedTextField VTailTargetHorzArea;
	static JLabel jLabel26;
	static JLabel jLabel25;
	static JFormattedTextField VTailAngle;
	static JLabel jLabel24;
	static JLabel jLabel23;
	static JFormattedTextField VTailTrailingEdge;
	static JFormattedTextField VTailTipChord;
	static JLabel jLabel22;
	static JLabel jLabel21;
	static JFormattedTextField VTailRootChord;
	static JFormattedTextField VTailLeadingEdge;
	static JLabel jLabel20;
	static JLabel jLabelVTail;
	static JPanel jPanelVTail;
	static ButtonGroup buttonGroup1; //Used to constrain the buttons (only one should be selected)
	static JPanel ConventionalTailVert; //Panel containing the vertical stabiliser inputs
	static JPanel VertCoeff; //Panel containing the vertical stabiliser coefficient and suggested area
	static JLabel jLabel13; //Label for the tail type radio buttons
	static JRadioButton jRadioButtonVTail; //Radio button for V-Tail
	static JPanel HorzStab; //Panel with the tail arm coefficient and tail arm
	static JPanel TailTypeChooser; //Panel with the Tail-type chooser
	static JPanel jPanelConventionalTailHorizontal; //Panel to hold the Horizontal tail 
	static JTextField WingMAC; //Text box for the Mean Aerodynamic Chord value
	static JTextField WingAspectRatio; //Text box for the Aspect Ratio of the wing
	static JLabel LabelMAC; //"MAC" label
	static JLabel LabelAspectRatio; //"Aspect Ratio" label
	static JTextField WingArea; //Text box for the area of the wing
	static JLabel Area;
	static JFormattedTextField TipChord;
	static JFormattedTextField RootChord;
	static JFormattedTextField LeadingEdge;
	static JFormattedTextField TrailingEdge;
	static JLabel LabelTipChord;
	static JLabel LabelRootChord;
	static JLabel LabelLeadingEdge;
	static JLabel LabelTrailingEdge;
	static JLabel WingLabel;
	static JPanel jPanel1;
	static JLabel jLabel19;
	static JLabel jLabel18;
	static JFormattedTextField VertStabTrailingEdge;
	static JLabel jLabel17;
	static JTextField VertStabArea;
	static JLabel jLabel16;
	static JFormattedTextField VertStabLeadingEdge;
	static JLabel jLabel15;
	static JTextField VertStabAspectRatio;
	static JLabel jLabel14;
	static JFormattedTextField VertStabRootChord;
	static JLabel LabelHorzStabCoeff;
	static JComboBox HorzStabCoeff;
	static JLabel LabelSuggestedHorzStabArea;
	static JTextField TargetHorzStabArea;
	static JLabel jLabel9;
	static JTextField HorzStabArea;
	static JTextField HorzStabAspectRatio;
	static JLabel jLabel8;
	static JLabel jLabel7;
	static JTextField HorzStabMAC;
	static JLabel jLabel6;
	static JLabel jLabel5;
	static JLabel jLabel4;
	static JFormattedTextField HorzStabTrailingEdge;
	static JFormattedTextField HorzStabLeadingEdge;
	static JLabel jLabel3;
	static JLabel jLabel2;
	static JFormattedTextField HorzStabRootChord;
	static JFormattedTextField HorzStabTipChord;
	static JLabel jLabel12;
	static JFormattedTextField VertStabTipChord;
	static JTextField TargetVertStabArea;
	static JLabel jLabel11;
	static JComboBox jComboBoxVertStabCoeff;
	static JLabel jLabel10;
	static JLabel jLabel1;
	static JLabel LabelTailArm;
	static AbstractAction WingCalcs;
	/**
	 * The schools loaded in the constructor. The schools combo takes its own array copy once, so
	 * later changes to this list are not shown there.
	 */
	List<Schools> Output;

	/**
	* Main method of the class
	*/
	public static void main(String[] args) {
		// Construction and display are queued onto the event dispatch thread, where Swing expects
		// components to be created and changed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MainFrame inst = new MainFrame();
				inst.setLocationRelativeTo(null); //setLocationRelativeTo to null causes the window appear in the centre of the screen rather than the top left hand corner
				inst.setVisible(true); //Makes the window visible
				inst.setTitle("Glider Calcs"); //Titles the window
				// The icon path is resolved against the working directory. Toolkit.getImage loads
				// lazily, so a missing file leaves the default icon rather than throwing here.
				inst.setIconImage(Toolkit.getDefaultToolkit().getImage("Logo.png")); //Defines the icon to be put on the top left of the window
			}
		});
	}
	
	/**
	* MainFrame Constructor
	*/
	public MainFrame() {
		// The look and feel is set before initGUI so that every component is created with it. The
		// Windows look-and-feel class exists only on Windows JREs. Elsewhere the call throws, the
		// stack trace is printed, and the default look is kept.
		try {
			//Tells Java to use the Windows Look and Feel
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Output must be filled before initGUI, because building the schools combo box calls
		// Output.toArray(). Swapping these two lines would make that getter run on a null list.
		Output = Main.SchoolsList(); //The schools list is generated and put into Output
		initGUI();
	}
	
	/**
	* Initializes the GUI
	*/
	private void initGUI() {
		try {
			FlowLayout thisLayout = new FlowLayout(); //Creates a flow layout (so all windows are directly beside each other)
			thisLayout.setAlignment(FlowLayout.LEFT); //Aligns the windows to the left
			getContentPane().setLayout(thisLayout);
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			// getJPanel3 builds the whole component tree through the lazy getters, so every static
			// widget exists once this call returns.
			getContentPane().add(getJPanel3());
			pack();
			// pack sizes the frame to its preferred layout first; this line then replaces that
			// size with a fixed 806 by 887 window.
			setSize(806, 887); //Size of the window AKA how big it looks when it opens up
			
			/*Set the Tail Type choices to their defaults*/
			jPanelConventionalTailHorizontal.setVisible(true);
			// Panel visibility doubles as the tail-type state: the tail-arm handler checks
			// jPanelConventionalTailHorizontal.isVisible() to choose between the actual and the
			// target horizontal area. These defaults must match the radio button that
			// getJRadioButtonConventionalTail preselects. Its setSelected(true) runs before its
			// listener is attached and fires nothing.
			ConventionalTailVert.setVisible(true);
			jPanelVTail.setVisible(false);
			
			//Sets the initial V-Tail angle to 90 degrees, matching the slider's default
			VTailAngle.selectAll();
			// The slider is given 90 before its change listener is attached, so no stateChanged
			// event ever copies that starting value. This line fills the read-only angle field by
			// hand so VTailCalcs has an angle before the slider is first moved. If the slider's
			// initial value changes, this string must change with it.
			VTailAngle.replaceSelection("90");
		} catch (Exception e) {
			// A failure here is only printed. The rest of initGUI is skipped, and main still shows
			// the frame.
			e.printStackTrace();
		}
	}

	/**
	 * Lazily builds a named action that recomputes wing area, aspect ratio and MAC. Its body
	 * repeats WingCalcs(), except that MACLocnFinderX receives the full trailing and leading edges
	 * here, while WingCalcs() passes half of each. So the two can show different MAC values for
	 * the same input.
	 */
	public AbstractAction getWingCalcs() {
		if(WingCalcs == null) { //Checks if this is the first time the code has been called
			WingCalcs = new AbstractAction("WingCalcs", null) {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent evt) {
					
					if (TrailingEdge.getText().trim().length() > 0 && LeadingEdge.getText().trim().length() >0 && RootChord.getText().trim().length() >0 && TipChord.getText().trim().length() >0) { //Checks that there is text in all of the text boxes
						NumberFormat df = new DecimalFormat("0.###"); //Formats the number appearing in the textboxes
						df.setMinimumFractionDigits(2);
						df.setMaximumFractionDigits(2);
						df.setRoundingMode(RoundingMode.DOWN);
						
						Surface Wing = new Surface(); //Assigns the variable names which it can use. Everything defined as a "...Surface" uses the same names
						//Deinfition of the wing initial variables
						double TE = Double.parseDouble(TrailingEdge.getText());
						double LE = Double.parseDouble(LeadingEdge.getText());
						double RC = Double.parseDouble(RootChord.getText());
						double TC = Double.parseDouble(TipChord.getText());
						//Sets the wing variables
						Wing.TrailingEdge = TE;
						Wing.LeadingEdge = LE;
						Wing.RootChord = RC;
						Wing.TipChord = TC;
						//Calls methods to calculate the data
						Wing.Area = Calculator.AreaCalculator(Wing.TrailingEdge, Wing.LeadingEdge, Wing.RootChord, Wing.TipChord);
						Wing.AspectRatio = Calculator.AspectRatioCalculator(Wing.TrailingEdge, Wing.Area);
						double MACPosnX = Calculator.MACLocnFinderX(Wing.TrailingEdge, Wing.LeadingEdge, Wing.RootChord, Wing.TipChord);
						Wing.MAC = Calculator.FindChordatPoint(Wing.TrailingEdge, Wing.LeadingEdge, Wing.RootChord, Wing.TipChord, MACPosnX);
						//Changes the data in all the text boxes to what was calculated
						WingArea.selectAll(); //Selects all the text in the textbox
						WingArea.replaceSelection(df.format(Wing.Area)); //Replaces the selected text with the variable Wing.Area using the formatting defined in the NumberFormat df
						WingAspectRatio.selectAll();
						WingAspectRatio.replaceSelection(df.format(Wing.AspectRatio));
						WingMAC.selectAll();
						WingMAC.replaceSelection(df.format(Wing.MAC));	
					}
				}
			};
		}
		return WingCalcs;
	}
	
	/**
	 * 
	 * @return TargetHorzStabArea
	 */
	private JTextField getTargetHorzStabArea() {
		if (TargetHorzStabArea == null) { //Checks if this is the first time the code has been called
			TargetHorzStabArea = new JTextField(); //A new text field is created to hold the target horizontal stabiliser area in
			TargetHorzStabArea.setEditable(false);
		}
		return TargetHorzStabArea;
	}

	/**
	* Method that is activated when the text box that gives the trailing edge of the wing loses focus
	* @param evt
	*/
	private void TrailingEdgeFocusLost(FocusEvent evt) { 
		// Each wing handler recalculates first and then repaints, so the canvas draws the new
		// values.
		WingCalcs();
		myCanvas1.repaint();
	}
	
	/**
	* Method that is activated when the text box that gives the leading edge of the wing loses focus
	* @param evt
	*/
	private void LeadingEdgeFocusLost(FocusEvent evt) {
		WingCalcs();
		myCanvas1.repaint();
	}

	/**
	* Method that is activated when the text box that gives the root chord of the wing loses focus
	* @param evt
	*/
	private void RootChordFocusLost(FocusEvent evt) {
		WingCalcs();
		myCanvas1.repaint();
	}
	
	/**
	* Method that is activated when the text box that gives the tip chord of the wing loses focus
	* @param evt
	*/
	private void TipChordFocusLost(FocusEvent evt) {
		WingCalcs();
		myCanvas1.repaint();
	}
	
	/**
	* Method to calculate the area, aspect ratio and MAC of the wing
	*/
	public void WingCalcs() {
		// Runs only when all four wing inputs are non-blank after trimming. Otherwise the three
		// outputs keep their previous values. Text that is present but not a number still reaches
		// Double.parseDouble and throws NumberFormatException out of the calling focus handler.
		if (TrailingEdge.getText().trim().length() > 0 && LeadingEdge.getText().trim().length() >0 && RootChord.getText().trim().length() >0 && TipChord.getText().trim().length() >0) {
			NumberFormat df = new DecimalFormat("0.###");
			df.setMinimumFractionDigits(2);
			df.setMaximumFractionDigits(2);
			// RoundingMode.DOWN truncates toward zero instead of rounding: 12.349 shows as "12.34"
			// and -0.567 as "-0.56". Two fraction digits are always shown, so 3 becomes "3.00".
			// The pattern has no grouping, so 1234.5 becomes "1234.50" and parses back.
			df.setRoundingMode(RoundingMode.DOWN);
			
			Surface Wing = new Surface();
			// Each input is read with getText(), so the raw typed text is parsed, not the
			// formatted field's committed value.
			double TE = Double.parseDouble(TrailingEdge.getText());
			double LE = Double.parseDouble(LeadingEdge.getText());
			double RC = Double.parseDouble(RootChord.getText());
			double TC = Double.parseDouble(TipChord.getText());
			Wing.TrailingEdge = TE;
			Wing.LeadingEdge = LE;
			Wing.RootChord = RC;
			Wing.TipChord = TC;
			Wing.Area = Calculator.AreaCalculator(Wing.TrailingEdge, Wing.LeadingEdge, Wing.RootChord, Wing.TipChord);
			// The trailing-edge value acts as the span throughout this class. It feeds the aspect
			// ratio here, is halved for the semi-span in CheckPanelLengths and the dihedral
			// panels, and is passed as the wing span to TargetVertStabArea.
			Wing.AspectRatio = Calculator.AspectRatioCalculator(Wing.TrailingEdge, Wing.Area);
			double MACPosnX = Calculator.MACLocnFinderX(Wing.TrailingEdge/2, Wing.LeadingEdge/2, Wing.RootChord, Wing.TipChord); //Uses half of the leading and trailing edges (one side of the wing)
			Wing.MAC = Calculator.FindChordatPoint(Wing.TrailingEdge, Wing.LeadingEdge, Wing.RootChord, Wing.TipChord, MACPosnX);
			// selectAll followed by replaceSelection replaces the whole content of the field
			// rather than appending to it.
			WingArea.selectAll();
			WingArea.replaceSelection(df.format(Wing.Area)); //Replaces the selected text with the variable Wing.Area using the defined NumberFormat df
			WingAspectRatio.selectAll();
			WingAspectRatio.replaceSelection(df.format(Wing.AspectRatio));
			// Other handlers parse WingArea and WingMAC back from these fields. WingCalcs() calls
			// neither the coefficient handlers nor the checks, so targets derived from the wing
			// reflect the wing as it was when a coefficient was last picked.
			WingMAC.selectAll();
			WingMAC.replaceSelection(df.format(Wing.MAC));		
		}
	}
	
	/**
	 * Each call opens a new DatabaseFrame; frames opened earlier stay open.
	 */
	public void OpenDatabaseFrame() { //Creation of new database page
		DatabaseFrame inst = new DatabaseFrame();
		inst.setLocationRelativeTo(null);
		inst.setVisible(true);
	}
	
	public void HorzStabCalcs() { //Method for calculating the Horizontal Stabiliser Area, Aspect Ratio, and MAC
		// Same blank-input rule and output format as WingCalcs(). The area written here feeds
		// CheckHorzArea and, for a conventional tail, the tail-arm calculation.
		if (HorzStabTrailingEdge.getText().trim().length() > 0 && HorzStabLeadingEdge.getText().trim().length() >0 && HorzStabRootChord.getText().trim().length() >0 && HorzStabTipChord.getText().trim().length() >0) {
			NumberFormat df = new DecimalFormat("0.###");
			df.setMinimumFractionDigits(2);
			df.setMaximumFractionDigits(2);
			df.setRoundingMode(RoundingMode.DOWN);
			
			Surface HorzStab = new Surface(); //Assigns the variable names which it can use. Everything defined as a "...Surface" uses the same names
			//Definition of the initial horizontal stabiliser variables
			double TE = Double.parseDouble(HorzStabTrailingEdge.getText());
			double LE = Double.parseDouble(HorzStabLeadingEdge.getText());
			double RC = Double.parseDouble(HorzStabRootChord.getText());
			double TC = Double.parseDouble(HorzStabTipChord.getText());
			HorzStab.TrailingEdge = TE;
			HorzStab.LeadingEdge = LE;
			HorzStab.RootChord = RC;
			HorzStab.TipChord = TC;
			HorzStab.Area = Calculator.AreaCalculator(HorzStab.TrailingEdge, HorzStab.LeadingEdge, HorzStab.RootChord, HorzStab.TipChord);
			HorzStab.AspectRatio = Calculator.AspectRatioCalculator(HorzStab.TrailingEdge, HorzStab.Area);
			double MACPosnX = Calculator.MACLocnFinderX(HorzStab.TrailingEdge, HorzStab.LeadingEdge, HorzStab.RootChord, HorzStab.TipChord);
			HorzStab.MAC = Calculator.FindChordatPoint(HorzStab.TrailingEdge, HorzStab.LeadingEdge, HorzStab.RootChord, HorzStab.TipChord, MACPosnX);
			//Changes the data in all the text boxes to the respective data which was calculated
			HorzStabArea.selectAll();
			HorzStabArea.replaceSelection(df.format(HorzStab.Area));
			HorzStabAspectRatio.selectAll();
			HorzStabAspectRatio.replaceSelection(df.format(HorzStab.AspectRatio));
			HorzStabMAC.selectAll();
			HorzStabMAC.replaceSelection(df.format(HorzStab.MAC));
		}	
	}
	
	public void VertStabCalcs() { //Method for calculating the Vertical Stabiliser Area and Aspect Ratio
		if (VertStabTrailingEdge.getText().trim().length() > 0 && VertStabLeadingEdge.getText().trim().length() >0 && VertStabRootChord.getText().trim().length() >0 && VertStabTipChord.getText().trim().length() >0) {
			NumberFormat df = new DecimalFormat("0.###");
			df.setMinimumFractionDigits(2);
			df.setMaximumFractionDigits(2);
			df.setRoundingMode(RoundingMode.DOWN);
			
			Surface VertStab = new Surface(); //Assigns the variable names which it can use. Everything defined as a "...Surface" uses the same names
			//Definition of the initial Vertical TAil variables
			double TE = Double.parseDouble(VertStabTrailingEdge.getText());
			double LE = Double.parseDouble(VertStabLeadingEdge.getText());
			double RC = Double.parseDouble(VertStabRootChord.getText());
			double TC = Double.parseDouble(VertStabTipChord.getText());
			VertStab.TrailingEdge = TE;
			VertStab.LeadingEdge = LE;
			VertStab.RootChord = RC;
			VertStab.TipChord = TC;
			VertStab.Area = Calculator.AreaCalculator(VertStab.TrailingEdge, VertStab.LeadingEdge, VertStab.RootChord, VertStab.TipChord);
			VertStab.AspectRatio = Calculator.AspectRatioCalculator(VertStab.TrailingEdge, VertStab.Area);
			double MACPosnX = Calculator.MACLocnFinderX(VertStab.TrailingEdge, VertStab.LeadingEdge, VertStab.RootChord, VertStab.TipChord);
			VertStab.MAC = Calculator.FindChordatPoint(VertStab.TrailingEdge, VertStab.LeadingEdge, VertStab.RootChord, VertStab.TipChord, MACPosnX);
			//Changes the data in all the text boxes to the respective data which was calculated
			VertStabArea.selectAll();
			VertStabArea.replaceSelection(df.format(VertStab.Area));
			VertStabAspectRatio.selectAll();
			VertStabAspectRatio.replaceSelection(df.format(VertStab.AspectRatio));
		}	
	}
	
	public void VTailCalcs() { //Method for calculating the VTail Area
		// The angle field is read-only. Only the slider handler and initGUI write it, so its text
		// is normally a whole number from 45 to 135.
		if (VTailTrailingEdge.getText().trim().length() > 0 && VTailLeadingEdge.getText().trim().length() >0 && VTailRootChord.getText().trim().length() >0 && VTailTipChord.getText().trim().length() >0 && VTailAngle.getText().trim().length() >0) {
			NumberFormat df = new DecimalFormat("0.###");
			df.setMinimumFractionDigits(2);
			df.setMaximumFractionDigits(2);
			df.setRoundingMode(RoundingMode.DOWN);	
			
			Surface VTail = new Surface(); //Assigns the variable names which it can use. Everything defined as a "...Surface" uses the same names
			//Defines the inital V-Tail variables
			double TE = Double.parseDouble(VTailTrailingEdge.getText());
			double LE = Double.parseDouble(VTailLeadingEdge.getText());
			double RC = Double.parseDouble(VTailRootChord.getText());
			double TC = Double.parseDouble(VTailTipChord.getText());
			double Angle = Double.parseDouble(VTailAngle.getText());
			VTail.TrailingEdge = TE;
			VTail.LeadingEdge = LE;
			VTail.RootChord = RC;
			VTail.TipChord = TC;
			
			double VTailAreaHorz = Calculator.VTailHorizontal(VTail.TrailingEdge, VTail.LeadingEdge, VTail.RootChord, VTail.TipChord, Angle); //Calls the VTailHorizontal method to calculate the horizontal area
			double VTailAreaVert = Calculator.VTailVertical(VTail.TrailingEdge, VTail.LeadingEdge, VTail.RootChord, VTail.TipChord, Angle); //Calls the VTailVertical method to calculate the vertical area
			
			//Changes the data in the text boxes to the appropriate data which was calculated
			VTailVertActualArea.selectAll();
			// CheckVTailAreas parses these two fields back. That is why every V-tail handler calls
			// VTailCalcs before the check.
			VTailVertActualArea.replaceSelection(df.format(VTailAreaVert));
			VTailHorzActualArea.selectAll();
			VTailHorzActualArea.replaceSelection(df.format(VTailAreaHorz));		
			
		}	
	}
	
	public void DihedralCalcs() {//Method for calculating the EDA and SSF given the inputs
		// Only the six panel fields are checked for blanks, but the four wing inputs and TailArm
		// are parsed as well. A blank in any of those throws NumberFormatException out of the
		// focus handler. TailArm stays blank until a tail-arm coefficient is picked or a value is
		// typed, so EDA and SSF appear only after that step.
		if (Panel1Length.getText().trim().length() > 0 && Panel1Angle.getText().trim().length() >0 && Panel2Length.getText().trim().length() >0 && Panel2Angle.getText().trim().length() >0 && Panel3Length.getText().trim().length() >0 && Panel3Angle.getText().trim().length() >0) {
			NumberFormat df = new DecimalFormat("0.###");
			df.setMinimumFractionDigits(2);
			df.setMaximumFractionDigits(2);
			df.setRoundingMode(RoundingMode.DOWN);	
			
			double doubleTrailingEdge = Double.parseDouble(TrailingEdge.getText()); //Wing Trailing Edge dimensions
			double doubleLeadingEdge = Double.parseDouble(LeadingEdge.getText()); //Wing Leading Edge dimensions
			double doubleRootChord = Double.parseDouble(RootChord.getText()); //Wing Root Chord dimenions
			double doubleTipChord = Double.parseDouble(TipChord.getText()); //Wing Tip Chord dimension
			double doubleTailArm = Double.parseDouble(TailArm.getText()); //Tail Arm Dimensions
			
			double P1L = Double.parseDouble(Panel1Length.getText()); //Panel 1 Length
			double P1A = Double.parseDouble(Panel1Angle.getText()); //Panel 1 Angle
			double P2L = Double.parseDouble(Panel2Length.getText()); //Panel 2 Length
			double P2A = Double.parseDouble(Panel2Angle.getText()); //Panel 2 Angle
			double P3L = Double.parseDouble(Panel3Length.getText()); //Panel 3 Length
			double P3A = Double.parseDouble(Panel3Angle.getText()); //Panel 3 Angle
			
			double EDA = Calculator.EDA(doubleTrailingEdge, doubleLeadingEdge, doubleRootChord, doubleTipChord, P1L, P2L, P3L, P1A, P2A, P3A); //Calls the EDA method to calculate the EDA
			// SSF takes the EDA computed on the line above, so EDA must be calculated first.
			double SSF = Calculator.SSF(doubleTrailingEdge, EDA, doubleTailArm); //Calls the SSF method to calculate the SSF
			
			//Sets the text boxes field to the data which was calculated
			EDATextField.selectAll();
			EDATextField.replaceSelection(df.format(EDA));
			SSFTextField.selectAll();
			SSFTextField.replaceSelection(df.format(SSF));
			
		}
	}
	
	/**
	 * Colours all three length fields white when their sum equals half the trailing-edge value,
	 * and red otherwise. Example: a trailing edge of 1200 gives a semi-span of 600. Lengths 200,
	 * 250 and 150 sum to 600 and turn white; 200, 250 and 100 turn red. While any of the three is
	 * blank, the colours are left unchanged. The trailing edge itself is not checked for blanks
	 * before parsing.
	 */
	public void CheckPanelLengths() { //Method checks that the panel lengths add up to the semi-span of the wing
		if (Panel1Length.getText().trim().length() > 0 && Panel2Length.getText().trim().length() >0 && Panel3Length.getText().trim().length() >0) { //Checks that all of the text fields are filled in - otherwise doesn't know what to do
			Color ColourCorrect = Color.white;
			Color ColourIncorrect = Color.red;
			
			double doubleTotalPanelLength = Double.parseDouble(Panel1Length.getText()) + Double.parseDouble(Panel2Length.getText()) + Double.parseDouble(Panel3Length.getText()); //Adds up the lengths of the three panels
			double doubleSemiSpan = Double.parseDouble(TrailingEdge.getText())/2; //Half the span of the wing
			System.out.println(doubleTotalPanelLength);
			System.out.println(doubleSemiSpan);
			
			//Sets the colour of the text field depending on if the length of the panels adds up to the semi-span
			if (doubleTotalPanelLength == doubleSemiSpan) {
				Panel1Length.setBackground(ColourCorrect);
				Panel2Length.setBackground(ColourCorrect);
				Panel3Length.setBackground(ColourCorrect);
			} else {
				Panel1Length.setBackground(ColourIncorrect);
				Panel2Length.setBackground(ColourIncorrect);
				Panel3Length.setBackground(ColourIncorrect);
			}
		}		
	}
	
	/**
	 * Equal areas count as sufficient: a field turns red only when its actual value is below the
	 * target. The horizontal and vertical fields are coloured independently. The emptiness test
	 * here does not trim, unlike the calculation guards.
	 */
	public void CheckVTailAreas() { //Method checks that the Area of the V-Tail is at least as big as it needs to be 
		if (VTailHorzActualArea.getText().length() > 0 && VTailVertActualArea.getText().length() >0 && VTailTargetHorzArea.getText().length() >0 && VTailTargetVertArea.getText().length() >0 ) {
			Color ColourCorrect = Color.white;
			Color ColourIncorrect = Color.red;
			
			double doubleHorzTargetArea = Double.parseDouble(VTailTargetHorzArea.getText());
			double doubleHorzActualArea = Double.parseDouble(VTailHorzActualArea.getText());
			double doubleVertTargetArea = Double.parseDouble(VTailTargetVertArea.getText());
			double doubleVertActualArea = Double.parseDouble(VTailVertActualArea.getText());
			
			//Horizontal Area Check and change the colour of the text field due to the result (red being bad)
			if (doubleHorzActualArea < doubleHorzTargetArea) {
				VTailHorzActualArea.setBackground(ColourIncorrect);
			} else {
				
				VTailHorzActualArea.setBackground(ColourCorrect);
			}
			
			//Vertical Area Check and change the colour of the text field due to the result (red being bad)
			if (doubleVertActualArea < doubleVertTargetArea) {
				VTailVertActualArea.setBackground(ColourIncorrect);
			} else {
				
				VTailVertActualArea.setBackground(ColourCorrect);
			}		
		}		
	}
	
	/**
	 * Same rule for the conventional horizontal stabiliser: an area equal to the target stays
	 * white.
	 */
	public void CheckHorzArea() { //Method to check that the actual Horizontal Stabiliser Area is more than the target area
		if (HorzStabArea.getText().length() > 0 && TargetHorzStabArea.getText().length() >0) {
			Color ColourCorrect = Color.white;
			Color ColourIncorrect = Color.red;
			
			double doubleHorzActualArea = Double.parseDouble(HorzStabArea.getText()); //Actual Horizontal Stabiliser Area
			double doubleHorzTargetArea = Double.parseDouble(TargetHorzStabArea.getText()); //Target Horizontal Stabiliser Area
			
			//Change the colour of the text field depending on the result
			if (doubleHorzActualArea < doubleHorzTargetArea) {
				HorzStabArea.setBackground(ColourIncorrect);
			} else {
				HorzStabArea.setBackground(ColourCorrect);
			}	
		}		
	}
	
	public void CheckVertArea() { //Method to check that the acutal Vertical Tailis large enough
		if (VertStabArea.getText().length() > 0 && TargetVertStabArea.getText().length() >0 ) {
			Color ColourCorrect = Color.white;
			Color ColourIncorrect = Color.red;
			
			double doubleVertActualArea = Double.parseDouble(VertStabArea.getText()); //Actual Vertical Tail Area
			double doubleVertTargetArea = Double.parseDouble(TargetVertStabArea.getText()); //Target Vertical Tail Area
			
			//Change the colour of the text field depending on the result (red being bad)
			if (doubleVertActualArea < doubleVertTargetArea) {
				VertStabArea.setBackground(ColourIncorrect);
			} else {
				VertStabArea.setBackground(ColourCorrect);
			}	
		}		
	}
	
	private JLabel getLabelSuggestedHorzStabArea() {
		if (LabelSuggestedHorzStabArea == null) {
			LabelSuggestedHorzStabArea = new JLabel();
			LabelSuggestedHorzStabArea.setText("Suggested Horizontal Stabiliser Area");
			LabelSuggestedHorzStabArea.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return LabelSuggestedHorzStabArea;
	}
	
	private JComboBox getHorzStabCoeff() {
		if (HorzStabCoeff == null) {
			// Coefficients run from 0.10 to 0.16 in steps of 0.01. The listener is attached after
			// the model is set, so the first entry being preselected triggers nothing. The target
			// area stays blank until the user picks an entry.
			ComboBoxModel HorzStabCoeffModel = 
					new DefaultComboBoxModel<>(
							new String[] { "0.10", "0.11", "0.12", "0.13", "0.14", "0.15", "0.16" });
			HorzStabCoeff = new JComboBox<>();
			HorzStabCoeff.setModel(HorzStabCoeffModel);
			HorzStabCoeff.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					HorzStabCoeffActionPerformed(evt);
				}
			});
		}
		return HorzStabCoeff;
	}
	
	private JLabel getLabelHorzStabCoeff() {
		if (LabelHorzStabCoeff == null) {
			LabelHorzStabCoeff = new JLabel();
			LabelHorzStabCoeff.setText("Horz Stab Coeff'");
			LabelHorzStabCoeff.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return LabelHorzStabCoeff;
	}
	
	/**
	 * Writes the same target into the conventional target field and the V-tail target field, so
	 * either tail type compares against it. Nothing happens while the wing area is blank. Since
	 * WingCalcs() does not call this method, the target reflects the wing area at the moment a
	 * coefficient was last picked.
	 */
	private void HorzStabCoeffActionPerformed(ActionEvent evt) { //Method to calculate the target Horizontal Stabiliser Area when the Horizontal Stabiliser coefficient is changed
		if (WingArea.getText().trim().length() > 0) {
			NumberFormat df = new DecimalFormat("0.###");
			df.setMinimumFractionDigits(2);
			df.setMaximumFractionDigits(2);
			df.setRoundingMode(RoundingMode.DOWN);	
			
			double doubleWingArea = Double.parseDouble(WingArea.getText());
			// The model holds strings, so the cast holds, and "0.12" parses to 0.12.
			String stringHorzCoeff = (String) HorzStabCoeff.getSelectedItem(); //Takes the selected coefficient as a string
			double doubleHorzStabCoeff = Double.parseDouble(stringHorzCoeff); //Takes the name and changes it to a double
			
			double doubleTargetHorzStabArea = Calculator.TargetHorzStabArea(doubleHorzStabCoeff, doubleWingArea);
			TargetHorzStabArea.selectAll();
			TargetHorzStabArea.replaceSelection(df.format(doubleTargetHorzStabArea));
			VTailTargetHorzArea.selectAll();
			VTailTargetHorzArea.replaceSelection(df.format(doubleTargetHorzStabArea));
		}
	}
	
	private JLabel getLabelTailArmCoeff() {
		if (LabelTailArmCoeff == null) {
			LabelTailArmCoeff = new JLabel();
			LabelTailArmCoeff.setText("Tail Arm Coeff'");
			LabelTailArmCoeff.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return LabelTailArmCoeff;
	}
	
	private JComboBox getJComboBoxTailArmCoeff() {
		if (jComboBoxTailArmCoeff == null) {
			// Tail-arm coefficients run from 0.6 to 1.1 in steps of 0.1. As with the horizontal
			// coefficient, the preselected first entry fires no event, so the tail arm stays blank
			// until an entry is picked.
			ComboBoxModel jComboBoxTailArmCoeffModel = 
					new DefaultComboBoxModel<>(
							new String[] { "0.6", "0.7", "0.8", "0.9", "1.0",  "1.1" });
			jComboBoxTailArmCoeff = new JComboBox<>();
			jComboBoxTailArmCoeff.setModel(jComboBoxTailArmCoeffModel);
			jComboBoxTailArmCoeff.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					jComboBoxTailArmCoeffActionPerformed(evt);
				}
			});			
		}
		return jComboBoxTailArmCoeff;
	}
	
	/**
	 * The tail-arm field is left editable. A typed value is used as it stands by DihedralCalcs and
	 * the vertical coefficient handler, until picking a tail-arm coefficient overwrites it.
	 */
	private JTextField getTailArm() {
		if(TailArm == null) {
			TailArm = new JTextField();
		}
		return TailArm;
	}
	
	private JLabel getLabelTailArm() {
		if(LabelTailArm == null) {
			LabelTailArm = new JLabel();
			LabelTailArm.setText("Tail Arm");
			LabelTailArm.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return LabelTailArm;
	}
	
	/**
	 * There is no blank check here. WingMAC and WingArea must already hold numbers. So must
	 * HorzStabArea for a conventional tail, or TargetHorzStabArea for a V-tail. Otherwise
	 * Double.parseDouble throws NumberFormatException. In practice the wing, then the horizontal
	 * coefficient (and for a conventional tail the horizontal stabiliser inputs), must be filled
	 * in before a tail-arm coefficient is picked.
	 */
	private void jComboBoxTailArmCoeffActionPerformed(ActionEvent evt) { //Method that calculates and sets the tail arm every time the Tail Arm Coeff is changed
		NumberFormat df = new DecimalFormat("0.###");
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
		df.setRoundingMode(RoundingMode.DOWN);	
		
		String stringTailArmCoeff = (String) jComboBoxTailArmCoeff.getSelectedItem(); //The selected tail arm coeff is taken as a string 
		double doubleTailArmCoeff = Double.parseDouble(stringTailArmCoeff); //The tail arm coeff is changed to a double
		double doubleWingMAC = Double.parseDouble(WingMAC.getText()); //The Mean Aerodynamic Chord
		
		double doubleWingArea = Double.parseDouble(WingArea.getText()); //The wing area  
		// Panel visibility stands in for the selected tail type. It is set only by the two
		// radio-button handlers and by initGUI.
		if(jPanelConventionalTailHorizontal.isVisible()) { //If it is visible then use the actual horizontal stabiliser area
			double doubleHorzStabArea = Double.parseDouble(HorzStabArea.getText()); //The Horizontal Stabiliser Area
			
			double doubleTailArm = Calculator.TailArmFinder(doubleTailArmCoeff, doubleWingMAC, doubleWingArea, doubleHorzStabArea);
			TailArm.selectAll();
			TailArm.replaceSelection(df.format(doubleTailArm));	
		} else { //If it is not visible (so it is a V-Tail rather than a conventional tail)
			double doubleHorzStabArea = Double.parseDouble(TargetHorzStabArea.getText()); //The TARGET horizontal tail area
			
			double doubleTailArm = Calculator.TailArmFinder(doubleTailArmCoeff, doubleWingMAC, doubleWingArea, doubleHorzStabArea);
			TailArm.selectAll();
			TailArm.replaceSelection(df.format(doubleTailArm));	
		}		
	}
	
	private JLabel getJLabel1() {
		if(jLabel1 == null) {
			jLabel1 = new JLabel();
			jLabel1.setText("Tip Chord");
			jLabel1.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel1;
	}
	
	private JFormattedTextField getHorzStabTipChord() {
		if(HorzStabTipChord == null) {
			HorzStabTipChord = new JFormattedTextField(new DecimalFormat("0.###")); 
			HorzStabTipChord.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					HorzStabTipChordFocusLost(evt);
				}
			});			
		}
		return HorzStabTipChord;
	}
	
	/**
	 * Recalculates before checking, so CheckHorzArea compares the freshly written area with the
	 * target.
	 */
	private void HorzStabTipChordFocusLost(FocusEvent evt) {
		HorzStabCalcs();
		myCanvas1.repaint();
		CheckHorzArea();
	}
	
	private JFormattedTextField getHorzStabRootChord() {
		if(HorzStabRootChord == null) {
			HorzStabRootChord = new JFormattedTextField(new DecimalFormat("0.###")); //Make the Horizontal Root Chord Update once the box loses focus
			HorzStabRootChord.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					HorzStabRootChordFocusLost(evt);
				}
			});	
		}
		return HorzStabRootChord;
	}
	
	private void HorzStabRootChordFocusLost(FocusEvent evt) {
		HorzStabCalcs();
		myCanvas1.repaint();
		CheckHorzArea();
	}
	
	private JLabel getJLabel2() {
		if(jLabel2 == null) {
			jLabel2 = new JLabel();
			jLabel2.setText("Root Chord");
			jLabel2.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel2;
	}
	
	private JLabel getJLabel3() {
		if(jLabel3 == null) {
			jLabel3 = new JLabel();
			jLabel3.setText("Leading Edge");
			jLabel3.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel3;
	}
	
	private JFormattedTextField getHorzStabLeadingEdge() {
		if(HorzStabLeadingEdge == null) {
			HorzStabLeadingEdge = new JFormattedTextField(new DecimalFormat("0.###"));
			HorzStabLeadingEdge.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					HorzStabLeadingEdgeFocusLost(evt);
				}
			});
		}
		return HorzStabLeadingEdge;
	}
	
	private void HorzStabLeadingEdgeFocusLost(FocusEvent evt) {
		HorzStabCalcs();
		myCanvas1.repaint();
		CheckHorzArea();
	}
	
	private JFormattedTextField getHorzStabTrailingEdge() {
		if(HorzStabTrailingEdge == null) {
			HorzStabTrailingEdge = new JFormattedTextField(new DecimalFormat("0.###"));
			HorzStabTrailingEdge.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					HorzStabTrailingEdgeFocusLost(evt);
				}
			});
		}
		return HorzStabTrailingEdge;
	}
	
	private void HorzStabTrailingEdgeFocusLost(FocusEvent evt) {
		HorzStabCalcs();
		myCanvas1.repaint();
		CheckHorzArea();
	}
	
	private JLabel getJLabel4() {
		if(jLabel4 == null) {
			jLabel4 = new JLabel();
			jLabel4.setText("Trailing Edge");
			jLabel4.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel4;
	}
	
	private JLabel getJLabel5() {
		if(jLabel5 == null) {
			jLabel5 = new JLabel();
			jLabel5.setText("Horizontal Stabiliser:");
			jLabel5.setFont(new Font("Segoe UI",Font.ITALIC,12));
		}
		return jLabel5;
	}
	
	private JLabel getJLabel6() {
		if(jLabel6 == null) {
			jLabel6 = new JLabel();
			jLabel6.setText("Glider Calcs");
			jLabel6.setFont(new Font("Segoe UI",Font.PLAIN,16));
		}
		return jLabel6;
	}
	
	private JTextField getHorzStabMAC() {
		if(HorzStabMAC == null) {
			HorzStabMAC = new JTextField();
			HorzStabMAC.setEditable(false);
		}
		return HorzStabMAC;
	}
	
	private JLabel getJLabel7() {
		if(jLabel7 == null) {
			jLabel7 = new JLabel();
			jLabel7.setText("MAC");
			jLabel7.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel7;
	}
	
	private JLabel getJLabel8() {
		if(jLabel8 == null) {
			jLabel8 = new JLabel();
			jLabel8.setText("Aspect Ratio");
			jLabel8.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel8;
	}
	
	private JTextField getHorzStabAspectRatio() {
		if(HorzStabAspectRatio == null) {
			HorzStabAspectRatio = new JTextField();
			HorzStabAspectRatio.setEditable(false);
		}
		return HorzStabAspectRatio;
	}
	
	private JTextField getHorzStabArea() {
		if(HorzStabArea == null) {
			HorzStabArea = new JTextField();
			HorzStabArea.setEditable(false);
		}
		return HorzStabArea;
	}
	
	private JLabel getJLabel9() {
		if(jLabel9 == null) {
			jLabel9 = new JLabel();
			jLabel9.setText("Area");
			jLabel9.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel9;
	}
	
	private JLabel getJLabel10() {
		if(jLabel10 == null) {
			jLabel10 = new JLabel();
			jLabel10.setText("Vert Stab Coeff'");
			jLabel10.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel10;
	}
	
	private JComboBox getJComboBoxVertStabCoeff() {
		if(jComboBoxVertStabCoeff == null) {
			ComboBoxModel jComboBoxVertStabCoeffModel = 
					new DefaultComboBoxModel<>(new String[] { "0.020", "0.025", "0.030", "0.035" });
			jComboBoxVertStabCoeff = new JComboBox<>();
			jComboBoxVertStabCoeff.setModel(jComboBoxVertStabCoeffModel);
			jComboBoxVertStabCoeff.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					jComboBoxVertStabCoeffActionPerformed(evt);
				}
			});
		}
		return jComboBoxVertStabCoeff;
	}
	
	private JLabel getJLabel11() {
		if(jLabel11 == null) {
			jLabel11 = new JLabel();
			jLabel11.setText("Suggested Vertical Stabiliser Area");
			jLabel11.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel11;
	}
	
	private JTextField getTargetVertStabArea() {
		if(TargetVertStabArea == null) {
			TargetVertStabArea = new JTextField();
			TargetVertStabArea.setEditable(false);
		}
		return TargetVertStabArea;
	}
	
	/**
	 * No blank check either: the trailing edge, wing area and tail arm must all be numeric, or
	 * NumberFormatException is thrown. So the tail-arm coefficient has to be chosen before this
	 * one. The result is written to both the conventional and the V-tail target fields, so
	 * switching tail type keeps the same vertical target.
	 */
	private void jComboBoxVertStabCoeffActionPerformed(ActionEvent evt) { //Method that calculates and sets the target vertical area every time the Vertical Stabiliser Coeff is changed

		NumberFormat df = new DecimalFormat("0.###");
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
		df.setRoundingMode(RoundingMode.DOWN);	
		
		String stringVertCoeff = (String) jComboBoxVertStabCoeff.getSelectedItem();
		double doubleVertCoeff = Double.parseDouble(stringVertCoeff);
		double doubleWingSpan = Double.parseDouble(TrailingEdge.getText()); //The wing span is needed to calculate the vertical stabiliser area
		double doubleWingArea = Double.parseDouble(WingArea.getText());
		double doubleTailArm = Double.parseDouble(TailArm.getText());
		
		double doubleVertStabArea = Calculator.TargetVertStabArea(doubleVertCoeff, doubleWingSpan, doubleWingArea, doubleTailArm); //Area of the Vertical Stabiliser
		
		TargetVertStabArea.selectAll();
		TargetVertStabArea.replaceSelection(df.format(doubleVertStabArea)); //Sets the suggested Vertical Tail Area
		
		VTailTargetVertArea.selectAll();
		VTailTargetVertArea.replaceSelection(df.format(doubleVertStabArea)); //Changes the TARGET V-Tail vertical area
	}
	
	private JFormattedTextField getVertStabTipChord() {
		if(VertStabTipChord == null) {
			VertStabTipChord = new JFormattedTextField(new DecimalFormat("0.###"));
			VertStabTipChord.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VertStabTipChordFocusLost(evt);
				}
			});
		}
		return VertStabTipChord;
	}
	
	/**
	 * Same order for the vertical stabiliser: area first, then CheckVertArea.
	 */
	private void VertStabTipChordFocusLost(FocusEvent evt) {
		VertStabCalcs();
		myCanvas1.repaint();
		CheckVertArea();
	}
	
	private JLabel getJLabel12() {
		if(jLabel12 == null) {
			jLabel12 = new JLabel();
			jLabel12.setText("Tip Chord");
			jLabel12.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel12;
	}
	
	private JFormattedTextField getVertStabRootChord() {
		if(VertStabRootChord == null) {
			VertStabRootChord = new JFormattedTextField(new DecimalFormat("0.###"));
			VertStabRootChord.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VertStabRootChordFocusLost(evt);
				}
			});
		}
		return VertStabRootChord;
	}
	
	private void VertStabRootChordFocusLost(FocusEvent evt) {
		VertStabCalcs();
		myCanvas1.repaint();
		CheckVertArea();
	}
	
	private JLabel getJLabel14() {
		if(jLabel14 == null) {
			jLabel14 = new JLabel();
			jLabel14.setText("Root Chord");
			jLabel14.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel14;
	}
	
	private JTextField getVertStabAspectRatio() {
		if(VertStabAspectRatio == null) {
			VertStabAspectRatio = new JTextField();
			VertStabAspectRatio.setEditable(false);
		}
		return VertStabAspectRatio;
	}
	
	private JLabel getJLabel15() {
		if(jLabel15 == null) {
			jLabel15 = new JLabel();
			jLabel15.setText("Aspect Ratio");
			jLabel15.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel15;
	}
	
	private JFormattedTextField getVertStabLeadingEdge() {
		if(VertStabLeadingEdge == null) {
			VertStabLeadingEdge = new JFormattedTextField(new DecimalFormat("0.###"));
			VertStabLeadingEdge.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VertStabLeadingEdgeFocusLost(evt);
				}
			});
		}
		return VertStabLeadingEdge;
	}
	
	private void VertStabLeadingEdgeFocusLost(FocusEvent evt) {
		VertStabCalcs();
		myCanvas1.repaint();
		CheckVertArea();
	}
	
	private JLabel getJLabel16() {
		if(jLabel16 == null) {
			jLabel16 = new JLabel();
			jLabel16.setText("Leading Edge");
			jLabel16.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel16;
	}
	
	private JTextField getVertStabArea() {
		if(VertStabArea == null) {
			VertStabArea = new JTextField();
			VertStabArea.setEditable(false);
		}
		return VertStabArea;
	}
	
	private JLabel getJLabel17() {
		if(jLabel17 == null) {
			jLabel17 = new JLabel();
			jLabel17.setText("Area");
			jLabel17.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel17;
	}
	
	private JFormattedTextField getVertStabTrailingEdge() {
		if(VertStabTrailingEdge == null) {
			VertStabTrailingEdge = new JFormattedTextField(new DecimalFormat("0.###"));
			VertStabTrailingEdge.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VertStabTrailingEdgeFocusLost(evt);
				}
			});
		}
		return VertStabTrailingEdge;
	}
	
	private void VertStabTrailingEdgeFocusLost(FocusEvent evt) {
		VertStabCalcs();
		myCanvas1.repaint();
		CheckVertArea();
	}
	
	private JLabel getJLabel18() {
		if(jLabel18 == null) {
			jLabel18 = new JLabel();
			jLabel18.setText("Trailing Edge");
			jLabel18.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel18;
	}
	
	private JLabel getJLabel19() {
		if(jLabel19 == null) {
			jLabel19 = new JLabel();
			jLabel19.setText("Vertical Stabiliser:");
			jLabel19.setFont(new Font("Segoe UI",Font.ITALIC,12));
		}
		return jLabel19;
	}
	
	private JPanel getJPanel1() {
		if(jPanel1 == null) {
			jPanel1 = new JPanel();
			// Four equal FILL columns. The title, input, output and combo rows take their
			// preferred height, and the label rows share the remaining space. A constraint reads
			// "column, row". Four numbers give a span from the first cell to the second, so "0, 0,
			// 1, 0" covers columns 0 and 1 of row 0.
			TableLayout jPanel1Layout = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED}});
			jPanel1Layout.setHGap(5);
			jPanel1Layout.setVGap(5);
			jPanel1.setLayout(jPanel1Layout);
			// The parent's FlowLayout resizes this panel to its preferred size, so this setSize
			// has no lasting effect.
			jPanel1.setSize(300,300);
			jPanel1.setPreferredSize(new java.awt.Dimension(297, 151));
			jPanel1.add(getWingLabel(), "0, 0, 1, 0");
			jPanel1.add(getLabelTrailingEdge(), "0, 1");
			jPanel1.add(getLabelLeadingEdge(), "1, 1");
			jPanel1.add(getLabelRootChord(), "2, 1");
			jPanel1.add(getLabelTipChord(), "3, 1");
			jPanel1.add(getTrailingEdge(), "0, 2");
			jPanel1.add(getLeadingEdge(), "1, 2");
			jPanel1.add(getRootChord(), "2, 2");
			jPanel1.add(getTipChord(), "3, 2");
			jPanel1.add(getArea(), "0, 3");
			jPanel1.add(getWingArea(), "0, 4");
			jPanel1.add(getLabelAspectRatio(), "1, 3");
			jPanel1.add(getLabelMAC(), "2, 3");
			jPanel1.add(getWingAspectRatio(), "1, 4");
			jPanel1.add(getWingMAC(), "2, 4");
			jPanel1.add(getLabelHorzStabCoeff(), "0, 5");
			jPanel1.add(getLabelSuggestedHorzStabArea(), "1, 5, 3, 5");
			jPanel1.add(getHorzStabCoeff(), "0, 6");
			jPanel1.add(getTargetHorzStabArea(), "1, 6");
		}
		return jPanel1;
	}
	
	private JLabel getWingLabel() {
		if(WingLabel == null) {
			WingLabel = new JLabel();
			WingLabel.setText("Wing:");
			WingLabel.setFont(new Font("Segoe UI",Font.ITALIC,12));
		}
		return WingLabel;
	}
	
	private JLabel getLabelTrailingEdge() {
		if(LabelTrailingEdge == null) {
			LabelTrailingEdge = new JLabel();
			LabelTrailingEdge.setText("Trailing Edge");
			LabelTrailingEdge.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return LabelTrailingEdge;
	}
	
	private JLabel getLabelLeadingEdge() {
		if(LabelLeadingEdge == null) {
			LabelLeadingEdge = new JLabel();
			LabelLeadingEdge.setText("Leading Edge");
			LabelLeadingEdge.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return LabelLeadingEdge;
	}
	
	private JLabel getLabelRootChord() {
		if(LabelRootChord == null) {
			LabelRootChord = new JLabel();
			LabelRootChord.setText("Root Chord");
			LabelRootChord.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return LabelRootChord;
	}
	
	private JLabel getLabelTipChord() {
		if(LabelTipChord == null) {
			LabelTipChord = new JLabel();
			LabelTipChord.setText("Tip Chord");
			LabelTipChord.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return LabelTipChord;
	}
	
	private JFormattedTextField getTrailingEdge() { 
		if(TrailingEdge == null) {
			TrailingEdge = new JFormattedTextField(new DecimalFormat("0.###")); //Makes the text box update once it losses focus
			TrailingEdge.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					TrailingEdgeFocusLost(evt);
				}
			});
		}
		return TrailingEdge;
	}
	
	private JFormattedTextField getLeadingEdge() {
		if(LeadingEdge == null) {
			LeadingEdge = new JFormattedTextField(new DecimalFormat("0.###")); //Leading Edge update
			LeadingEdge.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					LeadingEdgeFocusLost(evt);
				}
			});
		}
		return LeadingEdge;
	}
	
	private JFormattedTextField getRootChord() {
		if(RootChord == null) {
			RootChord = new JFormattedTextField(new DecimalFormat("0.###")); //Root Chord update
			RootChord.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					RootChordFocusLost(evt);
				}
			});
		}
		return RootChord;
	}
	
	private JFormattedTextField getTipChord() {
		if(TipChord == null) {
			TipChord = new JFormattedTextField(new DecimalFormat("0.###")); //Tip Chord Update
			TipChord.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					TipChordFocusLost(evt);
				}
			});
		}
		return TipChord;
	}
	
	private JLabel getArea() {
		if(Area == null) {
			Area = new JLabel();
			Area.setText("Area");
			Area.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return Area;
	}
	
	private JTextField getWingArea() {
		if(WingArea == null) {
			WingArea = new JTextField();
			WingArea.setEditable(false);
		}
		return WingArea;
	}
	
	private JLabel getLabelAspectRatio() {
		if(LabelAspectRatio == null) {
			LabelAspectRatio = new JLabel();
			LabelAspectRatio.setText("Aspect Ratio");
			LabelAspectRatio.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return LabelAspectRatio;
	}
	
	private JLabel getLabelMAC() {
		if(LabelMAC == null) {
			LabelMAC = new JLabel();
			LabelMAC.setText("MAC");
			LabelMAC.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return LabelMAC;
	}
	
	private JTextField getWingAspectRatio() {
		if(WingAspectRatio == null) {
			WingAspectRatio = new JTextField();
			WingAspectRatio.setEditable(false);
		}
		return WingAspectRatio;
	}
	
	private JTextField getWingMAC() {
		if(WingMAC == null) {
			WingMAC = new JTextField();
			WingMAC.setEditable(false);
		}
		return WingMAC;
	}
	
	private JPanel getJPanelConventionalTailHorizontal() {
		if(jPanelConventionalTailHorizontal == null) {
			jPanelConventionalTailHorizontal = new JPanel();
			TableLayout jPanelConventionalTailHorizontalLayout = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.FILL, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED}});
			jPanelConventionalTailHorizontalLayout.setHGap(5);
			jPanelConventionalTailHorizontalLayout.setVGap(5);
			jPanelConventionalTailHorizontal.setLayout(jPanelConventionalTailHorizontalLayout);
			jPanelConventionalTailHorizontal.add(getJLabel4(), "0, 1");
			jPanelConventionalTailHorizontal.add(getJLabel5(), "0, 0, 2, 0");
			jPanelConventionalTailHorizontal.add(getHorzStabTrailingEdge(), "0, 2");
			jPanelConventionalTailHorizontal.add(getJLabel3(), "1, 1");
			jPanelConventionalTailHorizontal.add(getHorzStabLeadingEdge(), "1, 2");
			jPanelConventionalTailHorizontal.add(getJLabel2(), "2, 1");
			jPanelConventionalTailHorizontal.add(getHorzStabRootChord(), "2, 2");
			jPanelConventionalTailHorizontal.add(getJLabel1(), "3, 1");
			jPanelConventionalTailHorizontal.add(getHorzStabTipChord(), "3, 2");
			jPanelConventionalTailHorizontal.add(getJLabel9(), "0, 3");
			jPanelConventionalTailHorizontal.add(getJLabel8(), "1, 3");
			jPanelConventionalTailHorizontal.add(getJLabel7(), "2, 3");
			jPanelConventionalTailHorizontal.add(getHorzStabArea(), "0, 4");
			jPanelConventionalTailHorizontal.add(getHorzStabAspectRatio(), "1, 4");
			jPanelConventionalTailHorizontal.add(getHorzStabMAC(), "2, 4");
		}
		return jPanelConventionalTailHorizontal;
	}
	
	private JPanel getTailTypeChooser() {
		if(TailTypeChooser == null) {
			TailTypeChooser = new JPanel();
			TableLayout TailTypeChooserLayout = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.FILL, TableLayout.FILL}});
			TailTypeChooserLayout.setHGap(5);
			TailTypeChooserLayout.setVGap(5);
			TailTypeChooser.setLayout(TailTypeChooserLayout);
			TailTypeChooser.add(getJRadioButtonConventionalTail(), "0, 1, 1, 1");
			TailTypeChooser.add(getJRadioButtonVTail(), "2, 1");
			TailTypeChooser.add(getJLabel13(), "0, 0, 1, 0");
			// The group is filled after the add lines above, because those getters are what create
			// the two radio buttons. Adding them earlier would pass null fields.
			buttonGroup1 = new ButtonGroup(); //Makes sure that only one radio button can be pressed (so it is impossible to have two tail configurations)
			buttonGroup1.add(jRadioButtonConventionalTail);
			buttonGroup1.add(jRadioButtonVTail);
		}
		return TailTypeChooser;
	}
	
	private JPanel getHorzStab() {
		if(HorzStab == null) {
			HorzStab = new JPanel();
			TableLayout HorzStabLayout = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.FILL, TableLayout.FILL}});
			HorzStabLayout.setHGap(5);
			HorzStabLayout.setVGap(5);
			HorzStab.setLayout(HorzStabLayout);
			HorzStab.add(getLabelTailArmCoeff(), "0, 0");
			HorzStab.add(getLabelTailArm(), "1, 0");
			HorzStab.add(getJComboBoxTailArmCoeff(), "0, 1");
			HorzStab.add(getTailArm(), "1, 1");
		}
		return HorzStab;
	}
	
	private JRadioButton getJRadioButtonConventionalTail() {
		if(jRadioButtonConventionalTail == null) {
			jRadioButtonConventionalTail = new JRadioButton();
			jRadioButtonConventionalTail.setText("Conventional");
			// Preselected before the listener is attached, so no action event fires. initGUI sets
			// the matching panel visibility itself.
			jRadioButtonConventionalTail.setSelected(true); //By default when the calculator opens up jRadioButtonConventionalTail will be selected
			jRadioButtonConventionalTail.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					jRadioButtonConventionalTailActionPerformed(evt);
				}
			});
		}
		return jRadioButtonConventionalTail;
	}
	
	private JRadioButton getJRadioButtonVTail() {
		if(jRadioButtonVTail == null) {
			jRadioButtonVTail = new JRadioButton();
			jRadioButtonVTail.setText("V-Tail");
			jRadioButtonVTail.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					jRadioButtonVTailActionPerformed(evt);
				}
			});
		}
		return jRadioButtonVTail;
	}
	
	private JLabel getJLabel13() {
		if(jLabel13 == null) {
			jLabel13 = new JLabel();
			jLabel13.setText("Choose Tail Type");
		}
		return jLabel13;
	}
	
	private JPanel getVertCoeff() {
		if(VertCoeff == null) {
			VertCoeff = new JPanel();
			TableLayout VertCoeffLayout = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.FILL, TableLayout.FILL}});
			VertCoeffLayout.setHGap(5);
			VertCoeffLayout.setVGap(5);
			VertCoeff.setLayout(VertCoeffLayout);
			VertCoeff.add(getJLabel10(), "0, 0");
			VertCoeff.add(getJLabel11(), "1, 0, 2, 0");
			VertCoeff.add(getJComboBoxVertStabCoeff(), "0, 1");
			VertCoeff.add(getTargetVertStabArea(), "1, 1");
		}
		return VertCoeff;
	}
	
	private JPanel getConventionalTailVert() {
		if(ConventionalTailVert == null) {
			ConventionalTailVert = new JPanel();
			TableLayout ConventionalTailVertLayout = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}});
			ConventionalTailVertLayout.setHGap(5);
			ConventionalTailVertLayout.setVGap(5);
			ConventionalTailVert.setLayout(ConventionalTailVertLayout);
			ConventionalTailVert.add(getJLabel19(), "0, 0, 1, 0");
			ConventionalTailVert.add(getJLabel18(), "0, 1");
			ConventionalTailVert.add(getVertStabTrailingEdge(), "0, 2");
			ConventionalTailVert.add(getJLabel17(), "0, 3");
			ConventionalTailVert.add(getVertStabArea(), "0, 4");
			ConventionalTailVert.add(getJLabel16(), "1, 1");
			ConventionalTailVert.add(getVertStabLeadingEdge(), "1, 2");
			ConventionalTailVert.add(getJLabel15(), "1, 3");
			ConventionalTailVert.add(getVertStabAspectRatio(), "1, 4");
			ConventionalTailVert.add(getJLabel14(), "2, 1");
			ConventionalTailVert.add(getVertStabRootChord(), "2, 2");
			ConventionalTailVert.add(getJLabel12(), "3, 1");
			ConventionalTailVert.add(getVertStabTipChord(), "3, 2");
		}
		return ConventionalTailVert;
	}
	
	/**
	 * Only visibility changes here. Nothing is recalculated, and the hidden panels keep their last
	 * contents.
	 */
	private void jRadioButtonConventionalTailActionPerformed(ActionEvent evt) { //Method that happens once the Conventional Tail Radio Button is pressed so the Conventional Tail parts of the calculator become visible
		jPanelConventionalTailHorizontal.setVisible(true);
		ConventionalTailVert.setVisible(true);
		jPanelVTail.setVisible(false);
	}
	
	private void jRadioButtonVTailActionPerformed(ActionEvent evt) { //Method that happens once the V-Tail Radio Button is pressed, so the Conventiional Tail parts are made invisible and the V-Tail parts made visible
		jPanelConventionalTailHorizontal.setVisible(false);
		ConventionalTailVert.setVisible(false);
		jPanelVTail.setVisible(true);
	}
	
	private JPanel getJPanelVTail() {
		if(jPanelVTail == null) {
			jPanelVTail = new JPanel();
			// Four columns by nine rows. The inputs sit in column 2 of rows 1 to 4. The slider
			// sits in column 1 of row 5, beside the angle field in column 2. Rows 7 and 8 hold the
			// target areas in column 1 and the actual areas in column 2, under the labels in row
			// 6.
			TableLayout jPanel2Layout = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}});
			jPanel2Layout.setHGap(5);
			jPanel2Layout.setVGap(5);
			jPanelVTail.setLayout(jPanel2Layout);
			jPanelVTail.setPreferredSize(new java.awt.Dimension(299, 247));
			jPanelVTail.add(getJLabelVTail(), "0, 0");
			jPanelVTail.add(getJLabel20(), "0, 4");
			jPanelVTail.add(getVTailLeadingEdge(), "2, 2");
			jPanelVTail.add(getVTailRootChord(), "2, 3");
			jPanelVTail.add(getJLabel21(), "0, 3");
			jPanelVTail.add(getJLabel22(), "0, 2");
			jPanelVTail.add(getVTailTipChord(), "2, 4");
			jPanelVTail.add(getVTailTrailingEdge(), "2, 1");
			jPanelVTail.add(getJLabel23(), "0, 1");
			jPanelVTail.add(getJLabel24(), "0, 5");
			jPanelVTail.add(getVTailAngle(), "2, 5");
			jPanelVTail.add(getJLabel25(), "0, 7");
			jPanelVTail.add(getJLabel26(), "0, 8");
			jPanelVTail.add(getVTailTargetHorzArea(), "1, 7");
			jPanelVTail.add(getVTailTargetVertArea(), "1, 8");
			jPanelVTail.add(getVTailHorzActualArea(), "2, 7");
			jPanelVTail.add(getVTailVertActualArea(), "2, 8");
			jPanelVTail.add(getJLabel27(), "1, 6");
			jPanelVTail.add(getJLabel28(), "2, 6");
			jPanelVTail.add(getVTailAngleSlider(), "1, 5");
		}
		return jPanelVTail;
	}
	
	private JLabel getJLabelVTail() {
		if(jLabelVTail == null) {
			jLabelVTail = new JLabel();
			jLabelVTail.setText("V-Tail:");
			jLabelVTail.setFont(new Font("Segoe UI",Font.ITALIC,12));
		}
		return jLabelVTail;
	}
	
	private JLabel getJLabel20() {
		if(jLabel20 == null) {
			jLabel20 = new JLabel();
			jLabel20.setText("Tip Chord:");
			jLabel20.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel20;
	}
	
	private JFormattedTextField getVTailLeadingEdge() {
		if(VTailLeadingEdge == null) {
			VTailLeadingEdge = new JFormattedTextField(new DecimalFormat("0.###"));
			VTailLeadingEdge.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VTailLeadingEdgeFocusLost(evt);
				}
			});
		}
		return VTailLeadingEdge;
	}
	
	private void VTailLeadingEdgeFocusLost(FocusEvent evt) {
		VTailCalcs();
		myCanvas1.repaint();
		CheckVTailAreas();
	}
	
	private JFormattedTextField getVTailRootChord() {
		if(VTailRootChord == null) {
			VTailRootChord = new JFormattedTextField(new DecimalFormat("0.###"));
			VTailRootChord.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VTailRootChordFocusLost(evt);
				}
			});
		}
		return VTailRootChord;
	}
	
	private void VTailRootChordFocusLost(FocusEvent evt) {
		VTailCalcs();
		myCanvas1.repaint();
		CheckVTailAreas();
	}
	
	private JLabel getJLabel21() {
		if(jLabel21 == null) {
			jLabel21 = new JLabel();
			jLabel21.setText("Root Chord:");
			jLabel21.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel21;
	}
	
	private JLabel getJLabel22() {
		if(jLabel22 == null) {
			jLabel22 = new JLabel();
			jLabel22.setText("Leading Edge:");
			jLabel22.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel22;
	}
	
	private JFormattedTextField getVTailTipChord() {
		if(VTailTipChord == null) {
			VTailTipChord = new JFormattedTextField(new DecimalFormat("0.###"));
			VTailTipChord.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VTailTipChordFocusLost(evt);
				}
			});
		}
		return VTailTipChord;
	}
	
	private void VTailTipChordFocusLost(FocusEvent evt) {
		VTailCalcs();
		CheckVTailAreas();
	}
	
	private JFormattedTextField getVTailTrailingEdge() {
		if(VTailTrailingEdge == null) {
			VTailTrailingEdge = new JFormattedTextField(new DecimalFormat("0.###"));
			VTailTrailingEdge.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VTailTrailingEdgeFocusLost(evt);
				}
			});
		}
		return VTailTrailingEdge;
	}
	
	private void VTailTrailingEdgeFocusLost(FocusEvent evt) {
		VTailCalcs();
		CheckVTailAreas();
		myCanvas1.repaint();
	}
	
	private JLabel getJLabel23() {
		if(jLabel23 == null) {
			jLabel23 = new JLabel();
			jLabel23.setText("Trailing Edge:");
			jLabel23.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel23;
	}
	
	private JLabel getJLabel24() {
		if(jLabel24 == null) {
			jLabel24 = new JLabel();
			jLabel24.setText("Angle:");
			jLabel24.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel24;
	}
	
	private JFormattedTextField getVTailAngle() {
		if(VTailAngle == null) {
			VTailAngle = new JFormattedTextField(new DecimalFormat("0.###"));
			VTailAngle.setEditable(false);
			VTailAngle.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VTailAngleFocusLost(evt);
				}
			});
		}
		return VTailAngle;
	}
	
	private void VTailAngleFocusLost(FocusEvent evt) {
		VTailCalcs();
		myCanvas1.repaint();
		CheckVTailAreas();
	}
	
	private JLabel getJLabel25() {
		if(jLabel25 == null) {
			jLabel25 = new JLabel();
			jLabel25.setText("Horizontal:");
			jLabel25.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel25;
	}
	
	private JLabel getJLabel26() {
		if(jLabel26 == null) {
			jLabel26 = new JLabel();
			jLabel26.setText("Vertical:");
			jLabel26.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel26;
	}
	
	private JFormattedTextField getVTailTargetHorzArea() {
		if(VTailTargetHorzArea == null) {
			VTailTargetHorzArea = new JFormattedTextField(new DecimalFormat("0.###"));
			VTailTargetHorzArea.setEditable(false);
			VTailTargetHorzArea.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VTailTargetHorzAreaFocusLost(evt);
				}
			});
		}
		return VTailTargetHorzArea;
	}
	
	private void VTailTargetHorzAreaFocusLost(FocusEvent evt) {
	}
	
	private JFormattedTextField getVTailTargetVertArea() {
		if(VTailTargetVertArea == null) {
			VTailTargetVertArea = new JFormattedTextField(new DecimalFormat("0.###"));
			VTailTargetVertArea.setEditable(false);
			VTailTargetVertArea.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VTailTargetVertAreaFocusLost(evt);
				}
			});		
		}
		return VTailTargetVertArea;
	}
	
	private void VTailTargetVertAreaFocusLost(FocusEvent evt) {
	}
	
	private JFormattedTextField getVTailHorzActualArea() {
		if(VTailHorzActualArea == null) {
			VTailHorzActualArea = new JFormattedTextField(new DecimalFormat("0.###"));
			VTailHorzActualArea.setEditable(false);
			VTailHorzActualArea.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VTailHorzActualAreaFocusLost(evt);
				}
			});
		}
		return VTailHorzActualArea;
	}
	
	private void VTailHorzActualAreaFocusLost(FocusEvent evt) {
	}
	
	private JFormattedTextField getVTailVertActualArea() {
		if(VTailVertActualArea == null) {
			VTailVertActualArea = new JFormattedTextField(new DecimalFormat("0.###"));
			VTailVertActualArea.setEditable(false);
			VTailVertActualArea.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					VTailVertActualAreaFocusLost(evt);
				}
			});
		}
		return VTailVertActualArea;
	}
	
	private void VTailVertActualAreaFocusLost(FocusEvent evt) {
	}
	
	private JLabel getJLabel27() {
		if(jLabel27 == null) {
			jLabel27 = new JLabel();
			jLabel27.setText("Target");
			jLabel27.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel27;
	}
	
	private JLabel getJLabel28() {
		if(jLabel28 == null) {
			jLabel28 = new JLabel();
			jLabel28.setText("Actual");
			jLabel28.setFont(new Font("Segoe UI",Font.PLAIN,10));
		}
		return jLabel28;
	}
	
	private JPanel getJPanelDihedralSSF() {
		if(jPanelDihedralSSF == null) {
			jPanelDihedralSSF = new JPanel();
			TableLayout jPanelDihedralSSFLayout = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}});
			jPanelDihedralSSFLayout.setHGap(5);
			jPanelDihedralSSFLayout.setVGap(5);
			jPanelDihedralSSF.setLayout(jPanelDihedralSSFLayout);
			jPanelDihedralSSF.setPreferredSize(new java.awt.Dimension(296, 150));
			jPanelDihedralSSF.add(getJLabel29(), "1, 0");
			jPanelDihedralSSF.add(getJLabel30(), "2, 0");
			jPanelDihedralSSF.add(getJLabel31(), "0, 1");
			jPanelDihedralSSF.add(getJLabel32(), "0, 2");
			jPanelDihedralSSF.add(getJLabel33(), "0, 3");
			jPanelDihedralSSF.add(getJLabel34(), "0, 5");
			jPanelDihedralSSF.add(getLabelSSF(), "0, 6");
			jPanelDihedralSSF.add(getPanel1Length(), "1, 1");
			jPanelDihedralSSF.add(getPanel2Length(), "1, 2");
			jPanelDihedralSSF.add(getPanel3Length(), "1, 3");
			jPanelDihedralSSF.add(getPanel1Angle(), "2, 1");
			jPanelDihedralSSF.add(getPanel2Angle(), "2, 2");
			jPanelDihedralSSF.add(getPanel3Angle(), "2, 3");
			jPanelDihedralSSF.add(getEDATextField(), "1, 5");
			jPanelDihedralSSF.add(getSSFTextField(), "1, 6");
			jPanelDihedralSSF.add(getSaveButton(), "3, 6");
		}
		return jPanelDihedralSSF;
	}
	
	private JLabel getJLabel29() {
		if(jLabel29 == null) {
			jLabel29 = new JLabel();
			jLabel29.setText("Length");
		}
		return jLabel29;
	}
	
	private JLabel getJLabel30() {
		if(jLabel30 == null) {
			jLabel30 = new JLabel();
			jLabel30.setText("Angle");
		}
		return jLabel30;
	}
	
	private JLabel getJLabel31() {
		if(jLabel31 == null) {
			jLabel31 = new JLabel();
			jLabel31.setText("Panel 1");
		}
		return jLabel31;
	}
	
	private JLabel getJLabel32() {
		if(jLabel32 == null) {
			jLabel32 = new JLabel();
			jLabel32.setText("Panel 2");
		}
		return jLabel32;
	}
	
	private JLabel getJLabel33() {
		if(jLabel33 == null) {
			jLabel33 = new JLabel();
			jLabel33.setText("Panel 3");
		}
		return jLabel33;
	}
	
	private JLabel getJLabel34() {
		if(jLabel34 == null) {
			jLabel34 = new JLabel();
			jLabel34.setText("EDA");
		}
		return jLabel34;
	}
	
	private JLabel getLabelSSF() {
		if(LabelSSF == null) {
			LabelSSF = new JLabel();
			LabelSSF.setText("SSF");
			LabelSSF.setToolTipText("The Spiral Stability Factor - how like is the glider to spiral into the ground, the higher the value the less likely");
		}
		return LabelSSF;
	}
	
	private JTextField getPanel1Length() {
		if(Panel1Length == null) {
			Panel1Length = new JTextField();
			Panel1Length.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					Panel1LengthFocusLost(evt);
				}
			});
		}
		return Panel1Length;
	}
	
	private JTextField getPanel2Length() {
		if(Panel2Length == null) {
			Panel2Length = new JTextField();
			Panel2Length.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					Panel2LengthFocusLost(evt);
				}
			});
		}
		return Panel2Length;
	}
	
	private JTextField getPanel3Length() {
		if(Panel3Length == null) {
			Panel3Length = new JTextField();
			Panel3Length.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					Panel3LengthFocusLost(evt);
				}
			});
		}
		return Panel3Length;
	}
	
	private JTextField getPanel1Angle() {
		if(Panel1Angle == null) {
			Panel1Angle = new JTextField();
			Panel1Angle.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					Panel1AngleFocusLost(evt);
				}
			});
		}
		return Panel1Angle;
	}
	
	private JTextField getPanel2Angle() {
		if(Panel2Angle == null) {
			Panel2Angle = new JTextField();
			Panel2Angle.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					Panel2AngleFocusLost(evt);
				}
			});		
		}
		return Panel2Angle;
	}
	
	private JTextField getPanel3Angle() {
		if(Panel3Angle == null) {
			Panel3Angle = new JTextField();
			Panel3Angle.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent evt) {
					Panel3AngleFocusLost(evt);
				}
			});
		}
		return Panel3Angle;
	}
	
	private JTextField getEDATextField() {
		if(EDATextField == null) {
			EDATextField = new JTextField();
			EDATextField.setEditable(false);
		}
		return EDATextField;
	}
	
	private JTextField getSSFTextField() {
		if(SSFTextField == null) {
			SSFTextField = new JTextField();
			SSFTextField.setEditable(false);
		}
		return SSFTextField;
	}

	/**
	 * The trailing edge and the first two lengths are parsed before anything else; a panel 2
	 * length not filled in yet counts as 0.
	 * The recalculation and colour check run before the zeroing further down, so they see the
	 * lengths as they were before any field is set to "0".
	 */
	private void Panel1LengthFocusLost(FocusEvent evt) {
		double doubleWingTrailingEdge = Double.parseDouble(TrailingEdge.getText());
		double doublePanel1Length = Double.parseDouble(Panel1Length.getText());
		double doublePanel2Length = Panel2Length.getText().trim().length() > 0 ? Double.parseDouble(Panel2Length.getText()) : 0;
		
		DihedralCalcs();
		myCanvas1.repaint();
		CheckPanelLengths();
		
		// This compares against the full trailing-edge value. If panel 1 equals it, panels 2 and 3
		// are set to "0". Otherwise, if panels 1 and 2 together equal it, panel 3 is set to "0".
		// Example: trailing edge 1000, panel 1 600, panel 2 400 makes panel 3 "0". These writes
		// are programmatic and move no focus, so no recalculation follows them.
		if (doublePanel1Length == doubleWingTrailingEdge) {
			Panel2Length.selectAll();
			Panel2Length.replaceSelection("0");
			Panel3Length.selectAll();
			Panel3Length.replaceSelection("0");
		} else if (doublePanel1Length + doublePanel2Length == doubleWingTrailingEdge) {
			Panel3Length.selectAll();
			Panel3Length.replaceSelection("0");
		}
		
	}
	
	private void Panel1AngleFocusLost(FocusEvent evt) {
		DihedralCalcs();
		myCanvas1.repaint();
	}
	
	private void Panel2LengthFocusLost(FocusEvent evt) {
		DihedralCalcs();
		myCanvas1.repaint();
		CheckPanelLengths();
	}
	
	private void Panel2AngleFocusLost(FocusEvent evt) {
		DihedralCalcs();
		myCanvas1.repaint();
	}
	
	private void Panel3LengthFocusLost(FocusEvent evt) {
		DihedralCalcs();
		myCanvas1.repaint();
		CheckPanelLengths();
	}
	
	private void Panel3AngleFocusLost(FocusEvent evt) {
		DihedralCalcs();
		myCanvas1.repaint();		
	}
	
	/**
	 * FlowLayout places these panels left to right in add order and wraps to a new row when the
	 * 313-pixel width is used up. It skips invisible components, so hiding the conventional-tail
	 * panels lets the V-tail panel move up into their place.
	 */
	private JPanel getJPanelLeft() {
		if(jPanelLeft == null) {
			jPanelLeft = new JPanel();
			FlowLayout jPanel2Layout = new FlowLayout();
			jPanel2Layout.setAlignment(FlowLayout.LEFT);
			jPanelLeft.setLayout(jPanel2Layout);
			// Overridden in the same way by the parent's FlowLayout, which uses the preferred size
			// set on the next line.
			jPanelLeft.setSize(231, 257);
			jPanelLeft.setPreferredSize(new java.awt.Dimension(313, 836));
			jPanelLeft.add(getJPanel2());
			jPanelLeft.add(getJPanel1());
			jPanelLeft.add(getTailTypeChooser());
			jPanelLeft.add(getJPanelConventionalTailHorizontal());
			jPanelLeft.add(getHorzStab());
			jPanelLeft.add(getVertCoeff());
			jPanelLeft.add(getConventionalTailVert());
			jPanelLeft.add(getJPanelVTail());
			jPanelLeft.add(getJPanelDihedralSSF());
		}
		return jPanelLeft;
	}

	
	private JPanel getJPanel3() {
		if(jPanel3 == null) {
			jPanel3 = new JPanel();
			FlowLayout jPanel3Layout = new FlowLayout();
			jPanel3Layout.setAlignment(FlowLayout.LEFT);
			jPanel3.setLayout(jPanel3Layout);
			// The left column is 313 pixels wide and the canvas 449. With FlowLayout's default
			// 5-pixel gaps they need 5+313+5+449+5 = 777 pixels, which fits the 781-pixel
			// preferred width, so both sit side by side.
			jPanel3.setPreferredSize(new java.awt.Dimension(781, 834));
			jPanel3.add(getJPanelLeft());
			jPanel3.add(getMyCanvas1());
		}
		return jPanel3;
	}
	
	/**
	 * Load and Delete read both selections at the moment of the click. With an empty teams list,
	 * getSelectedItem returns null.
	 */
	private void jButton1ActionPerformed(ActionEvent evt) { //Loads the details of the selected team from the database
		String SchoolName = (String) SchoolsComboBox.getSelectedItem();
		String TeamName = (String) TeamsComboBox.getSelectedItem();
		for (Details Loaded : Main.DetailsList(SchoolName, TeamName)) { //Puts the stored wing values into the wing text boxes
			TrailingEdge.setText(String.valueOf(Loaded.getWingTE()));
			LeadingEdge.setText(String.valueOf(Loaded.getWingLE()));
			RootChord.setText(String.valueOf(Loaded.getWingRC()));
			TipChord.setText(String.valueOf(Loaded.getWingTC()));
		}
		WingCalcs();
		myCanvas1.repaint();
	}
	
	private MyCanvas getMyCanvas1() {
		if(myCanvas1 == null) {
			myCanvas1 = new MyCanvas();
			myCanvas1.setPreferredSize(new Dimension(449, 763));
		}
		return myCanvas1;
	}
	
	private JButton getJButton2() {
		if(jButton2 == null) {
			jButton2 = new JButton();
			jButton2.setText("Manage");
			jButton2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					jButton2ActionPerformed(evt);
				}
			});
		}
		return jButton2;
	}
	
	private void jButton2ActionPerformed(ActionEvent evt) { //Opens the database when the button jButton2 is pushed
		System.out.println("jButton2.actionPerformed, event="+evt);
		OpenDatabaseFrame();
	}
	
	private JSlider getVTailAngleSlider() {
		if(VTailAngleSlider == null) {
			VTailAngleSlider = new JSlider();
			// The slider covers 45 to 135 degrees and starts at 90. With snapToTicks, a drag
			// settles on a major tick, so the usual values are 45, 60, 75, 90, 105, 120 and 135.
			// The listener is attached last, so setValue(90) fires nothing.
			VTailAngleSlider.setMaximum(135);
			VTailAngleSlider.setMinimum(45);
			VTailAngleSlider.setValue(90);
			VTailAngleSlider.setMajorTickSpacing(15);
			VTailAngleSlider.setSnapToTicks(true);
			VTailAngleSlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					VTailAngleSliderStateChanged(evt);
				}
			});		
		}
		return VTailAngleSlider;
	}
	
	/**
	 * Runs on every change event, including the intermediate values during a drag, because
	 * getValueIsAdjusting is not checked. The value is copied into the angle field first so that
	 * VTailCalcs reads the new angle. The areas are recalculated before the check so that the
	 * check compares the new values.
	 */
	private void VTailAngleSliderStateChanged(ChangeEvent evt) { //Updates the angle text box every time the slider is moved
		String stringVTailAngle = Integer.toString(VTailAngleSlider.getValue());
		VTailAngle.selectAll();
		VTailAngle.replaceSelection(stringVTailAngle); //Replaced the actual visible string with the string above
		VTailCalcs(); //Recalculates the V-Tail values (for areas)
		myCanvas1.repaint(); //Repaints the visible surface
		CheckVTailAreas(); //Checks to see if the areas are sufficient
	}
	
	private JButton getSaveButton() {
		if(SaveButton == null) {
			SaveButton = new JButton();
			SaveButton.setText("Save");
			SaveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					SaveButtonActionPerformed(evt);
				}
			});		
		}
		return SaveButton;
	}
	
	/**
	 * All four wing inputs must be numeric, or NumberFormatException stops the save before
	 * anything is sent to Main.AddDetails.
	 */
	private void SaveButtonActionPerformed(ActionEvent evt) { //Saves the data to the database when SaveButton is pushed
		System.out.println("SaveButton.actionPerformed, event="+evt);
				
		//Values from the main textboxes
		double doubleTrailingEdge = Double.parseDouble(TrailingEdge.getText());
		double doubleLeadingEdge = Double.parseDouble(LeadingEdge.getText());
		double doubleRootChord = Double.parseDouble(RootChord.getText());
		double doubleTipChord = Double.parseDouble(TipChord.getText());
				
		//SchoolName and TeamName
		String chosenSchool = (String) SchoolsComboBox.getSelectedItem();
		String chosenTeam = (String) TeamsComboBox.getSelectedItem();
				
		Main.AddDetails(chosenSchool, chosenTeam, doubleTrailingEdge, doubleLeadingEdge, doubleRootChord, doubleTipChord); //Sends through data to add to database
	}
	
	private JPanel getJPanel2() {
		if(jPanel2 == null) {
			jPanel2 = new JPanel();
			// Title across columns 0 and 1 and the Manage button across columns 2 and 3 of row 0.
			// The school and team combos span columns 1 and 2, with Delete and Load at their
			// right.
			TableLayout jPanel2Layout = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}});
			jPanel2Layout.setHGap(5);
			jPanel2Layout.setVGap(5);
			jPanel2.setLayout(jPanel2Layout);
			jPanel2.setPreferredSize(new java.awt.Dimension(290, 103));
			jPanel2.add(getJLabel6(), "0, 0, 1, 0");
			jPanel2.add(getSchoolsComboBox(), "1, 1, 2, 1");
			jPanel2.add(getTeamsComboBox(), "1, 2, 2, 2");
			jPanel2.add(getJLabel35(), "0, 1");
			jPanel2.add(getJLabel36(), "0, 2");
			jPanel2.add(getJButton1(), "3, 2");
			jPanel2.add(getJButton3(), "3, 1");
			jPanel2.add(getJButton2(), "2, 0, 3, 0");
		}
		return jPanel2;
	}
	
	private JComboBox getSchoolsComboBox() {
		if(SchoolsComboBox == null) {
			ComboBoxModel SchoolsComboBoxModel = 
					new DefaultComboBoxModel<>(Output.toArray());
			SchoolsComboBox = new JComboBox<>();
			SchoolsComboBox.setModel(SchoolsComboBoxModel);
			SchoolsComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					SchoolsComboBoxActionPerformed(evt);
				}
			});		
		}
		return SchoolsComboBox;
	}
	
	/**
	 * Starts with an empty model, which updateTeamsList replaces whenever the school changes.
	 */
	private JComboBox getTeamsComboBox() {
		if(TeamsComboBox == null) {
			ComboBoxModel TeamsComboBoxModel = 
					new DefaultComboBoxModel<>();
			TeamsComboBox = new JComboBox<>();
			TeamsComboBox.setModel(TeamsComboBoxModel);
		}
		return TeamsComboBox;
	}
	
	private void SchoolsComboBoxActionPerformed(ActionEvent evt) { //Code for when the drop box is changed (i.e. for updating the list of the teams dropbox)
		updateTeamsList();
	}
	
	private JLabel getJLabel35() {
		if(jLabel35 == null) {
			jLabel35 = new JLabel();
			jLabel35.setText("School:");
		}
		return jLabel35;
	}
	
	private JLabel getJLabel36() {
		if(jLabel36 == null) {
			jLabel36 = new JLabel();
			jLabel36.setText("Team:");
		}
		return jLabel36;
	}
	
	private JButton getJButton1() {
		if(jButton1 == null) {
			jButton1 = new JButton();
			jButton1.setText("Load");
			jButton1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					jButton1ActionPerformed(evt);
				}
			});
		}
		return jButton1;
	}
	
	private JButton getJButton3() {
		if(jButton3 == null) {
			jButton3 = new JButton();
			jButton3.setText("Delete");
			jButton3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					jButton3ActionPerformed(evt);
				}
			});
		}
		return jButton3;
	}
	
	private void jButton3ActionPerformed(ActionEvent evt) { //Code for the button delete being pushed
		String schoolName = (String) SchoolsComboBox.getSelectedItem(); //Takes the selected school
		String teamName = (String) TeamsComboBox.getSelectedItem();
		Main.DeleteDetails(schoolName, teamName);
	}
	
	/**
	 * Replaces the whole teams model on each school change. This drops the previous team
	 * selection, and the first team of the new list becomes selected.
	 */
	private void updateTeamsList() { //Method to update the list of the teams drop box whenever the schools drop box is changed
		String stringChosenSchool = (String) SchoolsComboBox.getSelectedItem();
		List<Teams> TeamsOutput = Main.TeamsList(stringChosenSchool);
		
		ComboBoxModel TeamsComboBoxModel = 
				new DefaultComboBoxModel<>(TeamsOutput.toArray());
		TeamsComboBox.setModel(TeamsComboBoxModel);			
	}

}
