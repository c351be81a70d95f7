/*
 * Builds a JSON array by running each child node on the same input, in list order. A null result
 * is skipped. A child flagged to merge must yield an array, whose items are appended one by one;
 * any other child's result is appended as a single item.
 */
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;

import java.io.PrintStream;
import java.util.List;

public class ExtractCollectionArray extends Node {
	private List<Node> nodes;
	
	public ExtractCollectionArray(List<Node> nodes) {
		this.nodes = nodes;
	}

	@Override
	public Object execute(QueryContext ctx, Object document) throws JsonException {
		JsonFactory factory = ctx.getJsonFactory();
		Object array = factory.createArray();
		for(Node node: nodes) {
			Object value = node.execute(ctx, document);
			if(value!=null) {
				// E.g. a merging child returning [1,2] then a plain child returning 3 gives
				// [1,2,3]; if the first child is not merging the result is [[1,2],3].
				if(node.shouldMerge()) {
					if(factory.isArray(value)) {
						factory.addAllArrayItems(array, value);
					} else {
						throw new QueryException(null, "Cannot merge result as it is not a JSON array, {0}", value);
					}
				} else {
					factory.addArrayItem(array, value);
				}
			}
		}
		return array;
	}
	
	@Override
	protected void dumpChildren(PrintStream ps, int indent) {
		for(int i=0; i<nodes.size(); i++) {
			nodes.get(i).dump(ps, indent+1);
		}
	}
}
