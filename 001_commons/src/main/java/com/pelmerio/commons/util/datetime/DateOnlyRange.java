package com.pelmerio.commons.util.datetime;

import com.pelmerio.commons.util.StringUtil;

import java.text.ParseException;

/**
 * Parses and prints a pair of dates as "yyyy-mm-dd/yyyy-mm-dd". Either end may be null and then
 * prints as empty, so both null gives "/".
 */
public final class DateOnlyRange {
	/**
	 * Splits at the first '/'. Text without a '/' throws ParseException.
	 */
	public static DateOnlyRange parse(String s) throws ParseException {
		int pos = s.indexOf('/');
		if(pos>=0) {
			return new DateOnlyRange(DateOnly.parse(s.substring(0,pos)),DateOnly.parse(s.substring(pos+1)));
		}
		throw new ParseException(StringUtil.format("Invalid date range {0}",s),0);
	}

	private final DateOnly start;
	private final DateOnly end;

	public DateOnlyRange(DateOnly start, DateOnly end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public String toString() {
		return (start!=null ? start.toString() : "")+'/'+(end!=null ? end.toString() : "");
	}

	@Override
	public int hashCode() {
		return	(start!=null ? start.hashCode() : 0)+
				(end!=null ? end.hashCode() : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof DateOnlyRange)) {
			return false;
		}
		DateOnlyRange o = (DateOnlyRange)obj;
		return	(start!=null ? start.equals(o.start) : o.start==null) &&
				(end!=null ? end.equals(o.end) : o.end==null);
	}
}
