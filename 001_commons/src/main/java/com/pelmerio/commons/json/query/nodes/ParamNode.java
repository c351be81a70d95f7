/*
 * Ignores its input and returns the named parameter from the context's parameter source; with the
 * default map-backed source an absent name gives null.
 */
package com.pelmerio.commons.json.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.util.StringUtil;

public class ParamNode extends Node {
	private String name;
	
	public ParamNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public Object execute(QueryContext ctx, Object document) throws JsonException {
		return ctx.findParameter(name);
	}

	@Override
	protected String nodeDebugExtra() {
		return StringUtil.format(":{0}",name);
	}
	
}
