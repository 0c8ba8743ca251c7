package com.el.coordinator.file.utils;

import java.util.regex.Matcher;

public final class ParserUtil {

	private ParserUtil() {
	}

	/**
	 * Replaces the one {…} placeholder of the url with the value.
	 */
	public static String parse1(String url, Object value) {
		return url.replaceFirst("\\{[^}]*}", Matcher.quoteReplacement(String.valueOf(value)));
	}

}
