// Stand-in for the outside script engine: wraps a script compiled by Rhino.
package com.pelmerio.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Undefined;

public class DSScript {

	private Script script;

	DSScript(Script script) {
		this.script = script;
	}

	/**
	 * Runs the script and returns the value of its last expression, or null when it has none.
	 */
	public Object execute(DSProgramRuntimeContext ctx) {
		try(Context cx = Context.enter()) {
			Object result = script.exec(cx, ctx.scope, ctx.scope);
			return result instanceof Undefined ? null : result;
		}
	}
}
