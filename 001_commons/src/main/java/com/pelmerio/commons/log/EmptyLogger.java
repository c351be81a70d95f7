/*
 * Do-nothing Logger in which every level check answers false and the level reads as off and cannot
 * change. Each i/w/e/d/t call, whether made directly or through its long-named alias, goes into
 * one protected log hook that does nothing. Subclasses such as ConsoleLogServiceImpl.DefLogMgr
 * override that hook and the checks to print output, and reuse all the routing here.
 */
package com.pelmerio.commons.log;

/**
 * An empty log implementation.
 * 
 * 
 */
public class EmptyLogger implements Logger {
	/**
	 * Shared instance; the class holds no state, so one object serves every caller.
	 */
	public static final Logger instance = new EmptyLogger();

	@Override
	public String getName() {
		return "EmptyLogger";
	}
	
	@Override
	public boolean isDebugEnabled() {
		return false;
	}

	@Override
	public boolean isTraceEnabled() {
		return false;
	}

	@Override
	public boolean isInfoEnabled() {
		return false;
	}

	@Override
	public boolean isWarnEnabled() {
		return false;
	}

	@Override
	public boolean isErrorEnabled() {
		return false;
	}

	@Override
	public int getLogLevel() {
		// Reports Level.OFF's value, Integer.MAX_VALUE, which no message level reaches.
		return Logger.LOG_NONE_LEVEL;
	}

	@Override
	public void setLogLevel(int newLevel) {}

	@Override
	public void i(String msg, Object... parameters) {
		// No enabled check happens before the hook; filtering is left to the overriding log
		// method.
		this.log(Logger.LOG_INFO_LEVEL, null, msg, parameters);
		
	}

	@Override
	public void i(Throwable t, String msg, Object... parameters) {
		this.log(Logger.LOG_INFO_LEVEL, t, msg, parameters);
	}

	@Override
	public void w(String msg, Object... parameters) {
		this.log(Logger.LOG_WARN_LEVEL, null, msg, parameters);
	}

	@Override
	public void w(Throwable t, String msg, Object... parameters) {
		this.log(Logger.LOG_WARN_LEVEL, t, msg, parameters);
	}

	@Override
	public void e(String msg, Object... parameters) {
		this.log(Logger.LOG_ERROR_LEVEL, null, msg, parameters);
	}

	@Override
	public void e(Throwable t, String msg, Object... parameters) {
		this.log(Logger.LOG_ERROR_LEVEL, t, msg, parameters);
	}

	@Override
	public void d(String msg, Object... parameters) {
		this.log(Logger.LOG_DEBUG_LEVEL, null, msg, parameters);
	}

	@Override
	public void d(Throwable t, String msg, Object... parameters) {
		this.log(Logger.LOG_DEBUG_LEVEL, t, msg, parameters);
	}

	@Override
	public void t(String msg, Object... parameters) {
		this.log(Logger.LOG_TRACE_LEVEL, null, msg, parameters);
	}

	@Override
	public void t(Throwable t, String msg, Object... parameters) {
		this.log(Logger.LOG_TRACE_LEVEL, t, msg, parameters);
	}

	@Override
	public void info(String msg, Object... parameters) {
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

	/**
	 * Single sink for all ten emit methods; the level comes first in the arguments, unlike
	 * AbstractLogger.log.
	 */
	protected void log(int level, Throwable t, String msg, Object... parameters) {}

}
