/*
 * Tests whether the left operand is of the kind named by the right operand, a numeric code matched
 * against the shared TYPE_* constants. Objects and arrays are recognised through the JSON factory,
 * and the other kinds by their Java class.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.Node;

public class OpType extends _CompOp {

	public OpType(Node[] nodes) {
		super(nodes);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		Object v1 = getLeftValue(queryContext, contextValue);
		Object v2 = getRightValue(queryContext, contextValue);
		if(v2 instanceof Number) {
			// intValue truncates, so a code given as a double selects the case of its integer
			// part.
			int t = ((Number)v2).intValue();
			switch(t) {
				case TYPE_NULL: { // null
					return v1==null;
				}
				case TYPE_NUMBER: { // number
					return v1 instanceof Number;
				}
				case TYPE_STRING: { // string
					return v1 instanceof String;
				}
				case TYPE_OBJECT: { // object
					return queryContext.getJsonFactory().isObject(v1);
				}
				case TYPE_ARRAY: { // array
					return queryContext.getJsonFactory().isArray(v1);
				}
				case TYPE_BOOLEAN: { // boolean
					return v1 instanceof Boolean;
				}
				default: {
					throw new QueryException(null, "Invalid parameter {0} for $type. Should be 0,1,2,3,4,8 or 9",t);
				}
			}
		} else {
			// A non-numeric right operand, including null, raises a query error instead of giving
			// false.
			throw new QueryException(null, "Parameter for $type must be a number");
		}
	}
}
