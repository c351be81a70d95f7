/*
 * Formats a date parameter as text for the query engine: the first parameter is turned into a Date
 * by JsonUtil.asDate, and the optional second parameter gives the pattern. A non-empty pattern is
 * resolved through DateFormatter and kept in two fields, so repeated executions with the same
 * pattern reuse one format object.
 */
package com.pelmerio.commons.json.query.nodes.func.date;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.func._Function;
import com.pelmerio.commons.util.DateFormatter;
import com.pelmerio.commons.util.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OpDateToString extends _Function {

	/**
	 * Pattern that fmtObject was built from; findDateFormat sets both together.
	 */
	private String	fmtString;
	private DateFormat		fmtObject;

	public OpDateToString(Node[] children) {
		super(children);
	}
	
	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		String value = getStringParam(queryContext,contextValue,0,null);
		Date date = JsonUtil.asDate(value);
		// When asDate yields null the result is null, not an empty string.
		if(date!=null) {
			return findDateFormat(queryContext,contextValue).format(date);
		}
		return null;
	}

	protected DateFormat findDateFormat(QueryContext queryContext, Object contextValue) throws JsonException {
		String fmt = getStringParam(queryContext,contextValue,1,null);
		if(StringUtil.isNotEmpty(fmt)) {
			// Reuse the cached format as long as the pattern doesn't change
			if(fmtString==null || !fmt.equals(fmtString)) {
				fmtObject = DateFormatter.getFormat(fmt);
				fmtString = fmt;
			}
			return fmtObject;
		}
		// With a null or empty pattern, a new medium date-and-time format is built on every call
		// and never cached.
		return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);
	}
	
}
