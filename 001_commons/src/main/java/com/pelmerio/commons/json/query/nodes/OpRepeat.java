/*
 * Evaluates its context node; if that yields an array, runs its child on each item and collects
 * the results into a new array in the same order. Any other value, null included, goes to the
 * child directly. The merge flag is reported through shouldMerge.
 */
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;

public class OpRepeat extends _UnaryOp {
	private Node context;
	private boolean merge;

	public OpRepeat(Node node, Node context, boolean merge) {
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
		JsonFactory factory = ctx.getJsonFactory();
		Object contextValue = getContext().execute(ctx, document);
		if(factory.isArray(contextValue)) {
			Object array = factory.createArray();
			int size = factory.getArrayCount(contextValue);
			for(int i=0; i<size; i++) {
				Object value = factory.getArrayItem(contextValue, i);
				value = getNode().execute(ctx, value);
				// Results are added with no null check, unlike ExtractCollectionArray, so the new
				// array always has as many entries as the context array, e.g. 3 items in, 3
				// results out.
				factory.addArrayItem(array, value);
			}
			return array;
		} else {
			return getNode().execute(ctx, contextValue);
		}
	}

	@Override
	protected String nodeDebugExtra() {
		return context.nodeDebugExtra();
	}
}
