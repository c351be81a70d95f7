/*
 * Operator wrapper around a field node that delegates execution to it; getNode returns the child
 * typed as FieldNode.
 */
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;

public class OpField extends _UnaryOp {
	
	// Init
	
	public OpField(FieldNode node) {
		super(node);
	}

	@Override
	public FieldNode getNode() {
		return (FieldNode)super.getNode();
	}

	@Override
	public Object execute(QueryContext ctx, Object document) throws JsonException {
		return getNode().execute(ctx, document);
	}
	
}
