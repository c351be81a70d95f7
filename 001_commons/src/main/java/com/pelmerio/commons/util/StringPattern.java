/*
 * Wildcard matching where '*' matches any run of characters, '?' any single character, '#' a
 * single digit, and any other character itself, optionally ignoring case. COMPLETE means the whole
 * value matches, INCOMPLETE that the value ran out while the pattern still needed characters, and
 * UNMATCH neither. An instance holds a list of patterns and reports the best result over them.
 */
package com.pelmerio.commons.util;

public class StringPattern {
	public static final char DEFAULT_SEP = ',';
	
	public static final int COMPLETE = 0;
	public static final int INCOMPLETE = 1;
	public static final int UNMATCH = 2;
	public static final int ERROR = 3;
	
	public static int match(String pattern, String value) {
		return match(pattern,value,false);
	}
	public static int match(String pattern, String value, boolean ignoreCase) {
		// An empty pattern matches anything, while an empty value against a non-empty pattern is
		// UNMATCH rather than INCOMPLETE.
		if(StringUtil.isEmpty(pattern)) return COMPLETE;
		if(StringUtil.isEmpty(value)) return UNMATCH;
		return _match(pattern,value,0,0,ignoreCase);
	}
	

	private char sep = DEFAULT_SEP;
	private String[] patterns;
	private boolean ignoreCase;
	
	public StringPattern(String pattern) {
		this.patterns = new String[]{pattern};
	}
	
	public StringPattern(String[] patterns) {
		this.patterns = patterns;
	}
	
	/**
	 * An empty string leaves patterns null, and match(String) then answers COMPLETE for every
	 * value.
	 */
	public StringPattern(String patterns, char sep) {
		if(StringUtil.isNotEmpty(patterns)) {
			this.sep = sep;
			this.patterns = StringUtil.splitString(patterns,sep);
		}
	}
	
	public String[] getPatterns() {
		return patterns;
	}

	/**
	 * Several patterns are joined with sep, so the result can be fed back to the separator
	 * constructor.
	 */
	public String getPatternsAsString() {
		if(patterns!=null) {
			if(patterns.length==1) {
				return patterns[0];
			}
			return StringArray.join(patterns,sep);
		}
		return "";
	}
	
	
	public boolean isIgnoreCase() {
		return ignoreCase;
	}
	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}


	/**
	 * Patterns are tried in order; the first COMPLETE wins, and INCOMPLETE is remembered while the
	 * rest are tried.
	 */
	public int match(String value) {
		if(patterns!=null) {
			int r = UNMATCH;
			for(int i=0; i<patterns.length; i++) {
				switch(_match(patterns[i],value,0,0,ignoreCase)) {
				case COMPLETE:
					return COMPLETE;
				case INCOMPLETE:
					r = INCOMPLETE;
					break;
				case ERROR:
					return ERROR;
				}
			}
			return r;
		}
		return COMPLETE;
	}

	/**
	 * valuePtr and patternPtr are the positions to resume from, which lets '*' recurse on the rest
	 * of the pattern.
	 */
	private static int _match(String pattern, String value, int valuePtr, int patternPtr, boolean ignoreCase) {
		int valueLen = value.length();
		int patternLen = pattern.length();
		while(patternPtr<patternLen) {
			switch(pattern.charAt(patternPtr++)) {
				case '*':
					if(patternPtr==patternLen) {
						// Star is last => complete
						return COMPLETE;
					}
					// Tries the rest of the pattern at each value position; "a*c" on "abbc" tries
					// "c" at b, b, then c. Only COMPLETE is accepted here, so an INCOMPLETE tail
					// ends as UNMATCH.
					do {
						if(_match(pattern, value, valuePtr, patternPtr, ignoreCase)==COMPLETE) {
							return COMPLETE;
						}
					} while(++valuePtr<valueLen);
					return UNMATCH;
				case '?':
					// For example, pattern "ab?" against "ab" stops here as INCOMPLETE.
					if(valuePtr==valueLen) return INCOMPLETE;
					valuePtr++;
					break;
				case '#':
					if(valuePtr==valueLen) return INCOMPLETE;
					if(!Character.isDigit(value.charAt(valuePtr))) return UNMATCH;
					valuePtr++;
					break;
				default:
					if(valuePtr==valueLen) return INCOMPLETE;
					if(ignoreCase) {
						if(Character.toLowerCase(value.charAt(valuePtr))!=Character.toLowerCase(pattern.charAt(patternPtr-1)))
							return UNMATCH;
					} else {
						if(value.charAt(valuePtr)!=pattern.charAt(patternPtr-1))
							return UNMATCH;
					}
					valuePtr++;
					break;
			}
		}
		// A value with characters left after the pattern is used up fails, e.g. "ab" against
		// "abc".
		return valuePtr<valueLen ? UNMATCH : COMPLETE;
	}
}
