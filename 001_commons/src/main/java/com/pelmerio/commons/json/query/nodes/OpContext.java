/*
 * Evaluates its context node on the input and runs its child node on that result, so the child
 * sees the context value in place of the document. A one-item array is unwrapped first. The merge
 * flag from construction is reported through shouldMerge.
 */
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;

public class OpContext extends _UnaryOp {
	private Node context;
	private boolean merge;

	public OpContext(Node node, Node context, boolean merge) {
		super(node);
		this.context = context;
		this.merge = merge;
	}

	public Node getContext() {
		return context;
	}

	@Override
	public boolean shouldMerge() {
		return merge;
	}

	@Override
	public Object execute(QueryContext ctx, Object document) throws JsonException {
		Object contextValue = getContext().execute(ctx, document);
		JsonFactory factory = ctx.getJsonFactory();
		// E.g. a context result [x] makes the child run on x, while [] or [x,y] are passed
		// unchanged.
		if(factory.isArray(contextValue) && factory.getArrayCount(contextValue)==1) {
			contextValue = factory.getArrayItem(contextValue, 0);
		}
		return getNode().execute(ctx, contextValue);
	}

	@Override
	protected String nodeDebugExtra() {
		return context.nodeDebugExtra();
	}
	
}
