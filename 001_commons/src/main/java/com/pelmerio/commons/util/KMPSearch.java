package com.pelmerio.commons.util;

/**
 * Knuth-Morris-Pratt Search Algorithm
 * <p>
 * This is a class the knows how to search for some data in a byte array.
 * The initialization parameter is the data that needs to be found.
 * <p>
 * It is possible to execute a search operation, that will return the position
 * of the first byte that corresponds to the data. 
 */
public class KMPSearch {

    private byte[] pattern;
    /**
     * failure[i] is the length of the longest proper prefix of the pattern that is also a suffix
     * of pattern[0..i].
     */
    private int[] failure;

    /**
     * Create a new search object.
     * @param pattern The pattern to find
     */
    public KMPSearch(byte[] pattern) {
    	this.pattern = pattern;
    	this.failure = calculateFailure();
    }
    
    /**
     * Returns the pattern that this algorithm is searching for.
     * @return the pattern bytes
     */
    public byte[] getPattern() {
    	return pattern;
    }

    /**
     * For the bytes of "ABAB" this gives [0, 0, 1, 2].
     */
    private int[] calculateFailure() {

    	int[] failure = new int[pattern.length];
    
    	int j = 0;
    	for (int i = 1; i < pattern.length; i++) {
    		// On a mismatch, falls back to the next shorter prefix instead of restarting, which
    		// keeps construction linear.
    		while (j > 0 && pattern[j] != pattern[i]) {
    			j = failure[j - 1];
    		}
    		if (pattern[j] == pattern[i]) {
    			j++;
    		}
    		failure[i] = j;
    	}
    
    	return failure;
    }
    
    /**
     * Searches for the next occurrence of the pattern in the specified byte array, 
     * starting at the specified index.
     * @param data The buffer to search in
     * @param off The start offset for the search
     * @param length The number of bytes to look at
     * @return The position where the pattern starts or -1 if the pattern was not found.
     */
    public int indexOf(byte[] data, int off, int length) {
    	int j = 0;
 	   
    	// An empty buffer returns -1 before any index is read.
    	if (data.length == 0) {
    		return -1;
    	}
 	   
    	// Scans data[off] to data[off+length-1]. The caller keeps this range inside the array.
    	int end = off+length;
    	for (int i = off; i < end; i++) {
    		// j counts the pattern bytes matched so far. A mismatch reuses failure so that no data
    		// byte is read twice.
    		while (j > 0 && pattern[j] != data[i]) {
    			j = failure[j - 1];
    		}
    		if (pattern[j] == data[i]) {
    			j++;
    		}
    		if (j == pattern.length) {
    			// i is the last matched byte, so the start is i - pattern.length + 1. This is an
    			// index into data, not relative to off.
    			return i - pattern.length + 1;
    		}
    	}
    	return -1;
    }

    /**
     * Naive search implementation for having performance statistics.
     * <p>
     * This method does not have to be used
     * @param data The buffer to search in
     * @param off The start offset for the search
     * @param length The number of bytes to look at
     * @return The position where the pattern starts or -1 if the pattern was not found.
     */
    public int _indexOf(byte[] data, int off, int length) {
    	// Tries every start position where the whole pattern fits in the range, so its cost is
    	// about length times pattern length.
    	int end = off+length;
    	for(int i=off; i<=end-pattern.length; i++) {
    		if(data[i]==pattern[0]) {
    			boolean found = true;
    			for(int p=1; p<pattern.length; p++) {
    				if(data[i+p]!=pattern[p]) {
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
