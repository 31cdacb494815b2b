package com.fenvedex.filechooser;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * Swing helpers of the file chooser.
 */
public final class SwingHelper {

	/**
	 * The anchor of a folder cut in the tree is its parent folder, which loses it on the move.
	 */
	public static TreePath getAnchorPath(TreePath path) {
		return path.getParentPath();
	}

	public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
		return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
	}
}
