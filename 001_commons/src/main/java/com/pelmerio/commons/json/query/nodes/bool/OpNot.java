/*
 * Evaluates its single child and returns the logical negation of its Boolean result.
 */
package com.pelmerio.commons.json.query.nodes.bool;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes._UnaryOp;

/**
 * Inverts a boolean value from true to false, or false to true.
 * 
 */
public class OpNot extends _UnaryOp {
	/**
	 * Constructor
	 * 
	 * @param node
	 */
	public OpNot(Node node) {
		super(node);
	}

	@Override
	public Object execute(QueryContext queryContext, Object context) throws JsonException {
		Object value = getNode().execute(queryContext, context);
		// Any result that isn't a Boolean, null included, fails the instanceof test and throws a
		// QueryException. Its message names the operator and carries the offending value.
		if (value instanceof Boolean) {
			return !(Boolean) value;
		} else {
			throw new QueryException(null,"$not requires a boolean result, {0}",value);
		}
	}
}
