/*
 * Holds the state of one query evaluation: the root document, the source of named parameters, and
 * a map of per-node Closeable data that nodes use to keep intermediate results. Callers bracket
 * each run with startExecution and endExecution, which may nest. When the count returns to zero,
 * each non-null stored value is passed to StreamUtil.close and the map is dropped. The JSON
 * factory is always the shared Java factory and the time zone is always GMT.
 */
package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.query.factories.QueryParametersImpl;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.Closeable;
import java.util.IdentityHashMap;
import java.util.TimeZone;

public class QueryContext {

	//
	// Data
	//

	private Object root;
	/**
	 * Keyed by node identity, so two distinct nodes that compare equal still keep separate data;
	 * created lazily on the first setNodeData.
	 */
	private IdentityHashMap<Node, Closeable> nodeData;
	private QueryParameters params;
	/**
	 * Nesting depth of startExecution calls not yet matched by endExecution.
	 */
	private int executionCount;

	//
	// Init
	//

	public QueryContext() {
		this(null);
	}

	public QueryContext(Object root) {
		this(root, null);
	}

	public QueryContext(Object root, QueryParameters params) {
		this.root = root;
		// A null parameter source becomes an empty map-backed one, so findParameter then returns
		// null instead of failing.
		this.params = params != null ? params : new QueryParametersImpl();
	}

	//
	// Attributes
	//

	public JsonFactory getJsonFactory() {
		return JsonJavaFactory.instance;
	}

	public QueryContext getParent() {
		// The base context is the top of the chain; SubQueryContext overrides this.
		return null;
	}

	public Object getRoot() {
		return root;
	}

	protected void setRoot(Object root) {
		this.root = root;
	}

	public TimeZone getTimeZone() throws JsonException {
		return DateTimeISO8601.TIMEZONE_GMT;
	}

	public QueryParameters getParams() {
		return params;
	}

	public void setParams(QueryParameters params) {
		this.params = params;
	}

	public Object findParameter(String paramName) throws JsonException {
		return params.get(paramName);
	}

	//
	// Execution count
	//

	public void startExecution() throws JsonException {
		executionCount++;
	}

	public void endExecution() throws JsonException {
		executionCount--;
		// Only the outermost end releases data: start, start, end leaves the count at 1 and
		// nothing is closed; the next end closes everything.
		if (executionCount == 0 && nodeData != null) {
			for (Closeable data : nodeData.values()) {
				if (data != null) {
					StreamUtil.close(data);
				}
			}
			nodeData = null;
		}
	}

	//
	// Node data (used by nodes to store intermediate results)
	//

	public Closeable getNodeData(Node node) {
		if (nodeData != null) {
			return nodeData.get(node);
		}
		return null;
	}

	public void setNodeData(Node node, Closeable data) {
		if (nodeData == null) {
			nodeData = new IdentityHashMap<Node, Closeable>();
		}
		nodeData.put(node, data);
	}

}
