/*
 * Returns its child's result unchanged but reports shouldMerge as true, so an enclosing collection
 * builder splices the result in.
 */
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;

public class OpMerge extends _UnaryOp {
	
	public OpMerge(Node node) {
		super(node);
	}

	@Override
	public boolean shouldMerge() {
		return true;
	}

	@Override
	public Object execute(QueryContext ctx, Object document) throws JsonException {
		return getNode().execute(ctx, document);
	}
}
