/*
 * Tests whether every item of the right-hand array equals some item of the left-hand array. Items
 * are matched with OpEq.compare, using this operator's ignore-case setting.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * Checks if an array contains all the elements of a second array
 * 
 */
public class OpAll extends _CompOp {
	/**
	 * Constructor
	 * 
	 * @param args
	 */
	public OpAll(Node[] args, boolean ignoreCase) {
		super(args, ignoreCase);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		JsonFactory factory = queryContext.getJsonFactory();

		Object leftValue = getLeftValue(queryContext, contextValue);
		// When the left value isn't an array the result is FALSE, and the right side is never
		// evaluated.
		if (factory.isArray(leftValue)) {
			Object rightValue = getRightValue(queryContext, contextValue);
			// When the right value isn't an array the scan is skipped and the result is TRUE, the
			// same as for an empty right array.
			if (factory.isArray(rightValue)) {
				int leftCount = factory.getArrayCount(leftValue);
				int rightCount = factory.getArrayCount(rightValue);
				// Each right item scans the left array until it finds a match, so order and
				// duplicates don't matter. Left [1, 2, 3] with right [3, 1, 1] gives TRUE, while
				// right [4] returns FALSE at the first miss.
				for (int rightIndex = 0; rightIndex < rightCount; rightIndex++) {
					Object rightItem = factory.getArrayItem(rightValue, rightIndex);
					boolean found = false;
					for (int leftIndex = 0; leftIndex < leftCount; leftIndex++) {
						Object leftItem = factory.getArrayItem(leftValue, leftIndex);
						if (OpEq.compare(queryContext.getJsonFactory(), leftItem, rightItem, isIgnoreCase())) {
							found = true;
							break;
						}
					}
					if (!found) {
						return Boolean.FALSE;
					}
				}
			}
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
}
