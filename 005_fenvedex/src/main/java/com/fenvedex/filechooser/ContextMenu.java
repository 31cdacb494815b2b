/*
 * A menu of commands, shown as a popup through getPopupMenu. addCommand and addSeparator record
 * the entries, build creates their items, and prepare enables each item by whether the command
 * target it is set to show on (its invoker), else the focused one, can run it. An item runs its
 * command on the component the menu was shown on.
 */
package com.fenvedex.filechooser;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public final class ContextMenu extends JMenu {

	private final ArrayList<Command> commands = new ArrayList<>(); // null for a separator
	private final ArrayList<JMenuItem> items = new ArrayList<>();

	public ContextMenu(String text, int mnemonic) {
		super(text);
		setMnemonic(mnemonic);
	}

	public void addCommand(Command command) {
		commands.add(command);
	}

	@Override
	public void addSeparator() {
		commands.add(null);
	}

	public void build() {
		removeAll();
		items.clear();
		for (Command command : commands) {
			if (command == null) {
				super.addSeparator();
				continue;
			}
			JMenuItem item = new JMenuItem(command.text, command.icon);
			item.setAccelerator(command.accelerator);
			item.addActionListener(e -> {
				Component invoker = getPopupMenu().getInvoker();
				command.execute(invoker instanceof CommandTarget ? (CommandTarget)invoker : null);
			});
			items.add(item);
			add(item);
		}
	}

	/**
	 * Enables the items the invoker, or else the focused command target, can run now; with no target
	 * yet all are enabled.
	 */
	public void prepare() {
		Component invoker = getPopupMenu().getInvoker();
		CommandTarget target = invoker instanceof CommandTarget ? (CommandTarget)invoker : AppContext.instance.getTarget();
		int i = 0;
		for (Command command : commands) {
			if (command != null) {
				items.get(i++).setEnabled(target == null || target.canHandle(command));
			}
		}
	}
}
