package com.pelmerio.commons.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UrlUtil {

	private UrlUtil() {
	}

	/**
	 * Encodes one URL path segment: '/' and '+' are encoded, a space becomes "%20".
	 */
	public static String encodeUrlSegmentUtf8(String s) {
		return encodeUtf8(s).replace("+", "%20");
	}

	/**
	 * Encodes a query string key or value (form encoding, UTF-8): a space becomes '+'.
	 */
	public static String encodeUtf8(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
