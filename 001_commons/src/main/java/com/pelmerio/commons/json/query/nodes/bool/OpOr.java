/*
 * Evaluates the child nodes left to right and returns TRUE as soon as one yields Boolean true.
 */
package com.pelmerio.commons.json.query.nodes.bool;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes._MultiCompOp;

/**
 * True if ANY values are true
 * 
 */
public class OpOr extends _MultiCompOp {
	/**
	 * Constructor
	 * 
	 * @param nodes
	 */
	public OpOr(Node... nodes) {
		super(nodes);
	}

	@Override
	public Object execute(QueryContext queryContext, Object context) throws JsonException {
		Node[] nodes = getNodes();
		int count = nodes.length;
		for (int i = 0; i < count; i++) {
			Object value = nodes[i].execute(queryContext, context);
			// Stops at the first true, so later children are never evaluated. A result that isn't
			// Boolean, met before that point, throws a QueryException carrying the value.
			if (value instanceof Boolean) {
				if ((Boolean)value) {
					return Boolean.TRUE;
				}
			} else {
				throw new QueryException(null, "Value is not boolean, {0}", value);
			}
		}
		// With no children, or when every child is false, the result is FALSE.
		return Boolean.FALSE;
	}
}
