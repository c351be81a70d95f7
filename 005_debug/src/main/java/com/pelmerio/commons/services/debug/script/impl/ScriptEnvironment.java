/*
 * Script environment that, on construction, registers the standard, formula and Java JRE
 * libraries, passing this environment itself to the last one.
 */
package com.pelmerio.commons.services.debug.script.impl;

import com.pelmerio.expr.library.JavaJreLibrary;
import com.pelmerio.script.DSEnvironment;
import com.pelmerio.script.library.FormulaLibrary;
import com.pelmerio.script.library.StandardLibrary;

/**
 * Custom environment for scripts.
 */
public class ScriptEnvironment extends DSEnvironment {

	public ScriptEnvironment() {
		registerLibrary(new StandardLibrary());
		registerLibrary(new FormulaLibrary());
		registerLibrary(new JavaJreLibrary(this));
	}
}
