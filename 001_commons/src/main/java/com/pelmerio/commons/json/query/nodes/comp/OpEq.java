/*
 * Evaluates both operands and tests them for equality. The static compare is also used by OpAll,
 * OpContains and OpIn to match single items.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * Tests if two values are equal.
 * 
 */
public class OpEq extends _CompOp {
	/**
	 * Constructor
	 * 
	 * @param nodes
	 */
	public OpEq(Node[] nodes, boolean ignoreCase) {
		super(nodes, ignoreCase);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		Object leftValue = getLeftValue(queryContext, contextValue);
		Object rightValue = getRightValue(queryContext, contextValue);
		return compare(queryContext.getJsonFactory(), leftValue, rightValue, isIgnoreCase());
	}

	/**
	 * Values whose findType codes differ are never equal, so the number 1 and the string "1"
	 * compare false.
	 */
	public static boolean compare(JsonFactory factory, Object leftValue, Object rightValue, boolean ignoreCase) throws JsonException {
		int leftType = findType(factory, leftValue);
		int rightType = findType(factory, rightValue);
		if (leftType == rightType) {
			switch (leftType) {
			// Two nulls are equal to each other.
			case TYPE_NULL: // null
				return true;
			case TYPE_BOOLEAN: // boolean
				return leftValue.equals(rightValue);
			case TYPE_NUMBER: // number
				// Numbers compare as doubles, so an integer 2 equals a double 2.0.
				return ((Number) leftValue).doubleValue() == ((Number) rightValue).doubleValue();
			case TYPE_STRING: // string
				// Ignore case affects only this string branch: "ABC" equals "abc" only when
				// ignoreCase is set.
				if (ignoreCase) {
					return ((String) leftValue).equalsIgnoreCase((String) rightValue);
				} else {
					return leftValue.equals(rightValue);
				}
			}
		}
		// Reached for mismatched types and for any type code other than the four cases above.
		return false;
	}
}
