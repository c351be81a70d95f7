/*
 * Yields the query's current day as the string the query parameters provide or as a millisecond
 * count, chosen once by a boolean literal when the node is built.
 */
package com.pelmerio.commons.json.query.nodes.func.date;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.LiteralNode;
import com.pelmerio.commons.json.query.nodes.Node;

public class OpToday extends Node {
	private boolean json;
	
	public OpToday(Node node) {
		Boolean v = null;
		// Only a literal true or false is accepted; any other node, or a literal of another type,
		// throws at construction.
		if(node instanceof LiteralNode) {
			Object l = ((LiteralNode)node).getValue();
			if(l instanceof Boolean) {
				v = (Boolean)l;
			}
		}
		if(v==null) {
			throw new IllegalArgumentException("Invalid argument to $today. Must be true or false.");
		}
		this.json = v;
	}
	
	public boolean isJson() {
		return this.json;
	}
	
	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		if(json) {
			return queryContext.getParams().getTodayAsString();
		} else {
			return queryContext.getParams().getToday().getTimeInMillis();
		}
	}
}
