/*
 * Wraps a java.io.File so the engine builds, splits and creates paths through one type; getParent
 * yields null when the path has no parent part, as for a bare name such as "a.odb".
 */
package com.fenvedex.engine;

import java.io.File;

/**
 * A path of the local file system.
 */
public final class LocalFile {

    private final File file;

    public LocalFile(String path) {
        file = new File(path);
    }

    public LocalFile(String parent, String child) {
        file = new File(parent, child);
    }

    public LocalFile getParent() {
        String parent = file.getParent();
        return parent == null ? null : new LocalFile(parent);
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    public boolean mkdirs() {
        return file.mkdirs();
    }
}
