/*
 * A year, month and day with value equality. parse goes through LocalDate, so it accepts only
 * valid ISO dates, while the constructor stores any numbers unchecked.
 */
package com.pelmerio.commons.util.datetime;

import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.StringUtil;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * A calendar date, with no time or time zone, printed and parsed as "yyyy-mm-dd" (month from 1).
 * Empty text parses as null.
 */
public final class DateOnly {
	public static DateOnly parse(String s) throws ParseException {
		if(s.isEmpty()) {
			return null;
		}
		try {
			LocalDate d = LocalDate.parse(s);
			return new DateOnly(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
		} catch(DateTimeParseException ex) {
			// The error offset reported by LocalDate becomes the ParseException offset.
			throw new ParseException(StringUtil.format("Invalid date {0}",s),ex.getErrorIndex());
		}
	}

	private final int year;
	private final int month;
	private final int day;

	public DateOnly(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	public String toString() {
		return DateTimeISO8601.formatISO8601Date(year, month, day);
	}

	@Override
	public int hashCode() {
		// For valid dates the month is below 13 and the day below 32, so each such date gets a
		// distinct code; year 10, month 3, day 5 gives (10*13+3)*32+5 = 4261.
		return (year*13+month)*32+day;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof DateOnly)) {
			return false;
		}
		DateOnly o = (DateOnly)obj;
		return year==o.year && month==o.month && day==o.day;
	}
}
