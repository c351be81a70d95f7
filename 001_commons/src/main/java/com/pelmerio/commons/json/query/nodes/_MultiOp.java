/*
 * Keeps a fixed array of child nodes for operators with several operands. optimize replaces each
 * child with its optimized form in place and returns this same node. Dumping prints each child one
 * indent level deeper.
 */
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;

import java.io.PrintStream;

public abstract class _MultiOp extends Node {
	private Node[] nodes;

	/**
	 * Constructor
	 * 
	 * @param nodes
	 */
	public _MultiOp(Node... nodes) {
		this.nodes = nodes;
	}

	@Override
	public _MultiOp optimize() throws JsonException {
		int count = nodes.length;
		for (int i = 0; i < count; i++) {
			Node n = nodes[i];
			Node n2 = n.optimize();
			// Writes back only when optimize returned a different node. The write goes into the
			// array handed to the constructor, because that array is stored as is.
			if (n != n2) {
				nodes[i] = n2;
			}
		}
		return this;
	}

	public Node[] getNodes() {
		return nodes;
	}

	@Override
	protected void dumpChildren(PrintStream ps, int indent) {
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].dump(ps, indent + 1);
		}
	}
}
