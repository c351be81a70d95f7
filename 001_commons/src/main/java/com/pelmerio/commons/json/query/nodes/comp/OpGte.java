/*
 * Tests whether the left value is greater than or equal to the right when findType gives both the
 * same type code. Values of different types give FALSE.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * Check if left side is greater than or equal to right side.
 * 
 */
public class OpGte extends _CompOp {
	/**
	 * Constructor
	 * 
	 * @param nodes
	 */
	public OpGte(Node[] nodes, boolean ignoreCase) {
		super(nodes, ignoreCase);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		Object leftValue = getLeftValue(queryContext, contextValue);
		Object rightValue = getRightValue(queryContext, contextValue);

		int leftType = findType(queryContext.getJsonFactory(), leftValue);
		int rightType = findType(queryContext.getJsonFactory(), rightValue);

		if (leftType == rightType) {
			switch (leftType) {
			case TYPE_NULL: // null
				// Two nulls count as equal, so null >= null holds.
				return true;
			case TYPE_BOOLEAN: // boolean
				// Only false on the left with true on the right fails.
				return ((Boolean) leftValue) || !((Boolean) rightValue); // True > False
			case TYPE_NUMBER: // number
				// Numbers compare as doubles, so 2 >= 2.0 holds.
				return ((Number) leftValue).doubleValue() >= ((Number) rightValue).doubleValue();
			case TYPE_STRING: // string
				// Strings compare by char code. "B" >= "a" is false case-sensitively, but true
				// when case is ignored.
				if (isIgnoreCase()) {
					return ((String) leftValue).compareToIgnoreCase((String) rightValue) >= 0;
				}
				return ((String) leftValue).compareTo((String) rightValue) >= 0;
			}
		}
		// Mismatched types, such as 5 against "5", end here.
		return Boolean.FALSE;
	}
}
