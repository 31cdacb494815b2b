package com.fenvedex.engine;

/**
 * A command running beside the database, with its log and the error that stopped it.
 */
public class Task {

    private final StringBuilder log = new StringBuilder();
    private Throwable exception;
    private Runnable onUpdate;
    private Runnable onFinish;
    private volatile boolean stopped;

    public String getLog() {
        return log.toString();
    }

    public Throwable getException() {
        return exception;
    }

    public void stop() {
        stopped = true;
    }

    public void setOnUpdate(Runnable onUpdate) {
        this.onUpdate = onUpdate;
    }

    public void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }
}
