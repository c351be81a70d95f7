package com.pelmerio.commons.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility classes to parse and format dates with time zone.
 */
public final class DateTimeISO8601 {

	public static final String GMT_ID = "GMT";

	// Cached TimeZone
	public static final TimeZone TIMEZONE_GMT = TimeZone.getTimeZone(GMT_ID);
	
	/**
	 * Keyed by the raw input string and holds both "+hh:mm" offsets and named zone IDs.
	 */
	private static final Map<String, TimeZone> ISO_TIMEZONES = new ConcurrentHashMap<String, TimeZone>();
	
	/**
	 * Parse an ISO 8601 time zone representation.
	 * @param timeZone An ISO 8601 time zone representation, in the following
	 * format: [+-]dd:dd
	 * @return Java time zone
	 */
	public static TimeZone parseISOTimeZone(String timeZone) {
		// Lookup order is cache, then "GMT"+offset, then a Java zone ID. TimeZone.getTimeZone
		// returns GMT for unknown IDs, so unknown names are cached as GMT. Null or empty input
		// gives GMT.
		if(StringUtil.isNotEmpty(timeZone)) {
			TimeZone tz = ISO_TIMEZONES.get(timeZone);
			if(tz!=null) {
				return tz;
			}
			tz = createISOTimeZone(timeZone);
			if(tz!=null) {
				ISO_TIMEZONES.put(timeZone,tz);
				return tz;
			}
			tz = TimeZone.getTimeZone(timeZone);
			if(tz!=null) {
				ISO_TIMEZONES.put(timeZone,tz);
				return tz;
			}
		}
		return TIMEZONE_GMT;
	}
	private static TimeZone createISOTimeZone(String timeZone) {
    	// Only 6-character offsets such as "+05:30" are tried. The zone is kept only if Java
    	// preserves the ID exactly, here "GMT+05:30". Otherwise null lets the caller fall back.
    	if(timeZone.length()==6) {
    		String id = GMT_ID+timeZone;
			TimeZone tz = TimeZone.getTimeZone(id);
			if(tz!=null && tz.getID().equals(id)) {
				return tz;
			}
    	}
    	return null;
	}

	/**
	 * Optimized formatting of an ISO 8601 representation, in GMT time zone
	 * @param date A date
	 * @return An ISO 8601 representation of the date, in the UTC time zone
	 */
	public static String formatISO8601(long date) {
		return formatISO8601(date, true, null);
	}

	/**
	 * Optimized formatting of an ISO 8601 representation.
	 * @param date A date
	 * @param millis Should include milliseconds or not ?
	 * @return An ISO 8601 representation of the date, in the UTC time zone
	 */
	public static String formatISO8601(long date, boolean millis) {
		return formatISO8601(date, millis, null);
	}

	/**
	 * Optimized formatting of an ISO 8601 representation.
	 * @param date A date
	 * @param tz Target time zone of the calendar formatted date
	 * @return An ISO 8601 representation of the date
	 */
	public static String formatISO8601(long date, TimeZone tz) {
		return formatISO8601(date, true, tz);
	}

    /**
     * Optimized formatting of an ISO 8601 representation, in GMT time zone
     * when no time zone is specified.
     * 
     * <p>This method allows formatting a date with a time zone
     * other than the one in use for the calendar</p>
     * 
     * @param date A date
     * @param millis Should include milliseconds or not ?
     * @param tz Target time zone of the calendar formatted date
     * @return An ISO 8601 representation of the date, in the specified time zone
     */
    public static String formatISO8601(long date, boolean millis, TimeZone tz) {
    	// Long.MIN_VALUE is the "no date" value, the same one parseISO8601DateLong returns on
    	// failure, and it formats as "".
    	if(date==Long.MIN_VALUE) {
    		return "";
    	}
    	if(tz==null) tz = TIMEZONE_GMT;
        Calendar calendar = new GregorianCalendar(tz);
        calendar.setTimeInMillis(date);
        return formatISO8601(calendar,millis);
    }

   /**
     * Optimized formatting of an ISO 8601 representation.
     * @param year A year
     * @param month Corresponding month (starting with 1)
     * @param day Corresponding day
     * @param hour Hour
     * @param minute Minute
     * @param second Second
     * @param millis Milliseconds, or a negative value to omit them
     * @return An ISO 8601 representation of the date, in the GMT time zone
     */
    public static String formatISO8601(
		int year, int month, int day,
    	int hour, int minute, int second, int millis) {
        return formatISO8601(year, month, day, hour, minute, second, millis, null);
    }

