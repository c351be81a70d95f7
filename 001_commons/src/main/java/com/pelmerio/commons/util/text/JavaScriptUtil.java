package com.pelmerio.commons.util.text;

import com.pelmerio.commons.util.StringUtil;

import java.util.Set;

public final class JavaScriptUtil {

	private static final Set<String> RESERVED_WORDS = Set.of(
		"break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do",
		"else", "enum", "export", "extends", "false", "finally", "for", "function", "if", "import",
		"in", "instanceof", "new", "null", "return", "super", "switch", "this", "throw", "true",
		"try", "typeof", "var", "void", "while", "with");

	private JavaScriptUtil() {
	}

	/**
	 * True if s can be written unquoted after a '.': a letter, '_' or '$', then letters, digits, '_'
	 * or '$', and not a reserved word.
	 */
	public static boolean isJavaScriptIdentifier(String s) {
		if(StringUtil.isEmpty(s) || RESERVED_WORDS.contains(s)) {
			return false;
		}
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if(!(Character.isLetter(c) || c=='_' || c=='$' || (i>0 && Character.isDigit(c)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends s escaped for use between quotes (single or double), without the quotes.
	 */
	public static void appendJavaScriptString(StringBuilder b, String s) {
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '\\': b.append("\\\\"); break;
				case '\'': b.append("\\'"); break;
				case '"': b.append("\\\""); break;
				case '\b': b.append("\\b"); break;
				case '\f': b.append("\\f"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if(c<0x20 || c=='\u2028' || c=='\u2029') {
						b.append("\\u").append(StringUtil.toUnsignedHex(c,4));
					} else {
						b.append(c);
					}
			}
		}
	}
}
