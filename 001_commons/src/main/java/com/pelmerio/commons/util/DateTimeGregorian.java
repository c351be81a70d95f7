package com.pelmerio.commons.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Builds Gregorian calendars from date and time fields.
 */
public final class DateTimeGregorian {

	/**
	 * A calendar in the time zone tz holding these field values. The month starts with 1, and
	 * negative milliseconds (omitted) count as 0.
	 */
	public static GregorianCalendar createCalendar(TimeZone tz, int year, int month, int day, int hour, int minute, int second, int millis) {
		GregorianCalendar calendar = new GregorianCalendar(tz);
		calendar.clear();
		calendar.set(year, month-1, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, millis>=0 ? millis : 0);
		return calendar;
	}
}
