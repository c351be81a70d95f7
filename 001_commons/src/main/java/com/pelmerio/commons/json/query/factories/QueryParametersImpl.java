/*
 * Default parameter source backed by an optional map, which is created on the first put. The
 * current instant is read once and cached; today and both string forms are derived from that
 * cached value, so every call on one instance sees the same moment. The time zone is always GMT.
 */
package com.pelmerio.commons.json.query.factories;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryParameters;
import com.pelmerio.commons.util.DateTimeISO8601;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class QueryParametersImpl implements QueryParameters {
	
	//
	// Data
	//

	private Calendar now;
	private Calendar today;
	private String nowString;
	private String todayString;
	/**
	 * May be null; get then returns null for every name and isEmpty returns true.
	 */
	private Map<String,Object> params;
	
	//
	// Init
	//

	public QueryParametersImpl() {}
	
	public QueryParametersImpl(Map<String,Object> params) {
		this.params = params;
	}
	
	//
	// Attributes
	//

	public Map<String,Object> getParams() {
		return params;
	}

	public void setParams(Map<String,Object> params) {
		this.params = params;
	}
	
	public boolean isEmpty() {
		return params==null || params.isEmpty();
	}

	//
	// Parameters
	//

	@Override
	public Object get(String paramName) throws JsonException {
		if(params!=null) {
			return params.get(paramName);
		}
		return null;
	}

	public void put(String paramName, Object value) throws JsonException {
		if(params==null) {
			params = new HashMap<String, Object>();
		}
		params.put(paramName, value);
	}

	//
	// Now
	//

	@Override
	public TimeZone getTimeZone() throws JsonException {
		return DateTimeISO8601.TIMEZONE_GMT;
	}
	
	@Override
	public Calendar getNow() throws JsonException {
		if(now==null) {
			// The calendar is built in the GMT zone and then set from now(), which is protected so
			// a subclass can supply its own clock value.
			now = new GregorianCalendar(getTimeZone());
			now.setTimeInMillis(now());
		}
		return now;
	}

	@Override
	public String getNowAsString() throws JsonException {
		if(nowString==null) {
			nowString = DateTimeISO8601.formatISO8601(getNow(), true);
		}
		return nowString;
	}

	@Override
	public Calendar getToday() throws JsonException {
		if(today==null) {
			// Cloned so that truncating to midnight does not alter the cached now calendar; e.g.
			// 14:25:07.300 becomes 00:00:00.000 on the same day.
			today = (Calendar)getNow().clone();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
		}
		return today;
	}

	@Override
	public String getTodayAsString() throws JsonException {
		if(todayString==null) {
			StringBuilder b = new StringBuilder();
			Calendar today = getToday();
			// Calendar.MONTH is zero-based, hence the +1: March is stored as 2 and written as 3.
			DateTimeISO8601.appendDate(b, today.get(Calendar.YEAR), today.get(Calendar.MONTH)+1, today.get(Calendar.DAY_OF_MONTH));
			todayString = b.toString();
		}
		return todayString;
	}
	
	
	/**
	 * Milliseconds since the epoch, read once per instance through getNow.
	 */
	protected long now() {
		return System.currentTimeMillis();
	}
	
}
