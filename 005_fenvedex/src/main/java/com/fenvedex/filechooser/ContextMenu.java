/*
 * A menu of commands, shown as a popup through getPopupMenu. addCommand and addSeparator record
 * the entries, build creates their items, and prepare, run again as the popup shows, enables each
 * item by whether the component the menu is shown on (a CommandTarget) can run it. An item runs its
 * command on that component.
 */
package com.fenvedex.filechooser;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public final class ContextMenu extends JMenu {

	private final ArrayList<Command> commands = new ArrayList<>(); // null for a separator
	private final ArrayList<JMenuItem> items = new ArrayList<>();

	public ContextMenu(String text, int mnemonic) {
		super(text);
		setMnemonic(mnemonic);
		// The popup knows its component only once shown; prepare before that enables all items.
		getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent event) { prepare(); }
			public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {/* ignore */}
			public void popupMenuCanceled(PopupMenuEvent event) {/* ignore */}
		});
	}

	private CommandTarget invokerTarget() {
		Component invoker = getPopupMenu().getInvoker();
		return invoker instanceof CommandTarget ? (CommandTarget)invoker : null;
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
			item.addActionListener(e -> command.execute(invokerTarget()));
			items.add(item);
			add(item);
		}
	}

	/**
	 * Enables the items the component the menu is shown on can run now; with no such target all
	 * are enabled.
	 */
	public void prepare() {
		CommandTarget target = invokerTarget();
		int i = 0;
		for (Command command : commands) {
			if (command != null) {
				items.get(i++).setEnabled(target == null || target.canHandle(command));
			}
		}
	}
}
