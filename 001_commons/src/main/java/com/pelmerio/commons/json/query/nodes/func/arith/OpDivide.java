/*
 * Divides the first parameter by each later one in order, reading each as a double through
 * getDoubleParam.
 */
package com.pelmerio.commons.json.query.nodes.func.arith;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.func._Function;

public class OpDivide extends _Function {
	
	public OpDivide(Node[] nodes) {
		super(nodes);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		int count = getParamCount();
		// Each divisor defaults to 1, so a single parameter is returned unchanged and no parameters
		// give 0.0.
		double v = getDoubleParam(queryContext, contextValue, 0, 0)/getDoubleParam(queryContext, contextValue, 1, 1); 
		if(count>=2) {
			for(int i=2; i<count; i++) {
				// For (12, 3, 2) this gives 12/3=4, then 4/2=2.0; a zero divisor follows double
				// arithmetic and gives infinity or NaN instead of an exception.
				v/=getDoubleParam(queryContext, contextValue, i, 1); 
			}
		}
		return v;
	}
}
