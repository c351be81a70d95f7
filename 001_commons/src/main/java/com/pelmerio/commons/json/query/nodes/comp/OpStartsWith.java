/*
 * Tests whether the left string begins with the right string, using
 * StringUtil.startsWithIgnoreCase when ignoreCase is set; non-string operands give false.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.util.StringUtil;

public class OpStartsWith extends _CompOp {

	public OpStartsWith(Node[] nodes, boolean ignoreCase) {
		super(nodes, ignoreCase);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		Object v1 = getLeftValue(queryContext, contextValue);
		Object v2 = getRightValue(queryContext, contextValue);
		int t1 = findType(queryContext.getJsonFactory(), v1);
		int t2 = findType(queryContext.getJsonFactory(), v2);
		// Both values must be strings
		if(t1==t2 && t1==TYPE_STRING) {
			String s1 = (String)v1;
			String s2 = (String)v2;
			if(isIgnoreCase()) {
				return StringUtil.startsWithIgnoreCase(s1, s2);
			} else {
				// For example, "abc" starts with "ab" but, without ignoreCase, not with "AB".
				return s1.startsWith(s2);
			}
		}
		return Boolean.FALSE;
	}
}
