/*
 * Evaluates its child and returns, as a double, the number of items in the array it yields.
 */
package com.pelmerio.commons.json.query.nodes.agg;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * Gets the number of elements in the array
 * 
 */
public class OpCount extends _OpAgg {
	/**
	 * Constructor
	 * 
	 * @param node
	 */
	public OpCount(Node node) {
		super(node);
	}

	@Override
	public Object execute(QueryContext queryContext, Object context) throws JsonException {
		Object value = getNode().execute(queryContext, context);
		// Stays 0 when the child result isn't an array, so such a result and an empty array both
		// give 0.
		double result = 0;
		JsonFactory f = queryContext.getJsonFactory();
		if (f.isArray(value)) {
			result = f.getArrayCount(value);
		}
		return result;
	}
}
