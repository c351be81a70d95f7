/*
 * Runtime context for script programs that routes output to a PrintWriter supplied by the caller.
 */
package com.pelmerio.commons.services.debug.script.impl;

import com.pelmerio.script.DSEnvironment;
import com.pelmerio.script.DSProgramRuntimeContext;

import java.io.PrintWriter;

public class ScriptRuntimeContext extends DSProgramRuntimeContext {
	
	// STDOUT
	private PrintWriter pw;
	
	public ScriptRuntimeContext(DSEnvironment env, PrintWriter pw) {
		super(env);
		this.pw = pw;
	}
	
	@Override
	public PrintWriter getStdout() {
		return pw;
	}

	@Override
	public PrintWriter getStderr() {
		return pw;
	}
}
