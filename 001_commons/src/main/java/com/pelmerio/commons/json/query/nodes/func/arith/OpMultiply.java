package com.pelmerio.commons.json.query.nodes.func.arith;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.func._Function;

/**
 * Multiplies all parameters in order, so (2, 3, 4) gives 24.0.
 */
public class OpMultiply extends _Function {
	
	public OpMultiply(Node[] nodes) {
		super(nodes);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		int count = getParamCount();
		// Each factor after the first defaults to 1, so a single parameter is returned unchanged
		// and no parameters give 0.0.
		double v = getDoubleParam(queryContext, contextValue, 0, 0)*getDoubleParam(queryContext, contextValue, 1, 1); 
		if(count>=2) {
			for(int i=2; i<count; i++) {
				v*=getDoubleParam(queryContext, contextValue, i, 1); 
			}
		}
		return v;
	}
}
