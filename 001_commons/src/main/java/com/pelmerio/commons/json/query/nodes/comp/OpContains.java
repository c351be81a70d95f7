/*
 * Tests whether the left value contains the right one. For an array that means membership, for a
 * string a substring search, and for anything else plain equality through OpEq.compare; ignore
 * case applies in every branch.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.util.StringUtil;

/**
 * Returns true if array (or string) contains value
 * 
 */
public class OpContains extends _CompOp {
	/**
	 * Constructor
	 * 
	 * @param args
	 */
	public OpContains(Node[] args, boolean ignoreCase) {
		super(args, ignoreCase);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		JsonFactory factory = queryContext.getJsonFactory();

		Object leftValue = getLeftValue(queryContext, contextValue);
		Object rightValue = getRightValue(queryContext, contextValue);
		if (factory.isArray(leftValue)) {
			int count = factory.getArrayCount(leftValue);
			for (int i = 0; i < count; i++) {
				// Items are matched with OpEq.compare, so [1, "A"] contains "a" only when case is
				// ignored.
				if (OpEq.compare(queryContext.getJsonFactory(), rightValue, factory.getArrayItem(leftValue, i), isIgnoreCase())) {
					return true;
				}
			}
			return false;
		} else if (factory.isString(leftValue)) {
			// Both sides are read as strings through the factory. With ignore case, "Hello"
			// contains "ELL"; without it, it does not.
			String leftString = factory.getString(leftValue);
			String rightString = factory.getString(rightValue);
			if (isIgnoreCase()) {
				return StringUtil.indexOfIgnoreCase(leftString, rightString) >= 0;
			}
			return leftString.contains(rightString);
		}
		// Neither an array nor a string: the test falls back to equality, so 5 contains 5 is true.
		return OpEq.compare(queryContext.getJsonFactory(), leftValue, rightValue, isIgnoreCase());
	}
}
