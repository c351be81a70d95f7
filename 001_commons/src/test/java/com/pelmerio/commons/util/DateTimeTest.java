/*
 * Pins the text forms of the date and time helpers. It covers ISO 8601 formatting and parsing of
 * one fixed instant in several zones, the compact period notation, and parse and toString round
 * trips of the date-only, time-only and range value types. On malformed input the as... methods
 * must return null and the parse... methods must throw ParseException.
 */
package com.pelmerio.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.text.ParseException;
import java.util.TimeZone;

import org.junit.Test;

import com.pelmerio.commons.util.datetime.DateOnly;
import com.pelmerio.commons.util.datetime.DateOnlyRange;
import com.pelmerio.commons.util.datetime.DateRange;
import com.pelmerio.commons.util.datetime.TimeOnly;
import com.pelmerio.commons.util.datetime.TimeOnlyRange;

public class DateTimeTest {

	@Test
	public void iso8601FormatAndParse() throws Exception {
		// One instant with a 123 ms fraction, reused below with whole-hour and half-hour offsets.
		long t = 1709251199123L;
		assertEquals("2024-02-29T23:59:59.123Z", DateTimeISO8601.formatISO8601(t));
		// false drops the fraction.
		assertEquals("2024-02-29T23:59:59Z", DateTimeISO8601.formatISO8601(t, false));
		// The +05:30 offset moves the wall clock forward five and a half hours, which crosses into
		// the next day.
		assertEquals("2024-03-01T05:29:59.123+05:30", DateTimeISO8601.formatISO8601(t, DateTimeISO8601.parseISOTimeZone("+05:30")));
		// With -1 in the millisecond slot the output has no fraction, and the offset written is
		// the one the zone has in force at that moment.
		assertEquals("2024-07-01T12:00:00-04:00",
				DateTimeISO8601.formatISO8601(2024, 7, 1, 12, 0, 0, -1, TimeZone.getTimeZone("America/New_York")));
		// Both spellings denote t: digits beyond milliseconds are dropped and the -05:00 offset is
		// undone.
		for(String s: new String[] {"2024-02-29T23:59:59.123Z", "2024-02-29T18:59:59.123456-05:00"}) {
			assertEquals(s, t, DateTimeISO8601.parseISO8601Date(s).getTime());
		}
		// The fraction .5 reads as 500 ms and text without a zone is taken as UTC, giving t minus
		// its 123 ms plus 500.
		assertEquals(t-123+500, DateTimeISO8601.parseISO8601DateLong("2024-02-29T23:59:59.5"));
		// Here the zone-less text is read in GMT+02:00, so the instant lies two hours, 7,200,000
		// ms, before t.
		assertEquals(t-123-7200000, DateTimeISO8601.asISO8601DateCalendar("2024-02-29T23:59:59", TimeZone.getTimeZone("GMT+02:00")).getTimeInMillis());
	}

	@Test
	public void iso8601RejectsMalformedText() {
		// The cases are a date alone, a bad digit, trailing junk, a single-digit offset hour, and
		// month 13.
		for(String s: new String[] {"2024-02-29", "2024-02-29T23:59:5xZ", "2024-02-29T23:59:59Zx", "2024-02-29T23:59:59+5:00", "2024-13-01T00:00:00Z"}) {
			assertNull(s, DateTimeISO8601.asISO8601Date(s));
			assertThrows(ParseException.class, () -> DateTimeISO8601.parseISO8601Date(s));
		}
	}

	@Test
	public void periodParseAndFormat() {
		// 2w1D is 2×7+1 = 15 days; empty text yields -1.
		assertEquals(15L*86400000L, DateTimePeriod.parsePeriod("2w1D"));
		assertEquals(-1L, DateTimePeriod.parsePeriod(""));
		long p = 86400000L + 3600000L + 60000L + 1000L + 1L;
		// One unit of each size prints as 1D1h1m1s1, where the final bare number is milliseconds,
		// and it parses back to the same value.
		assertEquals("1D1h1m1s1", DateTimePeriod.formatPeriod(p));
		assertEquals(p, DateTimePeriod.parsePeriod(DateTimePeriod.formatPeriod(p)));
		// With 'h' as the smallest unit, minutes and below are dropped. 60 days print as 2M, so a
		// month counts as 30 days, and 999 ms below 's' print as 0.
		assertEquals("1D1h", DateTimePeriod.formatPeriod(p, 'h'));
		assertEquals("2M", DateTimePeriod.formatPeriod(60L*86400000L));
		assertEquals("0", DateTimePeriod.formatPeriod(999, 's'));
	}

	@Test
	public void valueTypesRoundTrip() throws Exception {
		assertEquals("08:05:03.040", TimeOnly.parse("08:05:03.040").toString());
		assertEquals("08:05:00.000", TimeOnly.parse("08:05").toString());
		// A year below 1000 is zero-padded to four digits.
		assertEquals("0999-01-02", DateOnly.parse(new DateOnly(999, 1, 2).toString()).toString());
		String dr = "2024-02-29T23:59:59.123Z/2024-03-01T00:00:00.000Z";
		assertEquals(dr, DateRange.parse(dr).toString());
		// An offset is normalised to UTC in the output, and an open end stays empty after the
		// slash.
		assertEquals("2024-02-29T22:59:59.123Z/", DateRange.parse("2024-02-29T23:59:59.123+01:00/").toString());
		assertEquals("2024-01-01/2024-12-31", DateOnlyRange.parse("2024-01-01/2024-12-31").toString());
		// Short times gain seconds and milliseconds, so ranges parsed from either form compare
		// equal.
		assertEquals("08:00:00.000/17:30:00.000", TimeOnlyRange.parse("08:00/17:30").toString());
		assertEquals("/", DateOnlyRange.parse("/").toString());
		assertEquals("/", TimeOnlyRange.parse("/").toString());
		assertEquals(TimeOnlyRange.parse("08:00/09:00"), TimeOnlyRange.parse("08:00:00.000/09:00"));
	}

	@Test
	public void valueTypesRejectInvalidText() {
		// The cases are hour 25, a day that does not exist, range text without a slash, and an
		// unparseable start.
		assertThrows(ParseException.class, () -> TimeOnly.parse("25:00"));
		assertThrows(ParseException.class, () -> DateOnly.parse("2024-02-30"));
		assertThrows(ParseException.class, () -> DateOnlyRange.parse("2024-02-29"));
		assertThrows(ParseException.class, () -> TimeOnlyRange.parse("08:00"));
		assertThrows(ParseException.class, () -> DateRange.parse("x/2024-01-01T00:00:00Z"));
	}
}
