/*
 * Nested context with its own root that reports its parent and forwards all node-data storage to
 * that parent. Intermediate results therefore land in the parent's map and are released by the
 * parent's execution count, not by this context's.
 */
package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.query.nodes.Node;

import java.io.Closeable;

public abstract class SubQueryContext extends QueryContext {

	//
	// Data
	//

	private QueryContext parent;

	//
	// Init
	//

	public SubQueryContext(QueryContext parent, Object root) {
		super(root);
		this.parent = parent;
	}

	//
	// Attributes
	//

	@Override
	public QueryContext getParent() {
		return parent;
	}

	//
	// Node data (used by nodes to store intermediate results)
	//

	@Override
	public Closeable getNodeData(Node node) {
		return parent.getNodeData(node);
	}

	@Override
	public void setNodeData(Node node, Closeable data) {
		parent.setNodeData(node, data);
	}

}
