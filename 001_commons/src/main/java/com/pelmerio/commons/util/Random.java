package com.pelmerio.commons.util;

/**
 * Rapid and time ordered GUID generator.
 */
public class Random {
	public static long OFFSET = 1228104507111l;       
    private static int current = 0;

    // Milliseconds since OFFSET in the high bits, a 12 bit counter in the low bits
    public static synchronized long generateUniqueLongId() {
    	long m = System.currentTimeMillis() - OFFSET;
    	// Elapsed ms go above a 12-bit counter that wraps every 4096 calls. Synchronized so the
    	// counter increment cannot race.
    	return ( m<<12 ) | (++current & 0xFFF) ;
    }
    
    public static String generateUniqueLongIdAsString() {
        // Radix 36 keeps the id text short.
        return Long.toString(generateUniqueLongId(),36);
    }
}
