/*
 * Supplies named parameter values and the current instant and date, both as Calendar and as
 * string, together with the time zone they are expressed in.
 */
package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.JsonException;

import java.util.Calendar;
import java.util.TimeZone;

public interface QueryParameters {

	Object get(String paramName) throws JsonException;

	TimeZone getTimeZone() throws JsonException;

	Calendar getNow() throws JsonException;

	String getNowAsString() throws JsonException;

	Calendar getToday() throws JsonException;

	String getTodayAsString() throws JsonException;

}
