/*
 * Provides a window that manages the teams of one school. A schools combo box picks the school, a
 * teams combo box lists that school's teams for deletion, and a text field names a new team to
 * add. Every add, delete or school selection passes through updateTeamsList, which queries
 * DataAccess.Main for the selected school and swaps in a new teams model. When the window is
 * disposed, it calls DatabaseFrame.updateTeamsList, so the main frame's static teams list is
 * refreshed for the school selected in that frame.
 */
package gui;

import DataAccess.Schools;
import DataAccess.Teams;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

public class TeamsManagement extends javax.swing.JFrame {
	private static final long serialVersionUID = -8876815618321574660L;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JButton jButton1;
	private javax.swing.JComboBox TeamsComboBox;
	private javax.swing.JButton jButton2;
	private javax.swing.JTextField TeamName;
	private javax.swing.JComboBox SchoolsComboBox;

	/**
	* Main method to display this JFrame
	*/
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				TeamsManagement inst = new TeamsManagement();
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}
	
	public TeamsManagement() {
		super();
		initGUI();
	}
	
	private void initGUI() {
		try {
			setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
			this.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent evt) {
					thisWindowClosed(evt);
				}
			});
			{
				jPanel1 = new javax.swing.JPanel();
				// The grid has three equal columns and three rows. Row 0 holds the schools combo
				// box, row 1 the teams combo box and delete button, and row 2 the team-name field
				// and add button.
				TableLayout jPanel1Layout = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}});
				jPanel1Layout.setHGap(5);
				jPanel1Layout.setVGap(5);
				jPanel1.setLayout(jPanel1Layout);
				getContentPane().add(jPanel1, BorderLayout.CENTER);
				jPanel1.setPreferredSize(new java.awt.Dimension(384, 120));
				{
					// Schools are read once when the window opens. A school added elsewhere
					// afterwards appears here only after the window is reopened.
					List<Schools> Output = DataAccess.Main.SchoolsList();
					System.out.println(Output);
					ComboBoxModel SchoolsComboBoxModel =
						new DefaultComboBoxModel(Output.toArray());
					SchoolsComboBox = new javax.swing.JComboBox();
					jPanel1.add(SchoolsComboBox, "0, 0, 1, 0");
					SchoolsComboBox.setModel(SchoolsComboBoxModel);
					SchoolsComboBox.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							SchoolsComboBoxActionPerformed(evt);
						}
					});
				}
				{
					TeamName = new javax.swing.JTextField();
					jPanel1.add(TeamName, "0, 2, 1, 2");
				}
				{
					jButton2 = new javax.swing.JButton();
					jPanel1.add(jButton2, "2, 2");
					jButton2.setText("Add Team");
					jButton2.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jButton2ActionPerformed(evt);
						}
					});
				}
				{
					// The teams combo box stays empty until a school selection fires the schools
					// listener.
					ComboBoxModel TeamsComboBoxModel =
						new DefaultComboBoxModel();
					TeamsComboBox = new javax.swing.JComboBox();
					jPanel1.add(TeamsComboBox, "0, 1, 1, 1");
					TeamsComboBox.setModel(TeamsComboBoxModel);
				}
				{
					jButton1 = new javax.swing.JButton();
					jPanel1.add(jButton1, "2, 1");
					jButton1.setText("Delete Team");
					jButton1.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jButton1ActionPerformed(evt);
						}
					});
				}
			}
			pack();
			this.setSize(400, 136);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the team under the currently selected school, using the field text as entered, then
	 * reloads so the new team shows in the teams combo box.
	 */
	private void jButton2ActionPerformed(ActionEvent evt) {
		String targetSchool = (String) SchoolsComboBox.getSelectedItem();
		String targetTeam = TeamName.getText();
		DataAccess.Main.AddTeam(targetSchool,targetTeam);
		updateTeamsList();
	}
	
	private void SchoolsComboBoxActionPerformed(ActionEvent evt) {
		updateTeamsList();
		
	}
	
	/**
	 * The local String TeamName hides the TeamName text-field field for the rest of this method.
	 */
	private void jButton1ActionPerformed(ActionEvent evt) {
		String SchoolName = (String) SchoolsComboBox.getSelectedItem();
		String TeamName = (String) TeamsComboBox.getSelectedItem();
		
		DataAccess.Main.DeleteTeams(SchoolName,TeamName);
		updateTeamsList();
	}
	
	/**
	 * This is the single refresh path shared by the add, delete and school-selection handlers. It
	 * always queries by the school currently selected in this window.
	 */
	private void updateTeamsList() {
		String stringChosenSchool = (String) SchoolsComboBox.getSelectedItem();
		List<Teams> TeamsOutput = DataAccess.Main.TeamsList(stringChosenSchool);
		ComboBoxModel TeamsComboBoxModel = 
			new DefaultComboBoxModel(TeamsOutput.toArray());
		TeamsComboBox.setModel(TeamsComboBoxModel);
	}
	
	/**
	 * Refreshes the main frame's teams list for the school selected in the main frame, which can
	 * differ from the school edited here.
	 */
	private void thisWindowClosed(WindowEvent evt) {
		DatabaseFrame.updateTeamsList();
	}
}
