/*
 * Provides the main window, which picks a school, shows that school's teams, and opens separate
 * windows for managing schools and teams. School entries are loaded from DataAccess.Main when the
 * frame is built. Choosing a school triggers a teams lookup for that school and swaps in a fresh
 * teams model. Both combo boxes are static, so the two management windows can refresh them through
 * the static update methods when they close. Those methods work only after a DatabaseFrame has
 * been constructed, because until then the static combo fields are null.
 */
package gui;

import DataAccess.Schools;
import DataAccess.Teams;

import info.clearthought.layout.TableLayout;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

public class DatabaseFrame extends javax.swing.JFrame {
	private static final long serialVersionUID = -1433517307089826375L;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JButton jButton1;
	private javax.swing.JButton jButton2;
	/**
	 * Static so that updateSchoolsList and updateTeamsList can reach it without an instance. Each
	 * new DatabaseFrame overwrites it, so the static methods act on the most recently built frame.
	 */
	private static javax.swing.JComboBox TeamsComboBox;
	private static javax.swing.JComboBox SchoolsComboBox;

	/**
	* Main method to display this JFrame
	*/
	public static void main(String[] args) {
		// The frame is created and shown on the Swing event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DatabaseFrame inst = new DatabaseFrame();
				// Passing null centres the window on the screen.
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}
	
	public DatabaseFrame() {
		super();
		initGUI();
	}
	
	private void initGUI() {
		try {
			FlowLayout thisLayout = new FlowLayout();
			getContentPane().setLayout(thisLayout);
			setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
			{
				jPanel1 = new javax.swing.JPanel();
				// Sets up four equal FILL columns and two equal rows. Each constraint string below
				// reads "col1, row1, col2, row2", so for example "2, 0, 3, 0" spans columns 2 and
				// 3 of the top row.
				TableLayout jPanel1Layout = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.FILL, TableLayout.FILL}});
				jPanel1Layout.setHGap(5);
				jPanel1Layout.setVGap(5);
				jPanel1.setLayout(jPanel1Layout);
				getContentPane().add(jPanel1);
				jPanel1.setPreferredSize(new java.awt.Dimension(344, 70));
				{
					jButton1 = new javax.swing.JButton();
					jPanel1.add(jButton1, "2, 0, 3, 0");
					jButton1.setText("Manage Schools");
					jButton1.setPreferredSize(new java.awt.Dimension(198, 120));
					jButton1.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jButton1ActionPerformed(evt);
						}
					});
				}
				{
					// The school list is read once here. Later changes reach the combo box only
					// through updateSchoolsList.
					List<Schools> Output = DataAccess.Main.SchoolsList();

					ComboBoxModel jComboBox1Model = 
						new DefaultComboBoxModel(Output.toArray());
					SchoolsComboBox = new javax.swing.JComboBox();
					jPanel1.add(SchoolsComboBox, "0, 0, 1, 0");
					SchoolsComboBox.setModel(jComboBox1Model);
					// Each school selection calls SchoolsComboBoxActionPerformed, which reloads
					// the teams combo box.
					SchoolsComboBox.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							SchoolsComboBoxActionPerformed(evt);
						}
					});
				}
				{
					// The teams combo box starts empty and is filled only when a school selection
					// fires the listener above.
					ComboBoxModel TeamsComboBoxModel =
						new DefaultComboBoxModel();
					TeamsComboBox = new javax.swing.JComboBox();
					jPanel1.add(TeamsComboBox, "0, 1, 1, 1");
					TeamsComboBox.setModel(TeamsComboBoxModel);
				}
				{
					jButton2 = new javax.swing.JButton();
					jPanel1.add(jButton2, "2, 1, 3, 1");
					jButton2.setText("Manage Teams");
					jButton2.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jButton2ActionPerformed(evt);
						}
					});
				}
			}
			// setSize after pack replaces the packed size with a fixed 368 x 120 window.
			pack();
			this.setSize(368, 120);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	public void OpenSchoolsManagement() {
		SchoolsManagement inst = new SchoolsManagement();
		inst.setLocationRelativeTo(null);
		inst.setVisible(true);	
	}
	
	private void jButton1ActionPerformed(ActionEvent evt) {
		OpenSchoolsManagement();
	}
	
	/**
	 * The selected item is cast to String and used as the school key for the teams lookup. The old
	 * teams model is replaced whole rather than edited in place.
	 */
	private void SchoolsComboBoxActionPerformed(ActionEvent evt) {
		String stringChosenSchool = (String) SchoolsComboBox.getSelectedItem();
		List<Teams> TeamsOutput = DataAccess.Main.TeamsList(stringChosenSchool);
		ComboBoxModel TeamsComboBoxModel = 
			new DefaultComboBoxModel(TeamsOutput.toArray());
		TeamsComboBox.setModel(TeamsComboBoxModel);
	}
	
	public void OpenTeamsManagement() {
		TeamsManagement inst = new TeamsManagement();
		inst.setLocationRelativeTo(null);
		inst.setVisible(true);
	}
	
	private void jButton2ActionPerformed(ActionEvent evt) {
		OpenTeamsManagement();
	}
	
	/**
	 * Reads both current selections and passes them to AddDetails together with the fixed values
	 * 60, 12, 2 and 1.
	 */
	private void jButton4ActionPerformed(ActionEvent evt) {

		String selectedSchool = (String) SchoolsComboBox.getSelectedItem();
		String selectedTeam = (String) TeamsComboBox.getSelectedItem();
		
		DataAccess.Main.AddDetails(selectedSchool,selectedTeam,60,12,2,1);
	
	}
	
	/**
	 * Called by SchoolsManagement when that window closes. A DefaultComboBoxModel built from an
	 * array selects its first entry, so the shown school can change after a refresh.
	 */
	public static void updateSchoolsList() {
		List<Schools> Output = DataAccess.Main.SchoolsList();
		ComboBoxModel jComboBox1Model = 
			new DefaultComboBoxModel(Output.toArray());
		SchoolsComboBox.setModel(jComboBox1Model);
	}
	
	/**
	 * Called by TeamsManagement when it closes. It reloads teams for the school selected in this
	 * frame, not for the school selected in the closing window.
	 */
	public static void updateTeamsList() {
		String stringChosenSchool = (String) SchoolsComboBox.getSelectedItem();
		List<Teams> TeamsOutput = DataAccess.Main.TeamsList(stringChosenSchool);
		ComboBoxModel TeamsComboBoxModel = 
			new DefaultComboBoxModel(TeamsOutput.toArray());
		TeamsComboBox.setModel(TeamsComboBoxModel);
	}
}
