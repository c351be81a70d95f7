/*
 * Executable form of a parsed query: it holds the source text and root Node through the base
 * class. Each typed evaluate method runs evaluate and checks the runtime type of the result,
 * throwing a QueryException that includes the value when it does not match.
 */
package com.pelmerio.commons.json.query.parser;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.Query;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * The Class QueryNode.
 */
public class QueryNode extends BaseQuery implements Query {

    /**
     * Instantiates a new query node.
     * 
     * @param queryString
     *            the query string
     * @param node
     *            the node
     */
    public QueryNode(String queryString, Node node) {
        super(queryString, node);
    }


    /**
     * Numbers are narrowed with intValue, so a result of 3.7 returns 3.
     */
    @Override
    public int evaluateInt(QueryContext queryContext, Object context) throws JsonException {
        Object v = evaluate(queryContext,context);
        if (v instanceof Number) {
            return ((Number)v).intValue();
        }
        throw new QueryException(null, "Expression doesn't return a number, {0}", v);
    }

    @Override
    public double evaluateNumber(QueryContext queryContext, Object context) throws JsonException {
        Object v = evaluate(queryContext,context);
        if (v instanceof Number) {
            return ((Number)v).doubleValue();
        }
        throw new QueryException(null, "Expression doesn't return a number, {0}", v);
    }
    @Override
    public String evaluateString(QueryContext queryContext, Object context) throws JsonException {
        Object v = evaluate(queryContext,context);
        // Only an actual String passes; numbers and booleans are not converted.
        if (v instanceof String) {
            return (String)v;
        }
        throw new QueryException(null, "Expression doesn't return a String, {0}", v);
    }

    @Override
    public boolean evaluateBoolean(QueryContext queryContext, Object context) throws JsonException {
        Object v = evaluate(queryContext,context);
        if (v instanceof Boolean) {
            return (Boolean)v;
        }
        throw new QueryException(null, "Expression doesn't return a boolean value, {0}", v);
    }

    @Override
    public Object evaluate(QueryContext queryContext, Object context) throws JsonException {
        // endExecution sits in finally, so each startExecution on the context is matched even when
        // the node throws.
        queryContext.startExecution();
        try {
            return getNode().execute(queryContext, context);
        } finally {
            queryContext.endExecution();
        }
    }

}
