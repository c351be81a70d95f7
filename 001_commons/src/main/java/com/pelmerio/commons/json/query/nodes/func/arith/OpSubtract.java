/*
 * Subtracts each later parameter from the first, reading each as a double and using 0 for a
 * missing or non-numeric value. For example, (10, 3, 2) gives 5.0, and a single parameter comes
 * back as a double.
 */
package com.pelmerio.commons.json.query.nodes.func.arith;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.func._Function;

public class OpSubtract extends _Function {
	
	public OpSubtract(Node[] nodes) {
		super(nodes);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		int count = getParamCount();
		double v = getDoubleParam(queryContext, contextValue, 0, 0)-getDoubleParam(queryContext, contextValue, 1, 0); 
		if(count>=2) {
			for(int i=2; i<count; i++) {
				v-=getDoubleParam(queryContext, contextValue, i, 0); 
			}
		}
		return v;
	}
}
