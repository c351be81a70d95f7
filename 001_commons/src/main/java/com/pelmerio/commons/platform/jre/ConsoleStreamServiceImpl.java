/*
 * Returns the JVM standard streams read at each call, so callers see a later System.setOut or
 * System.setErr.
 */
package com.pelmerio.commons.platform.jre;

import com.pelmerio.commons.platform.ConsoleStreamService;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Console streams of the JVM: System.out, System.err and System.in.
 */
public class ConsoleStreamServiceImpl implements ConsoleStreamService {

	@Override
	public PrintStream getOutputStream() {
		return System.out;
	}

	@Override
	public PrintStream getErrorStream() {
		return System.err;
	}

	@Override
	public InputStream getInputStream() {
		return System.in;
	}
}
