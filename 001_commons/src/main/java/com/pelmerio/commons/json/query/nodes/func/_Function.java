/*
 * Base for function nodes that evaluate a list of parameter nodes on demand. getParam runs the
 * node at an index against the context value. The typed getters accept that result only when it
 * has the expected Java type, and otherwise return the caller's default. Subclasses such as the
 * arithmetic operators loop up to getParamCount and read each parameter through these getters.
 */
package com.pelmerio.commons.json.query.nodes.func;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

import java.io.PrintStream;

public abstract class _Function extends Node {
	private Node[] nodes;

	public _Function(Node[] nodes) {
		this.nodes = nodes;
	}

	public Node[] getNodes() {
		return nodes;
	}
	
	public int getParamCount() {
		return (nodes!=null) ? nodes.length : 0;
	}
	
	/**
	 * Each call runs the parameter node again; an index at or past the count returns defValue
	 * without evaluating anything.
	 */
	public Object getParam(QueryContext queryContext, Object contextValue, int idx, Object defValue) throws JsonException {
		if(nodes!=null && idx<nodes.length) {
			return nodes[idx].execute(queryContext, contextValue);
		} else {
			return defValue;
		}
	}
	
	public String getStringParam(QueryContext queryContext, Object contextValue, int idx, String defValue) throws JsonException {
		// null is passed as the default so that a missing parameter and one of the wrong type both
		// fall back to defValue. For example, a parameter that evaluates to "5" gives defValue,
		// not 5.
		Object v = getParam(queryContext, contextValue, idx, null);
		if(v instanceof String) {
			return (String)v;
		} else {
			return defValue;
		}
	}

	public int getIntParam(QueryContext queryContext, Object contextValue, int idx, int defValue) throws JsonException {
		Object v = getParam(queryContext, contextValue, idx, null);
		if(v instanceof Number) {
			return ((Number)v).intValue();
		} else {
			return defValue;
		}
	}

	public long getLongParam(QueryContext queryContext, Object contextValue, int idx, long defValue) throws JsonException {
		Object v = getParam(queryContext, contextValue, idx, null);
		if(v instanceof Number) {
			return ((Number)v).longValue();
		} else {
			return defValue;
		}
	}

	public double getDoubleParam(QueryContext queryContext, Object contextValue, int idx, double defValue) throws JsonException {
		Object v = getParam(queryContext, contextValue, idx, null);
		if(v instanceof Number) {
			return ((Number)v).doubleValue();
		} else {
			return defValue;
		}
	}

	public boolean getBooleanParam(QueryContext queryContext, Object contextValue, int idx, boolean defValue) throws JsonException {
		Object v = getParam(queryContext, contextValue, idx, null);
		if(v instanceof Boolean) {
			return (Boolean)v;
		} else {
			return defValue;
		}
	}

	@Override
	protected void dumpChildren(PrintStream ps, int indent) {
		if(nodes!=null) {
			for(int i=0; i<nodes.length; i++) {
				nodes[i].dump(ps, indent+1);
			}
		}
	}
}
