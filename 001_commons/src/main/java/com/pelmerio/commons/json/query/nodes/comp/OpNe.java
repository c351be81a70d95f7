/*
 * Tests two operands for inequality, the inverse of an equality test. Numbers compare as doubles,
 * so 1 and 1.0 are equal, strings compare with optional case folding, and two nulls are equal.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

public class OpNe extends _CompOp {

	public OpNe(Node[] nodes, boolean ignoreCase) {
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
					return false;
				}
				case TYPE_NUMBER: { // number
					return ((Number)v1).doubleValue()!=((Number)v2).doubleValue();
				}
				case TYPE_STRING: { // string
					if(isIgnoreCase()) {
						return !((String)v1).equalsIgnoreCase(((String)v2));
					} else {
						return !v1.equals(v2);
					}
				}
				case TYPE_BOOLEAN: { // boolean
					return !v1.equals(v2);
				}
				default: {
					break;
				}
			}
		}
		// Operands of different types, and same-type operands the switch does not handle, count as
		// not equal.
		return Boolean.TRUE;
	}
}
