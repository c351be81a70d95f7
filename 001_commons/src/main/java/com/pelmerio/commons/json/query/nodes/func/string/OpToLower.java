/*
 * Lower-cases the first parameter when the query's JSON factory reports it as a string, using
 * String.toLowerCase and so the default locale; any other value passes through unchanged.
 */
package com.pelmerio.commons.json.query.nodes.func.string;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.func._Function;

public class OpToLower extends _Function {

	public OpToLower(Node[] children) {
		super(children);
	}

	@Override
	public Object execute(QueryContext queryContext,Object contextValue) throws JsonException {
		Object value = getParam(queryContext,contextValue,0,null);
		JsonFactory f = queryContext.getJsonFactory();
		if(f.isString(value)) {
			return f.getString(value).toLowerCase();
		}
		return value;
	}
	
}
