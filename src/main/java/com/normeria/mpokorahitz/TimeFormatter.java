package com.normeria.mpokorahitz;

/**
 * Formats a time in milliseconds as minutes and seconds, such as "3:07".
 */
public final class TimeFormatter {

	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}
}
