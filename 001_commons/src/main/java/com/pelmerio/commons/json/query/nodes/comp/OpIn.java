/*
 * Tests whether the left value equals any item of the right-hand array, using OpEq.compare with
 * this operator's ignore-case setting.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * Returns true if value exists in domain
 * 
 */
public class OpIn extends _CompOp {
	/**
	 * Constructor
	 * 
	 * @param args
	 */
	public OpIn(Node[] args, boolean ignoreCase) {
		super(args, ignoreCase);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		Object leftValue = getLeftValue(queryContext, contextValue);
		Object rightValue = getRightValue(queryContext, contextValue);
		
		JsonFactory factory = queryContext.getJsonFactory();

		// A right value that isn't an array, or an empty array, gives FALSE. Matching stops at the
		// first equal item; 2 in [1, 2.0] is TRUE because numbers compare as doubles.
		if (factory.isArray(rightValue)) {
			int rightCount = factory.getArrayCount(rightValue);
			for (int rightIndex = 0; rightIndex < rightCount; rightIndex++) {
				Object rightItem = factory.getArrayItem(rightValue, rightIndex);
				if (OpEq.compare(queryContext.getJsonFactory(), leftValue, rightItem, isIgnoreCase())) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
}
