/*
 * Evaluates its child and returns the smallest numeric item of the resulting array, skipping items
 * that aren't numbers.
 */
package com.pelmerio.commons.json.query.nodes.agg;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * Returns the smallest element in the array
 *
 */
public class OpMin extends _OpAgg {
	/**
	 * Constructor
	 * 
	 * @param node
	 */
	public OpMin(Node node) {
		super(node);
	}

	@Override
	public Object execute(QueryContext queryContext, Object context) throws JsonException {
		Object value = getNode().execute(queryContext, context);
		// NaN marks that no number has been seen yet. It is also what comes back for an empty
		// array, an array without numbers, or a result that isn't an array.
		double result = Double.NaN;
		JsonFactory f = queryContext.getJsonFactory();
		if (f.isArray(value)) {
			int size = f.getArrayCount(value);
			for (int i = 0; i < size; i++) {
				Object item = f.getArrayItem(value, i);
				if (f.isNumber(item)) {
					double number = f.getNumber(item);
					// The NaN test lets the first number seed the result, because any comparison
					// with NaN is false: [5, "a", 2] sets 5, then 2.
					if (Double.isNaN(result) || number < result) {
						result = number;
					}
				}
			}
		}
		return result;
	}

}
