package com.egurkha.util;

/**
 * Stand-in for the monitoring host's string helpers, which are not available here.
 */
public class StringUtils {

	/** True for null or blank text. */
	public static boolean isNull(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** Replaces every occurrence of target in source. */
	public static String replace(String source, String target, String replacement) {
		return source.replace(target, replacement);
	}
}
