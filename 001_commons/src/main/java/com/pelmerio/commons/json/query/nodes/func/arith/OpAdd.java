/*
 * Sums all parameters as doubles and counts a missing or non-numeric one as 0, so no parameters
 * give 0.0 and (2, "x", 3) gives 5.0.
 */
package com.pelmerio.commons.json.query.nodes.func.arith;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.func._Function;

public class OpAdd extends _Function {
	
	public OpAdd(Node[] nodes) {
		super(nodes);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		double acc = 0;
		int count = getParamCount();
		for(int i=0; i<count; i++) {
			acc+=getDoubleParam(queryContext, contextValue, i, 0); 
		}
		return acc;
	}
}
