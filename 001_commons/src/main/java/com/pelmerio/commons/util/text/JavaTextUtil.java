package com.pelmerio.commons.util.text;

public final class JavaTextUtil {

	private JavaTextUtil() {
	}

	/**
	 * The Java string literal for s, quotes included: {@code a"b} gives {@code "a\"b"}. null gives
	 * {@code null}, unquoted.
	 */
	public static String toJavaString(String s) {
		if(s==null) {
			return "null";
		}
		StringBuilder b = new StringBuilder(s.length()+2).append('"');
		JavaScriptUtil.appendJavaScriptString(b, s);
		return b.append('"').toString();
	}
}
