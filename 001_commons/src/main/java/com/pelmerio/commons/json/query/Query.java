package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * A parsed query that can be evaluated against a value. The result comes back untyped or as one of
 * the typed forms below.
 */
public interface Query {

	public Object evaluate(QueryContext context, Object value) throws JsonException;
	
	/**
	 * Typed variants of evaluate that return the result as an int, double, String or boolean.
	 */
	public int evaluateInt(QueryContext context, Object value) throws JsonException;
	
	public double evaluateNumber(QueryContext context, Object value) throws JsonException;
	
	public String evaluateString(QueryContext context, Object value) throws JsonException;
	
	public boolean evaluateBoolean(QueryContext context, Object value) throws JsonException;
	
	/**
	 * Return the query string used to construct this query.
	 */
	public String getQueryString();
	
	/**
	 * Return the internal Node tree.
	 * This is useful for enabling analysis or compilation.
	 */
	public Node getNode();
	
	/**
	 * Return a json equivalent of the query.
	 */
	public String asJsonString() throws JsonException;
	
}
