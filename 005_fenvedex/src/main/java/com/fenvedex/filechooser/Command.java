/*
 * The commands of the file chooser. A command reaches its CommandTarget from an accelerator
 * registered on the target, from a tool button (the target that last had the focus, as recorded
 * by AppContext) or from a ContextMenu item (the component the menu was shown on). Errors are
 * shown to the user.
 */
package com.fenvedex.filechooser;

import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public enum Command {

	DB_CREATE("New Database", "dbCreate.gif", null),
	DB_DELETE("Delete Database", "dbDelete.gif", null),
	DIR_CREATE("New Folder", "dirCreate.gif", null),
	DIR_DELETE("Delete Folder", "dirDelete.gif", null),
	EDIT_CUT("Cut", "cut.gif", "ctrl X"),
	EDIT_COPY("Copy", "copy.gif", "ctrl C"),
	EDIT_PASTE("Paste", "paste.gif", "ctrl V"),
	EDIT_DELETE("Delete", "delete.gif", "DELETE"),
	EDIT_RENAME("Rename", "rename.gif", "F2");

	final String text;
	final ImageIcon icon;
	final KeyStroke accelerator; // may be null

	Command(String text, String iconName, String accelerator) {
		this.text = text;
		this.icon = FormatHelper.loadIcon(iconName);
		this.accelerator = accelerator == null ? null : KeyStroke.getKeyStroke(accelerator);
	}

	/**
	 * Runs this command on the target if the target can run it now.
	 */
	void execute(CommandTarget target) {
		if (target == null || !target.canHandle(this)) return;
		try {
			target.handleCommand(this);
		}
		catch (Exception e) {
			AppContext.showError("File Operation Error", e);
		}
	}

	/**
	 * Creates a button that runs this command on the target that last had the focus.
	 */
	public JButton createToolButton() {
		JButton button = new JButton(icon);
		button.setToolTipText(text);
		button.setFocusable(false); // keeps the focus (and so the target) where it is
		button.addActionListener(e -> execute(AppContext.instance.getTarget()));
		return button;
	}

	/**
	 * Makes this command's key run it on the component (a CommandTarget) while it has the focus.
	 */
	public void registerAcceleratorFor(JComponent component) {
		ActionListener action = e -> execute((CommandTarget)component);
		component.registerKeyboardAction(action, accelerator, JComponent.WHEN_FOCUSED);
	}
}
