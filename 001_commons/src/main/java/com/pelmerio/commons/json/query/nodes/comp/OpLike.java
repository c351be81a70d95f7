/*
 * Matches the left string against the right string used as a wildcard pattern. '?' stands for
 * exactly one character and '*' for any run, the empty run included; ignore case lowers both
 * characters before each comparison. Anything that isn't a string on either side gives FALSE.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * Linear equality to an arbitrary pattern containing wildcards '?' and '*'
 * 
 */
public class OpLike extends _CompOp {
	/**
	 * Results of _match. COMPLETE means the pattern and the value were both used up. INCOMPLETE
	 * means the value ran out while pattern characters remained. UNMATCH means a mismatch or
	 * leftover value characters. Only COMPLETE counts as a match.
	 */
	private static final int COMPLETE = 0;
	private static final int INCOMPLETE = 1;
	private static final int UNMATCH = 2;

	/**
	 * Constructor
	 * 
	 * @param args
	 */
	public OpLike(Node[] args, boolean ignoreCase) {
		super(args, ignoreCase);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		Object leftValue = getLeftValue(queryContext, contextValue);
		Object rightValue = getRightValue(queryContext, contextValue);
		int leftType = findType(queryContext.getJsonFactory(), leftValue);
		// Type 2 is a string
		if (leftType == TYPE_STRING) {
			String value = (String)leftValue;
			// The pattern must be a string too; any other type yields FALSE.
			int rightType = findType(queryContext.getJsonFactory(), rightValue);
			if (rightType == TYPE_STRING) {
				String pattern = (String)rightValue;
				return (_match(pattern, value, 0, 0, isIgnoreCase()) == COMPLETE);
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Walks the pattern from patternPtr against the value from valuePtr, character by character,
	 * and recurses at each '*'.
	 */
	private static int _match(String pattern, String value, int valuePtr, int patternPtr, boolean ignoreCase) {
		int valueLen = value.length();
		int patternLen = pattern.length();
		
		while (patternPtr < patternLen) {
			switch (pattern.charAt(patternPtr++)) {
			case '*':
				// A trailing '*' matches whatever is left of the value, including nothing.
				if (patternPtr == patternLen) {
					return COMPLETE;
				}
				// Tries the rest of the pattern at each value position from valuePtr onward. For
				// "a*c" against "abc", the try at 'b' fails and the try at 'c' returns COMPLETE.
				do {
					if (_match(pattern, value, valuePtr, patternPtr, ignoreCase) == COMPLETE) {
						return COMPLETE;
					}
				} while (++valuePtr < valueLen);

				return UNMATCH;

			// '?' consumes exactly one value character, so it can't match past the end of the
			// value.
			case '?':
				if (valuePtr == valueLen) {
					return INCOMPLETE;
				}
				++valuePtr;
				break;

			default:
				if (valuePtr == valueLen) {
					return INCOMPLETE;
				}
				if (ignoreCase) {
					// patternPtr was already advanced by the switch, so the current pattern
					// character is at patternPtr - 1.
					if (Character.toLowerCase(value.charAt(valuePtr)) != Character.toLowerCase(pattern.charAt(patternPtr - 1))) {
						return UNMATCH;
					}
				} else if (value.charAt(valuePtr) != pattern.charAt(patternPtr - 1)) {
					return UNMATCH;
				}
				++valuePtr;
				break;
			}
		}
		// With the pattern used up, leftover value characters mean UNMATCH, so "ab" does not match
		// "abc".
		return valuePtr < valueLen ? UNMATCH : COMPLETE;
	}

}
