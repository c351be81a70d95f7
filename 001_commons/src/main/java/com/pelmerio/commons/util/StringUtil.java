package com.pelmerio.commons.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * String helpers. Unless stated otherwise, the methods accept null.
 */
public final class StringUtil {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;
	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	private StringUtil() {
	}

	/**
	 * Same as {@link Format#format(String, Object...)}: "{n}" and "{}" placeholders, null gives "".
	 */
	public static String format(String fmt, Object... parameters) {
		return Format.format(fmt, parameters);
	}

	public static StringBuilder format(StringBuilder b, String fmt, Object... parameters) {
		return Format.format(b, fmt, parameters);
	}

	public static boolean isEmpty(String s) {
		return s==null || s.length()==0;
	}

	public static boolean isNotEmpty(String s) {
		return s!=null && s.length()>0;
	}

	public static boolean equals(String s1, String s2) {
		return s1==null ? s2==null : s1.equals(s2);
	}

	public static boolean equalsIgnoreCase(String s1, String s2) {
		return s1==null ? s2==null : s1.equalsIgnoreCase(s2);
	}

	public static String nonNull(String s) {
		return s!=null ? s : "";
	}

	/**
	 * null gives "". Arrays, primitive ones included, print their content: {"a","b"} gives "[a, b]".
	 */
	public static String toString(Object o) {
		if(o==null) {
			return "";
		}
		if(o.getClass().isArray()) {
			String s = Arrays.deepToString(new Object[] {o});
			return s.substring(1, s.length()-1);
		}
		return o.toString();
	}

	public static String[] splitString(String s, char sep) {
		return splitString(s, sep, false);
	}

	/**
	 * Empty parts are kept: "a,,b" gives {"a","","b"}. null or "" gives an empty array.
	 */
	public static String[] splitString(String s, char sep, boolean trim) {
		if(isEmpty(s)) {
			return EMPTY_STRING_ARRAY;
		}
		List<String> parts = new ArrayList<String>();
		for(int start=0;;) {
			int end = s.indexOf(sep, start);
			String p = end>=0 ? s.substring(start, end) : s.substring(start);
			parts.add(trim ? p.trim() : p);
			if(end<0) {
				return parts.toArray(new String[parts.size()]);
			}
			start = end+1;
		}
	}

	public static String replace(String s, char oldChar, char newChar) {
		return s!=null ? s.replace(oldChar, newChar) : null;
	}

	public static String replace(String s, String oldText, String newText) {
		return s!=null ? s.replace(oldText, newText) : null;
	}

	public static String trim(String s) {
		return s!=null ? s.trim() : null;
	}

	public static String repeat(String s, int count) {
		return s.repeat(count);
	}

	/**
	 * Upper case hex of the value, left padded with '0' to the number of digits: (10,4) gives "000A".
	 */
	public static String toUnsignedHex(int value, int digits) {
		String s = Integer.toHexString(value).toUpperCase();
		return s.length()<digits ? "0".repeat(digits-s.length())+s : s;
	}

	/**
	 * Value of a hex digit, or -1 if c is not one.
	 */
	public static int hexValue(char c) {
		if(c>='0' && c<='9') return c-'0';
		if(c>='a' && c<='f') return c-'a'+10;
		if(c>='A' && c<='F') return c-'A'+10;
		return -1;
	}

	public static String getLineSeparator() {
		return System.lineSeparator();
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static boolean endsWithIgnoreCase(String s, String suffix) {
		return s.regionMatches(true, s.length()-suffix.length(), suffix, 0, suffix.length());
	}

	public static int indexOfIgnoreCase(String s, String text) {
		for(int i=0, max=s.length()-text.length(); i<=max; i++) {
			if(s.regionMatches(true, i, text, 0, text.length())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Base64 of the MD5 digest of the UTF-8 bytes.
	 */
	public static String md5B64(String s) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
		} catch(NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
