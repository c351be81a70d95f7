package com.pelmerio.commons.util;

import java.util.UUID;

public final class UUIDGenerator {

	private UUIDGenerator() {
	}

	/**
	 * A new random UUID, as 36 characters.
	 */
	public static String uuid() {
		return UUID.randomUUID().toString();
	}
}
