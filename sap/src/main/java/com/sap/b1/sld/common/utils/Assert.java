/*
 * Static guards for method arguments. Each one-argument form delegates to its two-argument form
 * with a default message, while notEmpty always uses a fixed one.
 */
package com.sap.b1.sld.common.utils;

import java.util.Map;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public class Assert {

	public static void notNull(Object object) {
		notNull(object, "The argument must not be null");
	}

	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void hasLength(String text) {
		hasLength(text, "The argument must not be null or empty");
	}

	public static void hasLength(String text, String message) {
		// Only null and the empty string fail; a blank string such as a single space passes.
		if (text == null || text.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void notEmpty(Map<?, ?> map) {
		if (map == null || map.isEmpty()) {
			throw new IllegalArgumentException("The map must not be null or empty");
		}
	}
}
