/*
 * Base of every query node. execute maps an input value to a result under a QueryContext, optimize
 * may return a replacement node and by default returns the node itself, and shouldMerge tells
 * collection builders to splice the result in instead of nesting it. findType sorts a runtime
 * value into the TYPE_ codes, and dump prints the tree, three spaces per level, using each
 * subclass's name, extra text and children.
 */
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.util.StringUtil;

import java.io.PrintStream;
import java.util.Date;
import java.util.TimeZone;

public abstract class Node extends Base {

	public static final int TYPE_VARIANT = 0xffff;
	public static final int TYPE_NULL = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_OBJECT = 3;
	public static final int TYPE_ARRAY = 4;
	public static final int TYPE_BOOLEAN = 8;

	public Node optimize() throws JsonException {
		return this;
	}

	public abstract Object execute(QueryContext ctx, Object input) throws JsonException;

	public boolean shouldMerge() {
		return false;
	}

	/**
	 * Java types are tested before the factory, so String, Number and Boolean are classified by
	 * class; e.g. Integer 5 gives TYPE_NUMBER. A value that neither the checks nor the factory
	 * recognise throws.
	 */
	public static int findType(JsonFactory factory, Object object) throws JsonException {
		if(object==null) {
			return TYPE_NULL;
		}
		if(object instanceof String) {
			return TYPE_STRING;
		}
		if(object instanceof Number) {
			return TYPE_NUMBER;
		}
		if(object instanceof Boolean) {
			return TYPE_BOOLEAN;
		}
		if(factory.isArray(object)) {
			return TYPE_ARRAY;
		}
		if(factory.isObject(object)) {
			return TYPE_OBJECT;
		}
		throw new QueryException(null, "Unknown value of type {0}, value: {1}", object.getClass(), object.toString());
	}
	
	/**
	 * Any failure during conversion is rethrown as a QueryException, so callers handle a single
	 * exception type.
	 */
	public Date stringToDate(String dateStr) throws JsonException {
		try {
			return JsonUtil.stringToDate(dateStr);
		} catch(Exception ex) {
			throw new QueryException(ex);
		}
	}

	/**
	 * As with stringToDate, any failure is wrapped in a QueryException.
	 */
	public String dateToString(Date date, TimeZone tz) throws JsonException {
		try {
			return JsonUtil.dateToString(date, tz);
		} catch(Exception ex) {
			throw new QueryException(ex);
		}
	}

	//
	// Debugging
	//

	public void dump(PrintStream ps, int indent) {
		String extra = nodeDebugExtra();
		if(StringUtil.isNotEmpty(extra)) {
			ps.println(indent(indent)+nodeDebugName()+" "+extra);
		} else {
			ps.println(indent(indent)+nodeDebugName());
		}
		dumpChildren(ps, indent);
	}

	protected void dumpChildren(PrintStream ps, int indent) {
	}

	protected String nodeDebugName() {
		String str = getClass().getSimpleName();
		// E.g. OpMerge prints as "$merge" and OpRepeat as "$repeat"; other classes keep their
		// simple name.
		if(str.startsWith("Op")) {
			str = "$"+str.substring(2).toLowerCase();
		}
		return str;
	}

	protected String nodeDebugExtra() {
		return null;
	}

	protected String indent(int indent) {
		if(indent>0) {
			// Three spaces per level: indent 2 gives six spaces, and zero or a negative indent
			// gives none.
			StringBuilder b = new StringBuilder(indent*3);
			for(int i=0; i<indent*3; i++) {
				b.append(' ');
			}
			return b.toString();
		}
		return "";
	}
}
