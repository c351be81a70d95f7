/*
 * Constant node that ignores its input and returns the value given at construction; TRUE and FALSE
 * are shared boolean instances.
 */
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.util.StringUtil;

public class LiteralNode extends Node {
	public static final LiteralNode TRUE = new LiteralNode(Boolean.TRUE);
	public static final LiteralNode FALSE = new LiteralNode(Boolean.FALSE);
	public static final String PARAM_START = "${";
	public static final String PARAM_END = "}";
	
	// Data
	
	private Object value;
	
	// Init
	
	public LiteralNode(Object value) {
		this.value = value;
	}
	
	// Value
	
	public Object getValue() {
		return value;
	}
	
	// Execute
	
	@Override
	public Object execute(QueryContext ctx, Object value) throws JsonException {
		return this.value;
	}

	@Override
	protected String nodeDebugExtra() {
		// The debug dump shows the value formatted through StringUtil.format.
		return StringUtil.format("{0}", value);
	}
}
