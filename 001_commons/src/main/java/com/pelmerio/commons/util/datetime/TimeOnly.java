package com.pelmerio.commons.util.datetime;

import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.StringUtil;

import java.text.ParseException;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;

/**
 * A time of day, with no date or time zone. It prints as "hh:mm:ss.sss" and parses ISO times
 * ("hh:mm", "hh:mm:ss" or "hh:mm:ss.s" with 1 to 9 fraction digits, milliseconds kept); empty
 * text parses as null.
 */
public final class TimeOnly {
	/**
	 * Checks only the length and separator positions, not the digits. Empty text gives true, as
	 * parse reads it as null. A null string throws NullPointerException.
	 */
	public static boolean maybeTime(String s) {
		int len = s.length();
		return len==0 || (len>=5 && s.charAt(2)==':' && (len==5 || (len>=8 && s.charAt(5)==':' && (len==8 || s.charAt(8)=='.'))));
	}
	public static TimeOnly parse(String s) throws ParseException {
		if(s.isEmpty()) {
			return null;
		}
		try {
			LocalTime t = LocalTime.parse(s);
			return new TimeOnly(t.getHour(), t.getMinute(), t.getSecond(), t.getNano()/1000000);
		} catch(DateTimeParseException ex) {
			throw new ParseException(StringUtil.format("Invalid time {0}",s),ex.getErrorIndex());
		}
	}

	private final int hour;
	private final int minute;
	private final int second;
	private final int millis;

	public TimeOnly(int hour, int minute, int second, int millis) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.millis = millis;
	}

	public int getHour() {
		return hour;
	}
	public int getMinute() {
		return minute;
	}
	public int getSecond() {
		return second;
	}
	public int getMillis() {
		return millis;
	}

	@Override
	public String toString() {
		return DateTimeISO8601.formatISO8601Time(hour, minute, second, millis);
	}

	@Override
	public int hashCode() {
		// The millisecond of the day.
		return ((hour*60+minute)*60+second)*1000+millis;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof TimeOnly)) {
			return false;
		}
		TimeOnly o = (TimeOnly)obj;
		return hour==o.hour && minute==o.minute && second==o.second && millis==o.millis;
	}
}
