package com.pelmerio.commons.util;

/**
 * Knuth-Morris-Pratt Search Algorithm
 * <p>
 * This is a class the knows how to search for some data in a character array.
 * The initialization parameter is the data that needs to be found.
 * <p>
 * It is possible to execute a search operation, that will return the position
 * of the first character that corresponds to the data. 
 */
public class KMPSearchText {

    private CharSequence pattern;
    /**
     * Cached so the length is not requested from the CharSequence on every step.
     */
    private int patternLength;
    /**
     * failure[i] is the length of the longest proper prefix of the pattern that is also a suffix
     * of pattern[0..i].
     */
    private int[] failure;

    /**
     * Create a new search object.
     * @param pattern The pattern to find
     */
    public KMPSearchText(CharSequence pattern) {
    	this.pattern = pattern;
    	this.patternLength = pattern.length();
    	this.failure = calculateFailure();
    }
    
    /**
     * Returns the pattern that this algorithm is searching for.
     * @return the pattern
     */
    public CharSequence getPattern() {
    	return pattern;
    }

    /**
     * For "ABAB" this gives [0, 0, 1, 2], and for "AAAA" it gives [0, 1, 2, 3].
     */
    private int[] calculateFailure() {

    	int[] failure = new int[patternLength];
    
    	int j = 0;
    	for (int i = 1; i < patternLength; i++) {
    		// On a mismatch, falls back to the next shorter prefix instead of restarting, which
    		// keeps construction linear.
    		while (j > 0 && pattern.charAt(j) != pattern.charAt(i)) {
    			j = failure[j - 1];
    		}
    		if (pattern.charAt(j) == pattern.charAt(i)) {
    			j++;
    		}
    		failure[i] = j;
    	}
    
    	return failure;
    }
    
    /**
     * Searches for the next occurrence of the pattern in the specified character sequence, 
     * starting at the specified index.
     * @param data The buffer to search in
     * @param off The start offset for the search
     * @param length The number of characters to look at
     * @return The position where the pattern starts or -1 if the pattern was not found.
     */
    public int indexOf(CharSequence data, int off, int length) {
    	int j = 0;
 	   
    	// An empty sequence returns -1 before any index is read.
    	if (data.length() == 0) {
    		return -1;
    	}
 	   
    	// Scans data.charAt(off) to data.charAt(off+length-1). The caller keeps this range inside
    	// the sequence.
    	int end = off+length;
    	for (int i = off; i < end; i++) {
    		// j counts the pattern characters matched so far. A mismatch reuses failure so that no
    		// data character is read twice.
    		while (j > 0 && pattern.charAt(j) != data.charAt(i)) {
    			j = failure[j - 1];
    		}
    		if (pattern.charAt(j) == data.charAt(i)) {
    			j++;
    		}
    		if (j == pattern.length()) {
    			// i is the last matched character, so the start is i - patternLength + 1. This is
    			// an index into data, not relative to off.
    			return i - patternLength + 1;
    		}
    	}
    	return -1;
    }

    /**
     * Naive search implementation for comparing and testing performance.
     * <p>
     * This method is not part of the scanner algorithm.
     * @param data The buffer to search in
     * @param off The start offset for the search
     * @param length The number of characters to look at
     * @return The position where the pattern starts or -1 if the pattern was not found.
     */
    public int _indexOf(CharSequence data, int off, int length) {
    	// Tries every start position where the whole pattern fits in the range, so its cost is
    	// about length times pattern length.
    	int end = off+length;
    	for(int i=off; i<=end-patternLength; i++) {
    		if(data.charAt(i)==pattern.charAt(0)) {
    			boolean found = true;
    			for(int p=1; p<patternLength; p++) {
    				if(data.charAt(i+p)!=pattern.charAt(p)) {
    					found = false;
    					break;
    				}
    			}
    			if(found) {
    				return i;
    			}
    		}
    	}
    	return -1;
    }
}
