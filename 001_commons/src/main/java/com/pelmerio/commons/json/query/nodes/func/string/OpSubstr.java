/*
 * Extracts part of the first parameter using a start index (default 0) and an optional length; a
 * null string gives null.
 */
package com.pelmerio.commons.json.query.nodes.func.string;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.func._Function;

public class OpSubstr extends _Function {

	public OpSubstr(Node[] children) {
		super(children);
	}

	@Override
	public Object execute(QueryContext queryContext,Object contextValue) throws JsonException {
		String s = getStringParam(queryContext,contextValue,0,null);
		if(s!=null) {
			int start  = getIntParam(queryContext,contextValue,1,0);
			int length = getIntParam(queryContext,contextValue,2,-1);
			// A negative start or one past the end gives "". A negative length runs to the end;
			// otherwise the end is clamped, so "hello" with start 1 and length 3 gives "ell", and
			// with length 10 gives "ello".
			if(start>=0&&start<s.length()) {
				int end = (length<0) ? s.length() : Math.min(start+length,s.length());
				return s.substring(start,end);
			}
			return "";
		}
		return null;
	}
	
}
