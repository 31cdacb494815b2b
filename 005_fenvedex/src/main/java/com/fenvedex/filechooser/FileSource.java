package com.fenvedex.filechooser;

import java.io.File;

/**
 * A folder (a File subclass) that supplies its own file list instead of the file system's.
 */
public interface FileSource {

	File[] getFiles();
}
