/*
 * Holds process-wide static loggers fetched from Platform.logManager by name, with shortcuts that
 * send plain messages at info level and throwables at error level to the "dwo.log" logger.
 */
package com.pelmerio.commons.log;

import com.pelmerio.commons.Platform;

public class CommonsLogger {
	public static final String LOGGER_LOG = "dwo.log";
	public static final String LOGGER_PREMORTEM = "dwo.premortem";

	public static Logger LOG = Platform.logManager(LOGGER_LOG);

	public static void log(final String message, final Object... parameters) {
		LOG.i(message, parameters);
	}

	public static void err(final String message, final Object... parameters) {
		LOG.e(message, parameters);
	}

	/**
	 * Logs the throwable at error level with an empty message, which is the same as
	 * err(Throwable).
	 */
	public static void log(Throwable ex) {
		LOG.e(ex, "");
	}

	public static void log(Throwable ex, final String message, final Object... parameters) {
		LOG.e(ex, message, parameters);
	}

	public static void err(Throwable ex) {
		LOG.e(ex,"");
	}

	public static void err(Throwable ex, final String message, final Object... parameters) {
		LOG.e(ex,message,parameters);
	}

	public static Logger PREMORTEM = Platform.logManager(LOGGER_PREMORTEM);

	public static Logger STANDARD = Platform.logManager("dwo.commons.standard");
	public static Logger VFS = Platform.logManager("dwo.commons.vfs");
	public static Logger ENCRYPTION = Platform.logManager("dwo.commons.encryption");
	public static Logger PROXY = Platform.logManager("dwo.commons.proxy");

	static {
		// Static initializers run in textual order, so LOG is already assigned when this block
		// runs; moving the block above the declaration would dereference null.
		LOG.setLogLevel(Logger.LOG_DEBUG_LEVEL);
	}

	static {
		PREMORTEM.setLogLevel(Logger.LOG_DEBUG_LEVEL);
	}

}
