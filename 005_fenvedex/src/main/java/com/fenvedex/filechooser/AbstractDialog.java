/*
 * The base of the engine's dialogs: a JDialog that listens to its own window and to its buttons.
 * An action the subclass does not handle itself (the Cancel button, the ESC key) and the window's
 * close button dispose the dialog.
 */
package com.fenvedex.filechooser;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;

public abstract class AbstractDialog extends JDialog implements ActionListener, WindowListener {

	public AbstractDialog(Frame owner, boolean modal) {
		super(owner, modal);
		addWindowListener(this);
	}

	/**
	 * Implements ActionListener: closes the dialog.
	 */
	public void actionPerformed(ActionEvent event) {
		dispose();
	}

	public void windowClosing(WindowEvent event) {
		dispose();
	}
	public void windowOpened(WindowEvent event) {/* ignore */}
	public void windowClosed(WindowEvent event) {/* ignore */}
	public void windowIconified(WindowEvent event) {/* ignore */}
	public void windowDeiconified(WindowEvent event) {/* ignore */}
	public void windowActivated(WindowEvent event) {/* ignore */}
	public void windowDeactivated(WindowEvent event) {/* ignore */}
}
