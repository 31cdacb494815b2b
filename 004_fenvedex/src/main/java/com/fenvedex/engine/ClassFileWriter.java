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

    public String getPath() {
        return file.getPath();
    }

    /**
     * The modification time in milliseconds, 0 for a missing file.
     */
    public long getLastModified() {
        return file.lastModified();
    }
}
