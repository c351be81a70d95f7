/*
 * Evaluates a parsed extraction by running its root node against a context object, bracketing the
 * run with startExecution and endExecution; the finally block ensures endExecution runs even when
 * execute throws.
 */
package com.pelmerio.commons.json.query.parser;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.Extraction;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;

public class ExtractionNode extends BaseQuery implements Extraction {
    public ExtractionNode(String queryString, Node node) {
        super(queryString, node);
    }
    @Override
    public Object evaluate(QueryContext queryContext, Object context) throws JsonException {
        queryContext.startExecution();
        try {
            return getNode().execute(queryContext, context);
        } finally {
            queryContext.endExecution();
        }
    }
}
