/*
 * Lets a parser look up a node operator by its operator name, so operators can be added outside
 * the parser.
 */
package com.pelmerio.commons.json.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.parser.BaseParser;

public interface QueryExtension {
	BaseParser.NodeOperator findOperator(BaseParser parser, String operator) throws JsonException;
}
