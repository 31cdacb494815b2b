/*
 * Provides a window that adds a school typed into a text field, or deletes the school chosen in a
 * combo box, through DataAccess.Main. After each change the combo box is reloaded from the data
 * source, so it shows what is stored rather than a locally edited list. When the window is
 * disposed, it asks DatabaseFrame to refresh its own static schools combo box, which ties this
 * window to a DatabaseFrame that has already been constructed. Most steps also print diagnostic
 * output to the console.
 */
package gui;

import DataAccess.Schools;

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

public class SchoolsManagement extends javax.swing.JFrame {
	private static final long serialVersionUID = -8876815618321574660L;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JButton jButton1;
	private javax.swing.JButton jButton2;
	private javax.swing.JComboBox SchoolsComboBox;
	private javax.swing.JTextField School;

	/**
	* Main method to display this JFrame
	*/
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SchoolsManagement inst = new SchoolsManagement();
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}
	
	public SchoolsManagement() {
		super();
		initGUI();
	}
	
	private void initGUI() {
		try {
			setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
			// With DISPOSE_ON_CLOSE set, windowClosed fires after the frame is disposed, and
			// thisWindowClosed then passes the change on to the main frame.
			this.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent evt) {
					thisWindowClosed(evt);
				}
			});
			{
				jPanel1 = new javax.swing.JPanel();
				// The grid has three equal columns and two rows. The top row holds the schools
				// combo box and the delete button, and the bottom row holds the name field and the
				// add button.
				TableLayout jPanel1Layout = new TableLayout(new double[][] {{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.FILL, TableLayout.FILL}});
				jPanel1Layout.setHGap(5);
				jPanel1Layout.setVGap(5);
				jPanel1.setLayout(jPanel1Layout);
				getContentPane().add(jPanel1, BorderLayout.CENTER);
				// This single query both feeds the combo box built further down and is echoed to
				// the console.
				List<Schools> Output = DataAccess.Main.SchoolsList();
				System.out.println("Initial:");
				System.out.println(Output);
				{
					School = new javax.swing.JTextField();
					jPanel1.add(School, "0, 1, 1, 1");
				}
				{
					jButton1 = new javax.swing.JButton();
					jPanel1.add(jButton1, "2, 1");
					jButton1.setText("Add School");
					jButton1.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jButton1ActionPerformed(evt);
						}
					});
				}
				{
					ComboBoxModel SchoolsComboBoxModel =
						new DefaultComboBoxModel(Output.toArray());
					SchoolsComboBox = new javax.swing.JComboBox();
					jPanel1.add(SchoolsComboBox, "0, 0, 1, 0");
					SchoolsComboBox.setModel(SchoolsComboBoxModel);
				}
				{
					jButton2 = new javax.swing.JButton();
					jPanel1.add(jButton2, "2, 0");
					jButton2.setText("Delete School");
					jButton2.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jButton2ActionPerformed(evt);
						}
					});
				}
			}
			pack();
			this.setSize(400, 104);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void jButton1ActionPerformed(ActionEvent evt) {
		System.out.println("jButton1.actionPerformed, event="+evt);
		String Response = School.getText();

		// The text is passed exactly as entered, with no trimming or empty check here. The
		// returned double is only printed.
		double success = DataAccess.Main.AddSchool(Response);
		System.out.println(success);
		
		// The list is reloaded from the data source so that it reflects whatever AddSchool
		// actually stored.
		updateSchoolsList();
	}
	
	private void SchoolsComboBoxActionPerformed(ActionEvent evt) {
		System.out.println("SchoolsComboBox.actionPerformed, event="+evt);
	}
	
	private void jButton2ActionPerformed(ActionEvent evt) {
		System.out.println("jButton2.actionPerformed, event="+evt);
		
		// The selected item is cast to String and used as the name of the school to delete.
		String schoolName = (String) SchoolsComboBox.getSelectedItem();
		
		DataAccess.Main.DeleteSchools(schoolName);
		
		DataAccess.Main.SchoolsList();
		
		updateSchoolsList();
	}
	
	/**
	 * Builds a new model from a fresh query. DefaultComboBoxModel selects the first entry when the
	 * array is non-empty, and leaves the selection null when it is empty.
	 */
	private void updateSchoolsList() {
		List<Schools> SchoolsOutput = DataAccess.Main.SchoolsList();
		ComboBoxModel SchoolsComboBoxModel = 
			new DefaultComboBoxModel(SchoolsOutput.toArray());
		System.out.println(SchoolsOutput);
		SchoolsComboBox.setModel(SchoolsComboBoxModel);
	}
	
	/**
	 * Refreshes the main frame's static schools combo box. This requires a DatabaseFrame to have
	 * been built first, because the static field is otherwise null.
	 */
	private void thisWindowClosed(WindowEvent evt) {
		System.out.println("this.windowClosed, event="+evt);
		DatabaseFrame.updateSchoolsList();
	}

}
