/*
 * Shared base for comparison operators that holds their operand nodes and case-insensitivity flag
 * and works out the left and right values they compare.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

public abstract class _CompOp extends Node {
	private Node[] nodes;
	private boolean ignoreCase;
	
	public _CompOp(Node[] nodes) {
		this.nodes = nodes;
	}
	
	public _CompOp(Node[] nodes, boolean ignoreCase) {
		this.nodes = nodes;
		this.ignoreCase = ignoreCase;
	}

	/**
	 * Gives the only operand node, or null when there are two or more.
	 */
	public Node getNode() {
		if(nodes.length==1) {
			return nodes[0];	
		}
		return null;
	}
	
	public Node[] getNodes() {
		return nodes;
	}
	
	public boolean isIgnoreCase() {
		return ignoreCase;
	}
	
	public Object getLeftValue(QueryContext queryContext, Object contextValue) throws JsonException {
		// With a single node, the left value is the context value
		if(nodes!=null) {
			if(nodes.length==1) {
				return contextValue;
			} else {
				// With two or more nodes, both sides are evaluated against the same context value
				// and nodes past the second are ignored.
				return nodes[0].execute(queryContext, contextValue);
			}
		} else {
			// With no nodes, both sides come back as null.
			return null;
		}
	}

	public Object getRightValue(QueryContext queryContext, Object contextValue) throws JsonException {
		// With a single node, that node is the right value
		if(nodes!=null) {
			if(nodes.length==1) {
				return nodes[0].execute(queryContext, contextValue);
			} else {
				return nodes[1].execute(queryContext, contextValue);
			}
		} else {
			return null;
		}
	}
}
