/*
 * Getters for the console's output stream, error stream and input stream.
 */
package com.pelmerio.commons.platform;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Access to the console streams.
 */
public interface ConsoleStreamService {

	public PrintStream getOutputStream();

	public PrintStream getErrorStream();

	public InputStream getInputStream();
}
