package com.fenvedex.engine;

/**
 * Creates the tasks that query texts starting with the engine's command prefix ask for. This
 * engine runs no commands, so none is created.
 */
public final class CommandHandler {

    public Task createTask(String command, HashMapping properties) {
        return null;
    }
}
