/*
 * Tests whether the left value is present, meaning not null. The right operand chooses whether
 * presence or absence is wanted.
 */
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * OpExist - Check if a field exists in the source document
 * 
 */
public class OpExists extends _CompOp {
	/**
	 * Constructor
	 * 
	 * @param args
	 */
	public OpExists(Node[] args) {
		super(args);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		Object leftValue = getLeftValue(queryContext, contextValue);
		Object rightValue = getRightValue(queryContext, contextValue);
		
		// Both operands are evaluated first. The right one must then be a Boolean, otherwise a
		// QueryException is thrown.
		if (!(rightValue instanceof Boolean)) {
			throw new QueryException(null,"Parameter for $exists must be a boolean value");
		}
		Boolean exists = (Boolean)rightValue;
		// true asks for a left value that isn't null, and false asks for a null one.
		if (exists) {
			return leftValue!=null;
		} else {
			return leftValue==null;
		}
	}
}
