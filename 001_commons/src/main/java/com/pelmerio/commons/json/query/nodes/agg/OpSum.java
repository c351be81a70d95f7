/*
 * Evaluates its child and adds up, as a double, the numeric items of the array it yields.
 */
package com.pelmerio.commons.json.query.nodes.agg;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * Aggregates sum of elements in an array.
 * 
 */
public class OpSum extends _OpAgg {
	/**
	 * Constructor
	 * 
	 * @param node
	 */
	public OpSum(Node node) {
		super(node);
	}

	@Override
	public Object execute(QueryContext queryContext, Object context) throws JsonException {
		Object value = getNode().execute(queryContext, context);
		double sum = 0;
		JsonFactory f = queryContext.getJsonFactory();
		if (f.isArray(value)) {
			int size = f.getArrayCount(value);
			for (int i = 0; i < size; i++) {
				Object item = f.getArrayItem(value, i);
				// Items that aren't numbers are skipped, so [1, "x", 2.5] sums to 3.5.
				if (f.isNumber(item)) {
					double number = f.getNumber(item);
					sum += number;
				}
			}
		}
		// A result that isn't an array, or an array without numbers, gives 0.
		return sum;
	}
}
