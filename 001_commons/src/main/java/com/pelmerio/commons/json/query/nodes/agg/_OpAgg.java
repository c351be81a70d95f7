/*
 * Base for the single-child aggregate operators. Its own execute returns null and it adds empty
 * debug text, so each subclass supplies the aggregation by overriding execute.
 */
package com.pelmerio.commons.json.query.nodes.agg;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes._UnaryOp;

public class _OpAgg extends _UnaryOp {

	public _OpAgg(Node node) {
		super(node);
	}

	@Override
	public Object execute(QueryContext queryContext, Object context) throws JsonException {
		return null;
	}

	@Override
	protected String nodeDebugExtra() {
		return "";
	}

}
