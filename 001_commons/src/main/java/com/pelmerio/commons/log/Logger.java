package com.pelmerio.commons.log;

import java.util.logging.Level;

/**
 * The logger is responsible for writing messages to the active log
 * appenders. This interace should be implemented for different
 * logging systems.
 * 
 */

public interface Logger {
	/**
	 * The levels reuse java.util.logging values, where higher means more severe. A level is
	 * enabled when the configured value is at or below it. OFF is Integer.MAX_VALUE, above every
	 * message level, so nothing passes.
	 */
	static final int LOG_NONE_LEVEL  = Level.OFF.intValue();
	/**
	 * SEVERE is 1000, the highest message level, so a logger set to ERROR passes only error
	 * messages.
	 */
	static final int LOG_ERROR_LEVEL = Level.SEVERE.intValue();
	/**
	 * WARNING is 900, so setting this passes warn and error but not info at 800.
	 */
	static final int LOG_WARN_LEVEL  = Level.WARNING.intValue();
	/**
	 * INFO is 800, so setting this passes info, warn and error while trace (500) and debug (300)
	 * stay off.
	 */
	static final int LOG_INFO_LEVEL  = Level.INFO.intValue();
	/**
	 * Trace maps to FINE (500), which sits above debug. A logger set to trace passes trace and
	 * every coarser level, but not debug.
	 */
	static final int LOG_TRACE_LEVEL = Level.FINE.intValue();
	/**
	 * Debug maps to FINEST (300), the lowest value. A logger set to debug passes every level,
	 * which is how CommonsLogger configures LOG and PREMORTEM.
	 */
	static final int LOG_DEBUG_LEVEL = Level.FINEST.intValue();
	/**
	 * This is not a java.util.logging value; it tags records kept in a LogContext. PremortemLogger
	 * stores records at this level, LogContext.logRecords dumps only these, and DefLogMgr prints
	 * nothing for it.
	 */
	static final int LOG_PREMORTEM_LEVEL = 1;
	
	/**
	 * Gets the name of the logger.
	 * 
	 * @return the name
	 */
	String getName();

	/**
	 * Returns whether the debug level is active
	 * 
	 * @return whether {@code d()} will log a message
	 */
	boolean isDebugEnabled();

	/**
	 * Returns whether the trace level is active
	 * 
	 * @return whether {@code t()} will log a message
	 */
	boolean isTraceEnabled();
	
	/**
	 * Returns whether the info level is active
	 * 
	 * @return whether {@code i()} will log a message
	 */
	boolean isInfoEnabled();
	
	/**
	 * Returns whether the warn level is active
	 * 
	 * @return whether {@code w()} will log a message
	 */
	boolean isWarnEnabled();

	/**
	 * Returns whether the error level is active
	 * 
	 * @return whether {@code e()} will log a message
	 */
	boolean isErrorEnabled();

	/**
	 * Gets the current log level of this logger.
	 * @return the current log level
	 */
	int getLogLevel();
	
	/**
	 * Sets the current log level for the current channel.
	 * @param newLevel the new log level
	 */
	void setLogLevel(int newLevel);


	/**
	 * Emits a information-level message.
	 * 
	 * <p>This message should be informational and used to describe high-level operations,
	 * such as starting a servlet, starting a processing task, etc.</p>
	 * 
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */
	void i(final String msg, final Object... parameters);

	/**
	 * Emits a information-level message.
	 * 
	 * <p>This message should be informational and used to describe high-level operations,
	 * such as starting a servlet, starting a processing task, etc.</p>
	 * 
	 * @param t an optional throwable
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */

	void i(Throwable t, final String msg, final Object... parameters);

	/**
	 * Emits a warning-level message.
	 * 
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */
	void w(final String msg, final Object... parameters);

	/**
	 * Emits a warning-level message.
	 * 
	 * @param t an optional throwable
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */
	void w(Throwable t, final String msg, final Object... parameters);

	/**
	 * Emits an error-level message.
	 * 
	 * <p>This message should be used when an operation cannot be performed, such as
	 * a data mismatch, invalid parameters, etc.</p>
	 * 
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */
	void e(final String msg, final Object... parameters);

	/**
	 * Emits an error-level message.
	 * 
	 * <p>This message should be used when an operation cannot be performed, such as
	 * a data mismatch, invalid parameters, etc.</p>
	 * 
	 * @param t an optional throwable
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */
	void e(Throwable t, final String msg, final Object... parameters);

	/**
	 * Emits a debug-level message.
	 * 
	 * <p>This message should be used when an operation is being performed. It can incldue start and
	 * end elapsed time, but it better not be too verbose.</p>
	 * 
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */
	void d(final String msg, final Object... parameters);

	/**
	 * Emits a debug-level message.
	 * 
	 * <p>This message should be used when an operation is being performed. It can incldue start and
	 * end elapsed time, but it better not be too verbose.</p>
	 * 
	 * @param t an optional throwable
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */

	void d(Throwable t, final String msg, final Object... parameters);


	/**
	 * Emits a trace-level message.
	 * 
	 * <p>This message should be used as sparingly as possible. It is meant to accompany to 
	 * a trace the details or operations at low-level. Level should be used carefully, and 
	 * protected by calls to {@link #isTraceEnabled()} when the record parameters are big enough as
	 * to slowdown the performances.</p>
	 * 
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */
	void t(final String msg, final Object... parameters);

	/**
	 * Emits a trace-level message.
	 * 
	 * <p>This message should be used as sparingly as possible. It is meant to accompany to 
	 * a trace the details or operations at low-level. Level should be used carefully, and 
	 * protected by calls to {@link #isTraceEnabled()} when the record parameters are big enough as
	 * to slowdown the performances.</p>
	 * 
	 * @param t an optional throwable
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */

	void t(Throwable t, final String msg, final Object... parameters);
	
	/**
	 * Emits a information-level message.
	 * 
	 * <p>This message should be informational and used to describe high-level operations,
	 * such as starting a servlet, starting a processing task, etc.</p>
	 * 
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */
	void info(final String msg, final Object... parameters);

	/**
	 * Emits a warning-level message.
	 * 
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */
	void warn(final String msg, final Object... parameters);

	/**
	 * Emits an error-level message.
	 * 
	 * <p>This message should be used when an operation cannot be performed, such as
	 * a data mismatch, invalid parameters, etc.</p>
	 * 
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */
	void error(final String msg, final Object... parameters);

	/**
	 * Emits a debug-level message.
	 * 
	 * <p>This message should be used when an operation is being performed. It can incldue start and
	 * end elapsed time, but it better not be too verbose.</p>
	 * 
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */
	void debug(final String msg, final Object... parameters);

	/**
	 * Emits a trace-level message.
	 * 
	 * <p>This message should be used as sparingly as possible. It is meant to accompany to 
	 * a trace the details or operations at low-level. Level should be used carefully, and 
	 * protected by calls to {@link #isTraceEnabled()} when the record parameters are big enough as
	 * to slowdown the performances.</p>
	 * 
	 * @param msg the message, possibly containing parameters
	 * @param parameters the parameters for the message
	 */
	void trace(final String msg, final Object... parameters);
}