    /**
     * Optimized formatting of an ISO 8601 representation.
     * 
     * <p>This method allows formatting a date with a time zone
     * other than the one in use for the calendar</p>
     * 
     * @param year A year
     * @param month Corresponding month (starting with 1)
     * @param day Corresponding day
     * @param hour Hour
     * @param minute Minute
     * @param second Second
     * @param millis Milliseconds, or a negative value to omit them
     * @param tz Target time zone of the calendar formatted date
     * @return An ISO 8601 representation of the date, in the specified time zone
     */
    public static String formatISO8601(
		int year, int month, int day,
		int hour, int minute, int second, int millis,
		TimeZone tz) {
        // This is an identity test. Only the shared TIMEZONE_GMT instance takes the direct path,
        // where the offset is 0 and 'Z' is appended.
        if (tz!=null && tz!=TIMEZONE_GMT) {
            GregorianCalendar calendar = DateTimeGregorian.createCalendar(tz, year, month, day, hour, minute, second, millis);
            return formatISO8601(calendar,millis>=0);
        } else {
        	tz = TIMEZONE_GMT;
        	StringBuilder result = new StringBuilder(32);
        	appendDateTime(result, year, month, day, hour, minute, second, millis);
        	appendTZ(result, tz, 0);
        	return result.toString();
        }
    }

    /**
     * Format a date without time in ISO format
     */
    public static String formatISO8601Date(
		int year, int month, int day) {
    	StringBuilder result = new StringBuilder(32);
    	appendDate(result, year, month, day);
    	return result.toString();
    }
    /**
     * Format a time without time zone in ISO format
     */
    public static String formatISO8601Time(
		int hour, int minute, int second) {
    	return formatISO8601Time(hour, minute, second, -1);
    }
    /**
     * Format a time without time zone in ISO format
     */
    public static String formatISO8601Time(
		int hour, int minute, int second, int millis) {
    	StringBuilder result = new StringBuilder(32);
    	appendTime(result, hour, minute, second, millis);
    	return result.toString();
    }

    /**
     * Optimized formatting of an ISO 8601 representation.
     * @param calendar Date to format
     * @param millis Should include milliseconds or not ?
     * @return An ISO 8601 representation of the date; the time zone is the one in use for the calendar 
     */
	public static String formatISO8601(Calendar calendar, boolean millis) {
		return formatISO8601(calendar,millis,null);
	}
    
	/**
	 * Optimized formatting of an ISO 8601 representation.
	 * @param calendar Date to format
	 * @param millis Should include milliseconds or not ?
	 * @param tzFormat Time zone to use for formatting
	 * @return An ISO 8601 representation of the date
	 */
    public static String formatISO8601(Calendar calendar, boolean millis, TimeZone tzFormat) {
    	if(calendar==null) {
    		return "";
    	}
    	// A calendar in another zone is copied to a new calendar at the same instant, so the
    	// caller's calendar is left unchanged. Zones that are equal but are different objects are
    	// also copied.
    	if(tzFormat!=null && calendar.getTimeZone()!=tzFormat) {
			long ms = calendar.getTimeInMillis();
    		calendar = new GregorianCalendar(tzFormat);
    		calendar.setTimeInMillis(ms);
    	}
        StringBuilder result = new StringBuilder(32);
        // Calendar.MONTH is 0-based, so 1 is added for ISO.
        appendDateTime(result,
        				calendar.get(Calendar.YEAR),
        				calendar.get(Calendar.MONTH)+1,
        		        calendar.get(Calendar.DAY_OF_MONTH),
        		        calendar.get(Calendar.HOUR_OF_DAY),
        		        calendar.get(Calendar.MINUTE),
        		        calendar.get(Calendar.SECOND),
        		        millis ? calendar.get(Calendar.MILLISECOND) : -1);
        // The offset is taken at the calendar's instant, so daylight saving is reflected.
        appendTZ(result, calendar.getTimeZone(), calendar.getTimeInMillis());
        return result.toString();
    }

    public static void appendDateTime(
    		StringBuilder result,
    		int year, int month, int day,
    		int hour, int min, int sec, int millis) {
        appendDate(result, year, month, day);
        result.append('T');
        appendTime(result, hour, min, sec, millis);
    }
    
    public static void appendDate(
    		StringBuilder result,
    		int year, int month, int day) {
        // write the date into the string
        appendInt4(result,year);
        result.append('-');
        appendInt2(result,month);
        result.append('-');
        appendInt2(result,day);
    }

    public static void appendTime(
    		StringBuilder result,
    		int hour, int min, int sec, int millis) {
        // write the time into the string
        appendInt2(result,hour);
        result.append(':');
        appendInt2(result,min);
        result.append(':');
        appendInt2(result,sec);
        // append the milliseconds if needed
        if (millis>=0) {
            result.append('.');
            appendInt3(result,millis);
        }
    }

