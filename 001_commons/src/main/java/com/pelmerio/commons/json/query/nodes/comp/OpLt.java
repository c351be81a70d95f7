/*
 * Tests whether the left value is less than the right when findType gives both the same type code.
 * Values of different types give FALSE.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * Check if left side is less than right side.
 * 
 */
public class OpLt extends _CompOp {
	/**
	 * Constructor
	 * 
	 * @param nodes
	 */
	public OpLt(Node[] nodes, boolean ignoreCase) {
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
			// null is never less than null.
			case TYPE_NULL: // null
				return false;
			case TYPE_BOOLEAN: // boolean
				return (!(Boolean) leftValue) && ((Boolean) rightValue); // False < True
			case TYPE_NUMBER: // number
				// Numbers compare as doubles, so 2.5 < 3 holds.
				return ((Number) leftValue).doubleValue() < ((Number) rightValue).doubleValue();
			case TYPE_STRING: // string
				// Strings compare by char code. "a" < "B" is false case-sensitively, since 'a'
				// sorts after 'B', but true when case is ignored.
				if (isIgnoreCase()) {
					return ((String) leftValue).compareToIgnoreCase((String) rightValue) < 0;
				}
				return ((String) leftValue).compareTo((String) rightValue) < 0;
			}
		}
		// Mismatched types, such as 4 against "5", end here.
		return Boolean.FALSE;
	}
}
