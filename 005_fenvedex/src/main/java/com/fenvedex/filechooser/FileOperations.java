/*
 * The file operations of the file chooser on the local file system. Errors of moveFiles and
 * copyFiles are thrown unchecked (UncheckedIOException).
 */
package com.fenvedex.filechooser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.persistence.Persistence;

public class FileOperations {

	public String getSeparator() {
		return File.separator;
	}

	/**
	 * Creates an empty database in the folder, named new.odb (new1.odb, ... if taken), through the
	 * engine, and returns its file.
	 */
	public File createDatabase(File directory) {
		File file = unusedFile(directory, ".odb");
		Persistence.createEntityManagerFactory(file.getPath()).close();
		return file;
	}

	/**
	 * Creates a folder in the folder, named new (new1, ... if taken), and returns it.
	 */
	public File createDirectory(File directory) throws IOException {
		File dir = unusedFile(directory, "");
		Files.createDirectory(dir.toPath());
		return dir;
	}

	/**
	 * The file "new" + extension in the folder, or new1, new2, ... while the name is taken.
	 */
	private static File unusedFile(File directory, String extension) {
		File file = new File(directory, "new" + extension);
		for (int i = 1; file.exists(); i++) {
			file = new File(directory, "new" + i + extension);
		}
		return file;
	}

	public File renameFile(File file, String newName) throws IOException {
		File target = new File(file.getParentFile(), newName);
		Files.move(file.toPath(), target.toPath());
		return target;
	}

	/**
	 * Deletes files and folders (with their contents).
	 */
	public void deleteFiles(File[] files) throws IOException {
		for (File file : files) {
			try (Stream<Path> paths = Files.walk(file.toPath())) {
				for (Path path : (Iterable<Path>)paths.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(path);
				}
			}
		}
	}

	public void moveFiles(File[] files, File directory) {
		try {
			for (File file : files) {
				Files.move(file.toPath(), new File(directory, file.getName()).toPath());
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Copies files and folders (with their contents) into the folder.
	 */
	public void copyFiles(File[] files, File directory) {
		try {
			for (File file : files) {
				Path source = file.toPath();
				Path target = new File(directory, file.getName()).toPath();
				try (Stream<Path> paths = Files.walk(source)) {
					for (Path path : (Iterable<Path>)paths::iterator) {
						Files.copy(path, target.resolve(source.relativize(path)));
					}
				}
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Releases what the operations hold: nothing for local files.
	 */
	public void close() {
	}
}
