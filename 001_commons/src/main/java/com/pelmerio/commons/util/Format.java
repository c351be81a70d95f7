/*
 * Builds strings from templates in which {n} is replaced by the n-th parameter. format also
 * accepts {}, meaning the parameter after the last one used, while formatDebug replaces only
 * numbered placeholders and converts each value through StringUtil.toString. Each String variant
 * sizes a StringBuilder and delegates to its buffer variant, which appends to the given buffer and
 * returns it. A null template yields an empty result.
 */
package com.pelmerio.commons.util;

public class Format {

	public static final String format(String fmt, Object... parameters) {
		if(fmt!=null) {
    		return format(new StringBuilder(fmt.length()+64), fmt, parameters).toString();
    	}
    	return "";
    }

	/**
	 * Copies characters one by one and, at each '{', scans ahead for digits and a closing brace.
	 * currentIdx holds the index after the last placeholder so that {} can continue from it.
	 */
	public static final StringBuilder format(StringBuilder buffer, String fmt, Object... parameters) {
    	if(fmt!=null) {
        	int currentIdx = 0;
            int fmtLength = fmt.length();
        	for(int i=0; i<fmtLength; ) {
        		char c = fmt.charAt(i++);
        		switch(c) {
        			case '{': {
	        			boolean ok = false;
	        			int j = i;
	        			int idx = 0;
	        			for(; j<fmtLength;) {
	        				char c2 = fmt.charAt(j++);
	        				switch(c2) {
		        				case '0': ok=true; idx *= 10; continue;
		        				case '1': ok=true; idx = idx*10 + 1; continue;
		        				case '2': ok=true; idx = idx*10 + 2; continue;
		        				case '3': ok=true; idx = idx*10 + 3; continue;
		        				case '4': ok=true; idx = idx*10 + 4; continue;
		        				case '5': ok=true; idx = idx*10 + 5; continue;
		        				case '6': ok=true; idx = idx*10 + 6; continue;
		        				case '7': ok=true; idx = idx*10 + 7; continue;
		        				case '8': ok=true; idx = idx*10 + 8; continue;
		        				case '9': ok=true; idx = idx*10 + 9; continue;
		        				case '}':
		        					// j equal to i+1 means the '}' came right after '{', so {}
		        					// takes currentIdx. With digits before '}', ok is already true
		        					// from them.
		        					if(j==i+1) { 
		        						ok=true; 
		        						idx = currentIdx;
		        					}
		        					break;
		        				default: ok=false; break;
			        		}
		        			break;
	        			}
	        			// When not ok, control falls through to append the '{' itself and resumes
	        			// just after it, so "{x}" is copied unchanged.
	        			if(ok) {
	        				// Format
	        				if(parameters!=null && idx<parameters.length) {
	        					buffer.append(parameters[idx]);
	        				}
	        				i = j;
	        				// Numbering continues from any explicit index: format("{1}{}", "a",
	        				// "b", "c") gives "bc".
	        				currentIdx = idx+1;
	        				continue; // on lit la suite
	        			}
        				break;
        			}
	        	}        		
        		buffer.append(c);
        	}
        }
        return buffer;
    }

	public static final String formatDebug(String fmt, Object... parameters) {
		if(fmt!=null) {
    		return formatDebug(new StringBuilder(fmt.length()+64), fmt, parameters).toString();
    	}
    	return "";
    }

	public static final StringBuilder formatDebug(StringBuilder buffer, String fmt, Object... parameters) {
    	if(fmt!=null) {
            int fmtLength = fmt.length();
        	for(int i=0; i<fmtLength; ) {
        		char c = fmt.charAt(i++);
        		switch(c) {
        			case '{': {
	        			boolean ok = false;
	        			int j = i;
	        			int idx = 0;
	        			for(; j<fmtLength;) {
	        				char c2 = fmt.charAt(j++);
	        				switch(c2) {
		        				case '0': ok=true; idx *= 10; continue;
		        				case '1': ok=true; idx = idx*10 + 1; continue;
		        				case '2': ok=true; idx = idx*10 + 2; continue;
		        				case '3': ok=true; idx = idx*10 + 3; continue;
		        				case '4': ok=true; idx = idx*10 + 4; continue;
		        				case '5': ok=true; idx = idx*10 + 5; continue;
		        				case '6': ok=true; idx = idx*10 + 6; continue;
		        				case '7': ok=true; idx = idx*10 + 7; continue;
		        				case '8': ok=true; idx = idx*10 + 8; continue;
		        				case '9': ok=true; idx = idx*10 + 9; continue;
		        				// Here '}' never sets ok, so "{}" stays literal and only numbered
		        				// placeholders are replaced.
		        				case '}': break;
		        				default: ok=false; break;
			        		}
		        			break;
	        			}
	        			if(ok) {
	        				// Format
	        				if(parameters!=null && idx<parameters.length) {
	        					buffer.append(StringUtil.toString(parameters[idx]));
	        				}
	        				i = j;
	        				continue; // on lit la suite
	        			}
        				break;
        			}
	        	}        		
        		buffer.append(c);
        	}
        }
        return buffer;
    }
}
