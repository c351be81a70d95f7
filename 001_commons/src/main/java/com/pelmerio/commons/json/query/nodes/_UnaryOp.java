/*
 * Base for operators with exactly one child node, which subclasses read through getNode; dumping
 * prints that child one indent level deeper.
 */
package com.pelmerio.commons.json.query.nodes;

import java.io.PrintStream;

public abstract class _UnaryOp extends Node {
	private Node node;

	/**
	 * Constructor
	 * 
	 * @param node
	 */
	public _UnaryOp(Node node) {
		this.node = node;
	}

	public Node getNode() {
		return node;
	}
	
	@Override
	protected void dumpChildren(PrintStream ps, int indent) {
		node.dump(ps, indent+1);
	}
}
