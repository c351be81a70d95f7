package com.pelmerio.commons.util;

import java.util.Objects;

public final class ObjectUtil {

	private ObjectUtil() {
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equals(Object o1, Object o2) {
		return Objects.equals(o1, o2);
	}
}
