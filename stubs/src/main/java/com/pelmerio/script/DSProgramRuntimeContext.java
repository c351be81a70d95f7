// Stand-in for the outside script engine: the Rhino scope of one run.
package com.pelmerio.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.ScriptableObject;

import java.io.PrintWriter;

public class DSProgramRuntimeContext {

	private DSEnvironment environment;
	ScriptableObject scope;

	public DSProgramRuntimeContext(DSEnvironment environment) {
		this.environment = environment;
		try(Context cx = Context.enter()) {
			scope = cx.initStandardObjects();
			// print(a, b, ...) writes its arguments, separated by spaces, as one line to stdout.
			scope.put("print", scope, new LambdaFunction(scope, "print", 1, (c, s, thisObj, args) -> {
				StringBuilder b = new StringBuilder();
				for(int i=0; i<args.length; i++) {
					b.append(i>0 ? " " : "").append(Context.toString(args[i]));
				}
				getStdout().println(b);
				return Context.getUndefinedValue();
			}));
		}
	}

	public DSEnvironment getEnvironment() {
		return environment;
	}

	public void createVariable(String name, Object value, int flags) {
		try(Context cx = Context.enter()) {
			scope.put(name, scope, Context.javaToJS(value, scope, cx));
		}
	}

	public String getObjectString(Object value) {
		try(Context cx = Context.enter()) {
			return Context.toString(value);
		}
	}

	public PrintWriter getStdout() {
		return new PrintWriter(System.out, true);
	}

	public PrintWriter getStderr() {
		return new PrintWriter(System.err, true);
	}
}
