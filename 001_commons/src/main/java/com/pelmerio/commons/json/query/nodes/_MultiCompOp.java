/*
 * Abstract subclass of _MultiOp that adds only a constructor passing its operand nodes through.
 */
package com.pelmerio.commons.json.query.nodes;

public abstract class _MultiCompOp extends _MultiOp {
	public _MultiCompOp(Node... nodes) {
		super(nodes);
	}
}