    public static void appendTZ(
    		StringBuilder result,
    		TimeZone tz, long timeInMillis) {
        // write TimeZone offset or 'Z' (if GMT)
        if (tz==TIMEZONE_GMT) result.append('Z');
        else {
            int offset = tz.getOffset(timeInMillis);
        	appendTZ(result,offset);
        }
    }

    public static void appendTZ(
    		StringBuilder result,
    		int offset) {
        // write TimeZone offset or 'Z' (if 0)
        if (offset==0) result.append('Z');
        else {
            // offset is in milliseconds. For example, -19800000 gives h = |-330/60| = 5 and m =
            // |-330%60| = 30, which formats as "-05:30".
            int h = Math.abs(offset/60000/60);
            int m = Math.abs(offset/60000%60);
            result.append(offset>=0 ? '+' : '-');
            appendInt2(result,h);
            result.append(':');
            appendInt2(result,m);
        }
    }

    /**
     * Fixed width with no range check. The value must be 0..99, and 7 gives "07". Larger or
     * negative values produce non-digit characters. appendInt3 expects 0..999 and appendInt4
     * expects 0..9999.
     */
    private static void appendInt2(StringBuilder sb, int value) {
        sb.append((char)('0'+(value/10)));
        value %= 10;
        sb.append((char)('0'+value));
    }

    private static void appendInt3(StringBuilder sb, int value) {
        sb.append((char)('0'+(value/100)));
        value %= 100;
        sb.append((char)('0'+(value/10)));
        value %= 10;
        sb.append((char)('0'+value));
    }

    private static void appendInt4(StringBuilder sb, int value) {
        sb.append((char)('0'+(value/1000)));
        value %= 1000;
        sb.append((char)('0'+(value/100)));
        value %= 100;
        sb.append((char)('0'+(value/10)));
        value %= 10;
        sb.append((char)('0'+value));
    }
    
    /**
     * Checks only the length and separator positions, not the digits. Throws NullPointerException
     * on null.
     */
    public static boolean maybeISO8601Date(String value) {
    	return (value.length()>=19) &&
               value.charAt(4)=='-' && 
               value.charAt(7)=='-' && 
               value.charAt(10)=='T' && 
               value.charAt(13)==':' && 
               value.charAt(16)==':';
    }
    
	public static Date asISO8601Date(String date) {
		long time = parseISO8601DateLong(date);
		return time!=Long.MIN_VALUE ? new Date(time) : null;
	}

	public static Date parseISO8601Date(String date) throws ParseException {
		long time = parseISO8601DateLong(date);
		if(time==Long.MIN_VALUE) {
			throw new ParseException(StringUtil.format("Error while parsing ISO 8801 date {0}",date), 0);
		}
		return new Date(time);
	}

	public static GregorianCalendar asISO8601DateCalendar(String date) {
		return asISO8601DateCalendar(date,null);
	}

