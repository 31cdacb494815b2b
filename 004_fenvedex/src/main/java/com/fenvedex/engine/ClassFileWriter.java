package com.fenvedex.engine;

import java.io.File;

/**
 * A handle on a file of the local file system, by path.
 */
public class ClassFileWriter {

    private final File file;

    public ClassFileWriter(String path) {
        this.file = new File(path);
    }

    public ClassFileWriter(String directory, String name) {
        this.file = new File(directory, name);
    }

    /**
     * The folder of this file, or null for a root.
     */
    public ClassFileWriter getParent() {
        String parent = file.getParent();
        return parent == null ? null : new ClassFileWriter(parent);
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    /**
     * The modification time in milliseconds, 0 for a missing file.
     */
    public long getLastModified() {
        return file.lastModified();
    }

    /**
     * Creates this folder and its missing parents; false if it was not created.
     */
    public boolean mkdirs() {
        return file.mkdirs();
    }
}
