/*
 * Evaluates its child and returns the mean of the numeric items when the result is an array.
 */
package com.pelmerio.commons.json.query.nodes.agg;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * Aggregates average
 * 
 */
public class OpAvg extends _OpAgg {
	/**
	 * Constructor
	 * 
	 * @param node
	 */
	public OpAvg(Node node) {
		super(node);
	}

	@Override
	public Object execute(QueryContext queryContext, Object context) throws JsonException {
		Object value = getNode().execute(queryContext, context);
		double sum = 0;
		int count = 0;
		JsonFactory f = queryContext.getJsonFactory();
		if (f.isArray(value)) {
			int size = f.getArrayCount(value);
			for (int i = 0; i < size; i++) {
				Object item = f.getArrayItem(value, i);
				// Items that aren't numbers are skipped and don't count toward the divisor, so [2,
				// "x", 4] gives 6 / 2 = 3.
				if (f.isNumber(item)) {
					double number = f.getNumber(item);
					sum += number;
					count++;
				}
			}
		}
		// An empty array, an array with no numbers, or a result that isn't an array yields 0
		// instead of a division by zero.
		return (count > 0) ? sum/count : 0;
	}

}
