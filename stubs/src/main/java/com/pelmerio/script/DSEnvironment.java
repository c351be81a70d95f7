// Stand-in for the outside script engine: scripts are compiled and run by Rhino.
package com.pelmerio.script;

import org.mozilla.javascript.Context;

public class DSEnvironment {

	// Rhino has the standard functions and Java access built in, so the libraries add nothing.
	public void registerLibrary(Object library) {
	}

	public DSScript createScript(String text) {
		try(Context cx = Context.enter()) {
			return new DSScript(cx.compileString(text, "script", 1, null));
		}
	}
}
