/*
 * Holds a pair of TimeOnly values as a start/end range, parsed from and printed as two times
 * joined by '/'. parse and maybeTimeRange split at the first slash, toJsonValue rebuilds the text
 * through DateTimeISO8601.appendTime, and equals and hashCode treat a null start or end as a value
 * of its own.
 */
package com.pelmerio.commons.util.datetime;

import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.StringUtil;

import java.text.ParseException;

public final class TimeOnlyRange {
	/**
	 * Splits at the first '/', so "08:00/17:30" checks "08:00" and "17:30"; text without any slash
	 * gives false.
	 */
	public static boolean maybeTimeRange(String s) {
    	int pos = s.indexOf('/');
    	if(pos>=0) {
    		return TimeOnly.maybeTime(s.substring(0,pos)) && TimeOnly.maybeTime(s.substring(pos+1));
    	}
    	return false;
	}
	public static final TimeOnlyRange parse(String s) throws ParseException {
    	int pos = s.indexOf('/');
    	if(pos>=0) {
        	TimeOnly start = TimeOnly.parse(s.substring(0,pos));
        	TimeOnly end = TimeOnly.parse(s.substring(pos+1));
        	return new TimeOnlyRange(start,end);
    	}
    	// Reached only when the text holds no slash; the error offset is always 0.
    	throw new ParseException(StringUtil.format("Invalid time range {0}",s),0);
    }
	
	private final TimeOnly start;
	private final TimeOnly end;
	
    public TimeOnlyRange(TimeOnly start, TimeOnly end) {
		this.start = start;
		this.end = end;
	}
    
    @Override
    public String toString() {
    	return toJsonValue();
    }
		
	public String toJsonValue() {
		return toJsonValue(true);
	}
	
	/**
	 * A null start or end leaves its side empty, so a range without an end prints as the start
	 * followed by "/"; when millis is false, -1 is passed in place of the milliseconds.
	 */
	public String toJsonValue(boolean millis) {
		StringBuilder b = new StringBuilder();
		if(start!=null) {
			DateTimeISO8601.appendTime(b, start.getHour(), start.getMinute(), start.getSecond(), millis ? start.getMillis() : -1);
		}
  		b.append('/');
		if(end!=null) {
			DateTimeISO8601.appendTime(b, end.getHour(), end.getMinute(), end.getSecond(), millis ? end.getMillis() : -1);
		}
  		return b.toString();
	}

	public TimeOnly getStart() {
		return start;
	}

	public TimeOnly getEnd() {
		return end;
	}

	@Override
	public int hashCode() {
		return	(start!=null ? start.hashCode() : 0)+
				(end!=null ? end.hashCode() : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof TimeOnlyRange)) {
			return false;
		}
		TimeOnlyRange o = (TimeOnlyRange)obj;
		return	(start!=null ? start.equals(o.start) : o.start==null) &&
				(end!=null ? end.equals(o.end) : o.end==null);
	}
}
