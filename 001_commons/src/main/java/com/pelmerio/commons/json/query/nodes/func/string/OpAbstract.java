/*
 * Truncates long strings for display: null or empty input gives null, and the limit comes from the
 * optional second parameter.
 */
package com.pelmerio.commons.json.query.nodes.func.string;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.func._Function;
import com.pelmerio.commons.util.StringUtil;

/**
 * Shortens a string to a maximum length (128 by default), ending it with "...".
 */
public class OpAbstract extends _Function {

	public OpAbstract(Node[] children) {
		super(children);
	}

	@Override
	public Object execute(QueryContext queryContext,Object contextValue) throws JsonException {
		String value = getStringParam(queryContext,contextValue,0,null);
		if(StringUtil.isNotEmpty(value)) {
			int max = getIntParam(queryContext,contextValue,1,-1);
			if(max<0) {
				max = 128;
			}
			// The ellipsis counts toward the limit: with max 10, a 15-character string keeps its
			// first 7 characters plus "...", 10 in all.
			if(value.length()>max) {
				return value.substring(0, max-3)+"...";
			}
			return value;
		}
		return null;
	}
}
