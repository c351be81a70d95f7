/*
 * Returns false when the right operand is an array holding an item equal to the left operand,
 * judged by OpEq.compare with the ignoreCase flag, and true otherwise.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

public class OpNin extends _CompOp {

	public OpNin(Node[] nodes, boolean ignoreCase) {
		super(nodes, ignoreCase);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		Object v1 = getLeftValue(queryContext, contextValue);
		Object v2 = getRightValue(queryContext, contextValue);
		JsonFactory factory = queryContext.getJsonFactory();

		// If the second value is not an array, the value is not in it
		if(factory.isArray(v2)) {
			int size = factory.getArrayCount(v2);
			// The loop stops at the first matching item; an empty array or a non-array right
			// operand gives true.
			for(int i=0; i<size; i++) {
				Object item = factory.getArrayItem(v2, i);
				if(OpEq.compare(queryContext.getJsonFactory(), v1, item, isIgnoreCase())) {
					return Boolean.FALSE;
				}
			}
		}
		return Boolean.TRUE;
	}
}
