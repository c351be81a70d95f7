/*
 * Tests whether the left operand is less than or equal to the right, but only when findType gives
 * both the same type code. Numbers compare as doubles and strings compare lexicographically,
 * case-insensitively when the ignoreCase flag is set. Two nulls count as equal.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

public class OpLte extends _CompOp {

	public OpLte(Node[] nodes, boolean ignoreCase) {
		super(nodes, ignoreCase);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		Object v1 = getLeftValue(queryContext, contextValue);
		Object v2 = getRightValue(queryContext, contextValue);
		int t1 = findType(queryContext.getJsonFactory(), v1);
		int t2 = findType(queryContext.getJsonFactory(), v2);
		if(t1==t2) {
			switch(t1) {
				case TYPE_NULL: { // null
					return true;
				}
				case TYPE_NUMBER: { // number
					return ((Number)v1).doubleValue()<=((Number)v2).doubleValue();
				}
				case TYPE_STRING: { // string
					if(isIgnoreCase()) {
						return ((String)v1).compareToIgnoreCase(((String)v2))<=0;
					} else {
						return ((String)v1).compareTo(((String)v2))<=0;
					}
				}
				case TYPE_BOOLEAN: { // boolean
					// false orders before true, so the result is false only when the left is true
					// and the right is false.
					return !((Boolean)v1) || ((Boolean)v2);
				}
				default: {
					break;
				}
			}
		}
		// Operands of different types, and same-type operands with no case above, give false.
		return Boolean.FALSE;
	}
}
