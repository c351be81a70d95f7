/*
 * Tests whether a string fully matches a regular expression given as another string, and gives
 * false when either operand is not a string. The compiled Pattern and its source string are kept
 * on the instance, so repeated evaluations with the same expression compile it only once.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpRegEx extends _CompOp {

	private String regExString;
	private Pattern regEx;
	
	public OpRegEx(Node[] nodes) {
		super(nodes);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		Object v1 = getLeftValue(queryContext, contextValue);
		Object v2 = getRightValue(queryContext, contextValue);
		int t1 = findType(queryContext.getJsonFactory(), v1);
		int t2 = findType(queryContext.getJsonFactory(), v2);
		// Both values must be strings
		if(t1==TYPE_STRING && t2==TYPE_STRING) {
			String s1 = (String)v1;
			String s2 = (String)v2;
			Pattern p = getRegExp(s2);
			if(p!=null) {
				Matcher m = p.matcher(s1);
				// matches() needs the whole string to match, so pattern "ab" fails on "abc".
				return m.matches();
			}
		}
		return Boolean.FALSE;
	}
	
	private Pattern getRegExp(String fmt) {
		if(regExString==null || !StringUtil.equals(regExString, fmt)) {
			regEx = Pattern.compile(fmt);
			regExString = fmt;
		}
		return regEx;
	}
}
