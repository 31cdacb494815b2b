/*
 * What the file chooser's components share: the command target that last had the focus (for
 * the tool buttons), the application's frame and the error report.
 */
package com.fenvedex.filechooser;

import java.awt.Frame;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;

public final class AppContext {

	public static final AppContext instance = new AppContext();

	private CommandTarget target;

	private final FocusListener focusListener = new FocusAdapter() {
		@Override
		public void focusGained(FocusEvent event) {
			if (event.getComponent() instanceof CommandTarget) {
				target = (CommandTarget)event.getComponent();
			}
		}
	};

	/**
	 * The listener a command target adds to itself so that tool buttons reach it.
	 */
	public FocusListener getFocusListener() {
		return focusListener;
	}

	CommandTarget getTarget() {
		return target;
	}

	/**
	 * Returns the visible application frame, or null.
	 */
	public static Frame getMainFrame() {
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible()) return frame;
		}
		return null;
	}

	public static void showError(String title, Exception e) {
		String message = e.getMessage() != null ? e.getMessage() : e.toString();
		JOptionPane.showMessageDialog(getMainFrame(), message, title, JOptionPane.ERROR_MESSAGE);
	}
}
