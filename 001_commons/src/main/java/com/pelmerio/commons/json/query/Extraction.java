package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * Evaluates a node tree against one value. Unlike Query, it has only an untyped evaluate and no
 * typed variants.
 */
public interface Extraction {

	/**
	 * Evaluate this extractor on the passed in documents
	 * @param context query evaluation context
	 * @param value the object to evaluate on
	 * @return the evaluated result 
	 */
	public Object evaluate(QueryContext context, Object value) throws JsonException;
	
	/**
	 * Return the internal Node tree.
	 * This is useful for enabling analysis or compilation.
	 */
	public Node getNode();

	/**
	 * Return the query string used to construct this query.
	 */
	public String getQueryString();
	
	/**
	 * Return a json equivalent of the extraction.
	 */
	public String asJsonString() throws JsonException;
	
}
