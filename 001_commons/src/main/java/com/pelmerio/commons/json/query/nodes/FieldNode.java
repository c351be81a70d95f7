/*
 * Nodes that read a value out of a JSON document by path, each optionally passing its result to a
 * child node. BasePathNode and DocumentNode pass the input through unchanged; SingleFieldNode
 * reads one property; MultipleFieldNode walks a list of property names and array indexes;
 * JsonPathFieldNode hands the whole path to JsonPath.read. Reading a property from a non-object,
 * or an index from a non-array, throws a QueryException.
 */
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;

import java.io.PrintStream;

public abstract class FieldNode extends Node {
	
	//
	// Path node
	//
	
	public static class BasePathNode extends FieldNode {
		/**
		 * Kept for getPath, which also feeds toString and the debug dump.
		 */
		private JsonPath path;
		public BasePathNode(Node node, JsonPath path) {
			super(node);
			this.path = path;
		}
		public JsonPath getJsonPath() {
			return path;
		}
		@Override
		public String getPath() {
			return path.getPath();
		}
		@Override
		public Object execute(QueryContext ctx, Object document) throws JsonException {
			// Without a child node the document itself is the result.
			return getNode()!=null ? getNode().execute(ctx, document) : document;
		}
	}

	//
	// Root node
	//
	
	public static class DocumentNode extends BasePathNode {
		public DocumentNode(Node node, JsonPath path) {
			super(node, path);
		}
		@Override
		public Object execute(QueryContext ctx, Object document) throws JsonException {
			return getNode()!=null ? getNode().execute(ctx, document) : document;
		}
	}

	//
	// Single field node
	//
	
	public static class SingleFieldNode extends BasePathNode {
		private String field;
		public SingleFieldNode(Node node, JsonPath path, String field) {
			super(node, path);
			this.field = field;
		}
		@Override
		public Object execute(QueryContext ctx, Object document) throws JsonException {
			// A null document returns null without running the child; any other non-object throws.
			if(ctx.getJsonFactory().isObject(document)) {
				Object value = ctx.getJsonFactory().getProperty(document, field);
				return getNode()!=null ? getNode().execute(ctx, value) : value;
			}
			if(document==null) {
				return null;
			}
			throw new QueryException(null, "Object is not a Json object, {0}", document);
		}
	}
	
	//
	// Multi field node
	//
	
	public static class MultipleFieldNode extends BasePathNode {
		/**
		 * Each String element is a property name and each Integer an array index, applied left to
		 * right.
		 */
		private Object[] fields;
		public MultipleFieldNode(Node node, JsonPath path, Object[] fields) {
			super(node, path);
			this.fields = fields;
		}
		@Override
		public Object execute(QueryContext ctx, Object document) throws JsonException {
			JsonFactory factory = ctx.getJsonFactory();
			for(int i=0; i<fields.length; i++) {
				// A null value stops the walk, and the child still runs with null: fields
				// ["a","b"] on {"a":null} give null.
				if(document==null) {
					break;
				}
				Object part = fields[i];
				if(part instanceof String) {
					if(factory.isObject(document)) {
						document = factory.getProperty(document,(String)part);
					} else {
						throw new QueryException(null, "Object is not a Json object, {0}, extracting {1}", document, fields[i]);
					}
				} else if(part instanceof Integer) {
					if(factory.isArray(document)) {
						// E.g. fields ["items",0] on {"items":[5,6]} give 5.
						document = factory.getArrayItem(document,(Integer)part);
					} else {
						throw new QueryException(null, "Object is not a Json array, {0}, extracting {1}", document, fields[i]);
					}
				}
			}
			return getNode()!=null ? getNode().execute(ctx, document) : document;
		}
	}
	
	//
	// JSON path node
	//
	
	public static class JsonPathFieldNode extends BasePathNode {
		private JsonPath jsonPath;
		public JsonPathFieldNode(Node node, JsonPath jsonPath) {
			super(node, jsonPath);
			this.jsonPath = jsonPath;
		}
		@Override
		public Object execute(QueryContext ctx, Object document) throws JsonException {
			// A null document returns null without running the child.
			if(document!=null) {
				document = jsonPath.read(ctx.getJsonFactory(), document);
				return getNode()!=null ? getNode().execute(ctx, document) : document;
			}
			return null;
		}
	}
	
	//
	// Data
	//
	
	private Node node;
	
	//
	// Init
	//
	
	public FieldNode(Node node) {
		// May be null, meaning the extracted value is returned as is.
		this.node = node;
	}

	@Override
	public String toString() {
		return getPath();
	}
	
	public Node getNode() {
		return node;
	}
	
	public int getType() {
		return -1;
	}

	public abstract String getPath();

	@Override
	protected void dumpChildren(PrintStream ps, int indent) {
		if(node!=null){
			node.dump(ps, indent+1);
		}
	}

	@Override
	protected String nodeDebugExtra() {
		// Debug lines show the node name followed by "=" and the path.
		return "="+getPath();
	}

}
