/*
 * Joins the string forms of all parameters, in order, into one string.
 */
package com.pelmerio.commons.json.query.nodes.func.string;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.func._Function;

/**
 * Concatenate a set of elements.
 */
public class OpConcat extends _Function {

	public OpConcat(Node[] children) {
		super(children);
	}

	@Override
	public Object execute(QueryContext queryContext,Object contextValue) throws JsonException {
		StringBuilder b = new StringBuilder(64);
		int count = getParamCount();
		for(int i=0; i<count; i++) {
			Object val = getParam(queryContext,contextValue,i,null);
			// Null parameters are skipped, so with no parameters or only nulls the result is an
			// empty string rather than null.
			if(val!=null) {
				b.append(val.toString());
			}
		}
		return b.toString();
	}
	
}
