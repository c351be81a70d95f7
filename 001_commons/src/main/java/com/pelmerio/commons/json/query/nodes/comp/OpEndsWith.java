/*
 * Tests whether the left string ends with the right string, optionally ignoring case.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.util.StringUtil;

/**
 * Check if a string ends with a second string, optionally ignoring case
 * 
 */
public class OpEndsWith extends _CompOp {
	/**
	 * Constructor
	 * 
	 * @param args
	 */
	public OpEndsWith(Node[] args, boolean ignoreCase) {
		super(args, ignoreCase);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		Object leftValue = getLeftValue(queryContext, contextValue);
		Object rightValue = getRightValue(queryContext, contextValue);

		// Both values are classified by findType, and the suffix test runs only when both are
		// strings. Anything else gives FALSE, so the number 123 against "3" is FALSE.
		int leftType = findType(queryContext.getJsonFactory(), leftValue);
		int rightType = findType(queryContext.getJsonFactory(), rightValue);

		// Type 2 is a string
		if ((leftType == rightType) && (leftType == TYPE_STRING)) {
			String leftString = (String) leftValue;
			String rightString = (String) rightValue;
			// With ignore case, "Report.PDF" ends with ".pdf"; without it, it does not.
			if (isIgnoreCase()) {
				return StringUtil.endsWithIgnoreCase(leftString, rightString);
			}
			return leftString.endsWith(rightString);
		}
		return Boolean.FALSE;
	}
}
