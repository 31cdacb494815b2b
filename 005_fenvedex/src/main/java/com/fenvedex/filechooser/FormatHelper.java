package com.fenvedex.filechooser;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.ImageIcon;

/**
 * Number, date and icon helpers of the file chooser.
 */
public final class FormatHelper {

	public static String formatNumber(long number) {
		return NumberFormat.getIntegerInstance().format(number);
	}

	public static String formatDate(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	/**
	 * Loads an icon from the icons folder beside this class; a missing icon is a blank 16x16
	 * placeholder.
	 */
	public static ImageIcon loadIcon(String name) {
		URL url = FormatHelper.class.getResource("icons/" + name);
		if (url != null) return new ImageIcon(url);
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}
}
