package com.fenvedex.filechooser;

import java.io.IOException;

/**
 * A component that runs commands: Command sends it the commands of its accelerators, tool
 * buttons and context menu items.
 */
public interface CommandTarget {

	/**
	 * Runs the command; false if the command was not run.
	 */
	boolean handleCommand(Command command) throws IOException;

	/**
	 * Checks whether the command can run in the current state (e.g. with the current selection).
	 */
	boolean canHandle(Command command);
}
