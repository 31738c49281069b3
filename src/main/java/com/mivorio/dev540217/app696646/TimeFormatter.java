package com.mivorio.dev540217.app696646;

import java.util.Locale;

/**
 * Formats a player position or duration given in milliseconds.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** 0 gives "0:00", 83000 gives "1:23" and 3723000 gives "1:02:03". */
	public static String format(int millis) {
		int totalSeconds = Math.max(millis, 0) / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
