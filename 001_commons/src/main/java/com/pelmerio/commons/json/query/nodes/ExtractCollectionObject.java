/*
 * Builds a JSON object by running each child node on the same input and storing its result under
 * the entry's key, in the map's iteration order. A merging child must yield an object whose
 * non-null properties are copied in under their own names, ignoring the entry's key. A later entry
 * overwrites a property of the same name set by an earlier one.
 */
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

public class ExtractCollectionObject extends Node {
	private Map<String,Node> nodes;
	
	public ExtractCollectionObject(Map<String,Node> nodes) {
		this.nodes = nodes;
	}

	@Override
	public Object execute(QueryContext ctx, Object document) throws JsonException {
		JsonFactory factory = ctx.getJsonFactory();
		Object object = factory.createObject();
		for(Map.Entry<String,Node> e: nodes.entrySet()) {
			String key = e.getKey();
			Object value = e.getValue().execute(ctx, document);
			// Unlike the non-merging branch, there is no null check here, so a null result from a
			// merging child goes straight to isObject.
			if(e.getValue().shouldMerge()) {
				// If we "merge", the object is just merged
				if(factory.isObject(value)) {
					Iterator<String> p = factory.iterateObjectProperties(value);
					while(p.hasNext()) {
						String pKey = p.next();
						Object pValue = factory.getProperty(value, pKey);
						// Null properties are dropped: merging {a:null,b:1} adds only b.
						if(pValue!=null) {
							factory.setProperty(object, pKey, pValue);
						}
					}
				} else {
					throw new QueryException(null, "Cannot merge result as it is not a JSON object, {0}", value);
				}
			} else {
				if(value!=null) {
					ctx.getJsonFactory().setProperty(object, key, value);
				}
			}
		}
		return object;
	}
	
	@Override
	protected void dumpChildren(PrintStream ps, int indent) {
		for(Map.Entry<String,Node> e: nodes.entrySet()) {
			ps.println(indent(indent+1)+e.getKey()+":");
			e.getValue().dump(ps, indent+2);
		}
	}
}
