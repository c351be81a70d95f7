package com.pelmerio.commons.util.datetime;

import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.StringUtil;

import java.text.ParseException;
import java.util.Date;

/**
 * Parses and prints a pair of instants as "start/end", each an ISO 8601 date and time (printed in
 * GMT with milliseconds, parsed with any offset). Either end may be null and then prints as
 * empty, so both null gives "/".
 */
public final class DateRange {
	/**
	 * Splits at the first '/'. Text without a '/' throws ParseException.
	 */
	public static DateRange parse(String s) throws ParseException {
		int pos = s.indexOf('/');
		if(pos>=0) {
			return new DateRange(parseDate(s.substring(0,pos)),parseDate(s.substring(pos+1)));
		}
		throw new ParseException(StringUtil.format("Invalid date range {0}",s),0);
	}
	private static Date parseDate(String s) throws ParseException {
		return s.isEmpty() ? null : DateTimeISO8601.parseISO8601Date(s);
	}

	private final Date start;
	private final Date end;

	public DateRange(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public String toString() {
		return	(start!=null ? DateTimeISO8601.formatISO8601(start.getTime()) : "")+'/'+
				(end!=null ? DateTimeISO8601.formatISO8601(end.getTime()) : "");
	}

	@Override
	public int hashCode() {
		return	(start!=null ? start.hashCode() : 0)+
				(end!=null ? end.hashCode() : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof DateRange)) {
			return false;
		}
		DateRange o = (DateRange)obj;
		return	(start!=null ? start.equals(o.start) : o.start==null) &&
				(end!=null ? end.equals(o.end) : o.end==null);
	}
}
