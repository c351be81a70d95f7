package com.pelmerio.commons.json.query.parser;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.query.Query;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.LiteralNode;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.util.StringUtil;

/**
 * The Class QueryParser.
 * 
 * <p>
 * The grammar:
 * </p>
 * 
 * <code>
 * COND::=LOGICAL_EXP | {"fname":COND}
 * 
 * LP::=LP_OP | {LP_OP:[COND,COND,...]}
 * LP_OP::=$and|$nand|$or|$nor
 * 
 * RP::=PARAM
 * RP_OP::=$regExp|$in|$nin|$lt|$gt|$le|$ge|$eq|$ne|$mod|$all|$size|$type
 * 
 * IP|DP
 * IP_OP::=$inc|$dec|$toggle
 * DP_OP::=$unset
 * </code>
 */
public class QueryParser extends BaseParser {

    /**
     * Parses the JSON Query.
     * 
     * @param query
     *            the JSON Query
     * @return the parsed Query
     * @throws JsonException
     *             if there is a parsing error
     */
    public Query parse(Object query) throws JsonException {
        try {
            // A null or empty query becomes one that always evaluates to true, with "true" as its
            // query text.
            if (query==null) {
                return new QueryNode("true", LiteralNode.TRUE);
            } else if (query instanceof String) {
                String s=(String)query;
                if(StringUtil.isEmpty(s)) {
                    return new QueryNode("true", LiteralNode.TRUE);
                }
                Object compiled=JsonJavaFactory.instance.fromJson(s);
                return createQueryNode(s, createConditionalNode(compiled));
            }

            // Non-string input is serialized so the Query still carries a textual form.
            String s=JsonJavaFactory.instance.toJson(query);
            return createQueryNode(s,createConditionalNode(query));
        } catch (Exception ex) {
            // Every exception, JsonException included, is wrapped with the original query in the
            // message.
            throw new QueryException(ex, "Error while parsing the JSON query, {0}", query);
        }
    }

    protected QueryNode createQueryNode(String queryString, Node node) {
        return new QueryNode(queryString,node);
    }
}
