package com.pelmerio.commons.log;

/**
 * The abstract log manager implementation.
 * 
 * <p>This class provides the standard methods plus an indentation capability. The class is
 * to be extended for specific destinations. As such, the implementation
 * bridges the logging operations to a log service.</p>
 * 
 */
public abstract class AbstractLogger implements Logger {
	private LogService service;
	/**
	 * This is a per-instance counter with no bounds, so calling decIndent below zero gives a
	 * negative level. Nothing in this class applies it to output; subclasses read it through
	 * getIndentationLevel.
	 */
	private int indent;

	/**
	 * Creates a new log manager bound to a log service.
	 * 
	 * @param service a {@code LogService} instance to be used for logging.
	 */
	public AbstractLogger(LogService service) {
		this.service = service;
	}

	/**
	 * Gets the logging service.
	 * 
	 * @return the service
	 */
	public LogService getService() {
		return service;
	}

	/**
	 * Increments indentation level.
	 * 
	 * @see #decIndent()
	 */
	public void incIndent() {
		indent++;
	}

	/**
	 * Decrements indentation level.
	 * 
	 * @see #incIndent()
	 */
	public void decIndent() {
		indent--;
	}

	/**
	 * Get the current indentation level.
	 * 
	 * @return the indentation level
	 */
	public int getIndentationLevel() {
		return indent;
	}

	/**
	 * Log a message at particular level
	 * 
	 * @param t a throwable or {@code null}
	 * @param level one of the logging level available (see {@link #LOG_ERROR_LEVEL}, {@link #LOG_WARN_LEVEL}, {@link #LOG_INFO_LEVEL}, {@link #LOG_DEBUG_LEVEL}, {@link #LOG_TRACE_LEVEL}).
	 * @param msg the message (possibly containing {0}, {1}...)
	 * @param parameters Substitution parameters, if any
	 */
	abstract protected void log(Throwable t, int level, String msg, Object[] parameters);

	@Override
	public void i(String msg, Object... parameters) {
		// Each level method tests its own enabled flag first, so log() only ever receives active
		// levels and implementations need not test again.
		if (isInfoEnabled()) {
			// The argument order here (throwable, level) is the reverse of the EmptyLogger
			// log(level, throwable) hook.
			log(null, LOG_INFO_LEVEL, msg, parameters);
		}
	}

	@Override
	public void i(Throwable t, String msg, Object... parameters) {
		if (isInfoEnabled()) {
			log(t, LOG_INFO_LEVEL, msg, parameters);
		}
	}

	@Override
	public void w(String msg, Object... parameters) {
		if (isWarnEnabled()) {
			log(null, LOG_WARN_LEVEL, msg, parameters);
		}
	}

	@Override
	public void w(Throwable t, String msg, Object... parameters) {
		if (isWarnEnabled()) {
			log(t, LOG_WARN_LEVEL, msg, parameters);
		}
	}

	@Override
	public void e(String msg, Object... parameters) {
		if (isErrorEnabled()) {
			log(null, LOG_ERROR_LEVEL, msg, parameters);
		}

	}

	@Override
	public void e(Throwable t, String msg, Object... parameters) {
		if (isErrorEnabled()) {
			log(t, LOG_ERROR_LEVEL, msg, parameters);
		}
	}

	@Override
	public void t(String msg, Object... parameters) {
		// The variants without a throwable pass null, so log() must accept a null throwable.
		if (isTraceEnabled()) {
			log(null, LOG_TRACE_LEVEL, msg, parameters);
		}
	}

	@Override
	public void t(Throwable t, String msg, Object... parameters) {
		if (isTraceEnabled()) {
			log(t, LOG_TRACE_LEVEL, msg, parameters);
		}
	}

	@Override
	public void d(String msg, Object... parameters) {
		if (isDebugEnabled()) {
			log(null, LOG_DEBUG_LEVEL, msg, parameters);
		}
	}

	@Override
	public void d(Throwable t, String msg, Object... parameters) {
		if (isDebugEnabled()) {
			log(t, LOG_DEBUG_LEVEL, msg, parameters);
		}
	}

	@Override
	public void info(String msg, Object... parameters) {
		// The long-name methods delegate to the one-letter ones, so overriding i(), w(), e(), d()
		// or t() also changes info(), warn() and the rest.
		i(msg,parameters);
	}

	@Override
	public void warn(String msg, Object... parameters) {
		w(msg,parameters);
	}

	@Override
	public void error(String msg, Object... parameters) {
		e(msg,parameters);
	}

	@Override
	public void debug(String msg, Object... parameters) {
		d(msg,parameters);
	}

	@Override
	public void trace(String msg, Object... parameters) {
		t(msg,parameters);
	}

}
