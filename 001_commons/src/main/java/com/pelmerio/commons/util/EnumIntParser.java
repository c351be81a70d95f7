/*
 * Turns a value into an int flag set. A Number passes through intValue, and a string is split on
 * '|' with each non-empty part read as a signed integer or looked up among the names registered
 * through map. All parts are ORed together.
 */
package com.pelmerio.commons.util;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public class EnumIntParser {
	public static final char SEPARATOR_CHAR = '|';

	private Map<String,Integer> map = new HashMap<String,Integer>();
	private int defaultValue;
	
	public EnumIntParser() {
	}
	public EnumIntParser(int defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Returns this so registrations can be chained, and a repeated name replaces the earlier
	 * value.
	 */
	public EnumIntParser map(String cst, int val) {
		map.put(cst, val);
		return this;
	}

	public int asInt(Object val) {
		if(val instanceof Number) {
			return ((Number)val).intValue();
		}
		if(val instanceof String) {
			String sval = ((String)val).trim();
			if(sval.length()>0) {
				int acc = 0;
				String v[] = StringUtil.splitString(sval,SEPARATOR_CHAR,true);
				for(int i=0; i<v.length; i++) {
					if(StringUtil.isNotEmpty(v[i])) {
						// Integer values ("0", "1", "-1") are parsed directly
						if(v[i].matches("^-?\\d+$")) {
							// Mixed parts combine as bits: with "A" mapped to 1, "A|4" gives 1 | 4
							// = 5.
							acc |= Integer.parseInt(v[i]);
						} else {
							Integer iv = map.get(v[i]);
							if(iv==null) {
								throw new InvalidParameterException(StringUtil.format("Unknown value {0} for enum {1}", v[i], this)); 
							}
							acc |= iv;
						}
					}
				}
				return acc;
			}
		}
		// Reached for null, other types or a blank string, and it is 0 when the no-argument
		// constructor was used.
		return defaultValue;
	}
}
