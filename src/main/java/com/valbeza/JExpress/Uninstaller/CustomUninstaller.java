package com.valbeza.JExpress.Uninstaller;

import java.awt.Color;

/**
 * The colors set for the running uninstaller, or null where none is set.
 */
public final class CustomUninstaller implements UninstallPropertyNames {

	private CustomUninstaller() {
	}

	public static Color getTextColor() {
		return getColor(TextColor);
	}

	public static Color getBackgroundColor() {
		return getColor(BackgroundColor);
	}

	public static Color getProgressBarColor() {
		return getColor(ProgressBarColor);
	}

	/**
	 * This is null before an Uninstaller exists and for a color that is not set, so every caller
	 * must accept null.
	 */
	private static Color getColor(String name) {
		Uninstaller uninstaller = Uninstaller.getUninstaller();
		return uninstaller == null ? null : uninstaller.getColorProperty(name);
	}
}