	/**
	 * Optimized parsing of an ISO 8601 representation.
	 * The time representation can use the following local time:
	 * <ul>
	 * <li>None, or: Z (UTC)</li>
	 * <li>Other: [+-]dd:dd</li>
	 * </ul>
	 * @param date An ISO 8601 representation
	 * @param defaultTz Default time zone if none is specified. If null, defaults to the UTC time zone.
	 * @return A calendar, or null if the date cannot be parsed
	 */
	public static GregorianCalendar asISO8601DateCalendar(String date, TimeZone defaultTz) {
		if(date==null) {
			return null;
		}
        final int len = date.length();
    	int year,month,day;
    	int hour,minutes,seconds;
    	int milliseconds;
        if ((len >= 19) && (date.charAt(4)=='-') && (date.charAt(7)=='-') && 
    			(date.charAt(10)=='T') && (date.charAt(13)==':') &&
    			(date.charAt(16)==':')) {
            // Each field must be all ASCII digits. Ranges are not checked here.
            year = extractInt(date,0,4); // year
        	if(year==Integer.MIN_VALUE) return null;
            month = extractInt(date,5,2); // month
        	if(month==Integer.MIN_VALUE) return null;
            day = extractInt(date,8,2); // day
        	if(day==Integer.MIN_VALUE) return null;
            hour = extractInt(date,11,2); // hour
        	if(hour==Integer.MIN_VALUE) return null;
            minutes = extractInt(date,14,2); // minutes
        	if(minutes==Integer.MIN_VALUE) return null;
            seconds = extractInt(date,17,2); // seconds
        	if(seconds==Integer.MIN_VALUE) return null;
            
        	// Check for milliseconds and time zone
        	// By default: the default time zone, or GMT
        	milliseconds = 0;
            TimeZone tz = (defaultTz!=null ? defaultTz : DateTimeISO8601.TIMEZONE_GMT);
            int ptr = 19;
            // Any number of fraction digits is consumed, but only the first three count. ".5"
            // gives 500, ".12" gives 120, and ".123456" gives 123. A '.' with no digits leaves 0.
            if ((ptr < len) && (date.charAt(ptr)=='.')) {
                ptr++;
	            int n = 0;
	            int res = 0;
                while (ptr<len) {
                	char c = date.charAt(ptr);
                	if(c<'0' || c>'9') break;
        			if(n<3) res = (res*10)+(c-'0');
        			n++;
        			ptr++;
                }
                if(n>0) {
        			if(n==1) res *= 100;
        			else if(n==2) res *= 10;
        			milliseconds = res; 
                }
            }

            // Optional local zone information
            if (ptr<len) {
            	char timezoneIndicator = date.charAt(ptr);
            	// The whole rest of the string goes into the ID. Unparseable or trailing text
            	// changes the ID that TimeZone.getTimeZone reports, so the parse returns null.
            	if ((timezoneIndicator=='+' || timezoneIndicator=='-') && ((ptr + 6) <= len)) {
            		String id = GMT_ID + date.substring(ptr);
                    ptr += 6;
                    tz = TimeZone.getTimeZone(id);
                    if (!tz.getID().equals(id)) return null; // invalid TimeZone syntax
                } else if (timezoneIndicator=='Z') {
                	tz = TIMEZONE_GMT;
                	ptr++;
                } else return null;
            }
            
            // Check for extra characters
            if (ptr<len) {
            	return null;
            }
            
            // The calendar starts at the current time, so every field, including MILLISECOND, must
            // be set to avoid leftovers.
            GregorianCalendar calendar = new GregorianCalendar(tz);
            // Non-lenient. Out-of-range fields, such as month 13, are rejected only when the time
            // is computed, for example in getTimeInMillis, which then throws
            // IllegalArgumentException.
            calendar.setLenient(false);
	        calendar.set(Calendar.YEAR,year);
	        calendar.set(Calendar.MONTH,month-1);
	        calendar.set(Calendar.DAY_OF_MONTH,day);
	        calendar.set(Calendar.HOUR_OF_DAY,hour);
	        calendar.set(Calendar.MINUTE,minutes);
	        calendar.set(Calendar.SECOND,seconds);
	        calendar.set(Calendar.MILLISECOND,milliseconds);
        	return calendar;
        } else {
        	return null;
        }
	}

	/**
	 * Optimized parsing of an ISO 8601 representation, with time
	 * representation in the UTC time zone. The ISO representation
	 * can have the following form:<br/>
	 * - yyyy-mm-ddThh:mm:ss.sss (GMT time zone)<br/>
	 * - yyyy-mm-ddThh:mm:ss.sssZ (GMT time zone)<br/>
	 * - yyyy-mm-ddThh:mm:ss.sss[+-]hh:dd (other time zone)
	 * @param date An ISO 8601 representation
	 * @return The date in milliseconds, or Long.MIN_VALUE if the date cannot be parsed
	 */
	public static long parseISO8601DateLong(String date) {
		// Without a default zone, the input is read as UTC.
		Calendar calendar = asISO8601DateCalendar(date);
		if(calendar==null) {
			return Long.MIN_VALUE;
		} else {
			try {
				return calendar.getTimeInMillis();
			} catch(IllegalArgumentException ex) {
				// The calendar is non-lenient: an out-of-range field such as month 13 fails here.
				return Long.MIN_VALUE;
			}
		}
	}

	/**
	 * Returns Integer.MIN_VALUE on any non-digit, including a sign. The caller must ensure pos+len
	 * is within the string.
	 */
	public static int extractInt(
		String value, int pos, int len) throws NumberFormatException {
		int res = 0;
		for (int i=0; i<len; i++) {
			char c = value.charAt(i+pos);
			if(c<'0' || c>'9') return Integer.MIN_VALUE;
			res = res*10 + (c-'0');
		}
		return res;
	}

	/**
	 * Returns the date part of the specified ISO date string, or null if not valid.
	 * @param s an ISO date string
	 * @return The date part; null if the input string is not valid
	 */
	public static String getDatePart(String s) {
		if(maybeISO8601Date(s)) {
			return s.substring(0,10);
		} else {
			return null;
		}
	}

	/**
	 * Returns the time part of the specified ISO date string, or null if not valid.
	 * @param s an ISO date string
	 * @param millis Should include milliseconds or not ?
	 * @return The time part; null if the input string is not valid
	 */
	public static String getTimePart(String s, boolean millis) {
		if(maybeISO8601Date(s)) {
			if(millis) {
				// Assumes exactly three fraction digits follow the '.'.
				if(s.length()>19 && s.charAt(19)=='.') {
					return s.substring(11,23);
				} else {
					// Pads to ".000" so the result is always hh:mm:ss.sss.
					return s.substring(11,19)+".000";
				}
			} else {
				return s.substring(11,19);
			}
		} else {
			return null;
		}
	}
}
