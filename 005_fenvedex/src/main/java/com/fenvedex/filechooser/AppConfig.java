/*
 * The file chooser's settings, read from a properties file (none: no stored settings). The path
 * settings hold the last path chosen ("lastPath").
 */
package com.fenvedex.filechooser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AppConfig {

	private static AppConfig instance;

	private final PathSettings pathSettings;

	private AppConfig(File file) {
		Properties props = new Properties();
		if (file != null && file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
			catch (IOException e) {
				e.printStackTrace(); // unreadable settings: start without them
			}
		}
		pathSettings = new PathSettings(props.getProperty("lastPath"));
	}

	/**
	 * Returns the settings, read from the file on the first call.
	 */
	public static synchronized AppConfig getInstance(File file) {
		if (instance == null) {
			instance = new AppConfig(file);
		}
		return instance;
	}

	public PathSettings getPathSettings() {
		return pathSettings;
	}

	public static final class PathSettings {
		private final String lastPath;

		PathSettings(String lastPath) {
			this.lastPath = lastPath;
		}

		public String getLastPath() {
			return lastPath;
		}
	}
}
