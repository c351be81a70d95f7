/*
 * Chooses a field node for a path string: "$" gives DocumentNode; a path whose getSimpleParts is a
 * single String gives SingleFieldNode; any other non-empty parts list gives MultipleFieldNode; an
 * empty parts list falls back to JsonPathFieldNode.
 */
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.json.jsonpath.JsonPathFactory;

public class FieldNodeFactory {

	public final FieldNode createFieldNode(String path) throws JsonException {
		return createFieldNode(null, path);
	}
	
	public FieldNode createFieldNode(Node node, String path) throws JsonException {
		JsonPath jsonPath = JsonPathFactory.get(path);
		// The path is parsed before this check, so the DocumentNode also carries a JsonPath for
		// getPath.
		if(path.equals("$")) {
			return new FieldNode.DocumentNode(node,jsonPath);
		} else {
			Object[] parts = jsonPath.getSimpleParts();
				if(parts.length>0) {
					// E.g. parts ["a"] give SingleFieldNode, while ["a",0] or a lone [0] give
					// MultipleFieldNode.
					if(parts.length==1 && parts[0] instanceof String) {
						return new FieldNode.SingleFieldNode(node,jsonPath,(String)parts[0]);
					} else {
						return new FieldNode.MultipleFieldNode(node,jsonPath,parts);
					}
				}
				return new FieldNode.JsonPathFieldNode(node,jsonPath);
			}	
		}
	
}
