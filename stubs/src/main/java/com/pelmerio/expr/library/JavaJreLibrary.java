// Stand-in for the outside script engine: Rhino gives scripts Java access on its own.
package com.pelmerio.expr.library;

import com.pelmerio.script.DSEnvironment;

public class JavaJreLibrary {

	public JavaJreLibrary(DSEnvironment environment) {
	}
}
