/*
 * Holds a parsed query's source text alongside its root Node; asJsonString returns that source
 * text, or an empty string when no root node exists.
 */
package com.pelmerio.commons.json.query.parser;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

public abstract class BaseQuery {
    private String queryString;
    private Node node;
    public BaseQuery(String queryString, Node node) {
        this.queryString = queryString;
        this.node = node;
    }
    public Node getNode() {
        return node;
    }
    public String getQueryString() {
        return queryString;
    }
    public String asJsonString() throws JsonException {
        if( getNode()==null ) {
            return "";
        }
        return queryString;
    }
}
