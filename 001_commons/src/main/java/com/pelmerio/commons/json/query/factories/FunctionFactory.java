/*
 * Extension point that builds a field node for a name, optionally feeding its result into a child
 * node.
 */
package com.pelmerio.commons.json.query.factories;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.FieldNode;
import com.pelmerio.commons.json.query.nodes.Node;

public abstract class FunctionFactory {
	
	public abstract FieldNode createFieldNode(Node node, String name) throws JsonException;

}
