/*
 * Console fallback log service that keeps one DefLogMgr per name and filters by a per-logger
 * threshold that starts at error. Loggers print through Platform.log, while the service's own log
 * and err methods write to the platform output and error streams while holding the service's
 * monitor.
 */
package com.pelmerio.commons.log;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The console log service implementation is provided in case no log implementation
 * has been bound. It will print the messages to the standard output.
 * 
 * <p>Log level is initialized to ERROR.
 * 
 */

public class ConsoleLogServiceImpl extends LogServiceImpl {

	/**
	 * Overrides the level checks and the log hook of EmptyLogger, whose i/w/e/d/t methods call log
	 * without checking, so filtering happens only here.
	 */
	protected static class DefLogMgr extends EmptyLogger {

		private String loggerName;
		private int level;

		protected DefLogMgr(String loggerName) {
			this.loggerName = loggerName;
			this.level = Logger.LOG_ERROR_LEVEL;
		}

		@Override
		public String getName() {
			return loggerName;
		}
		
		@Override
		public int getLogLevel() {
			return level;
		}

		/**
		 * Sets the new log level.
		 * 
		 * @param newLevel the new log level
		 */
		@Override
		public void setLogLevel(int newLevel) {
			level = newLevel;
		}

		@Override
		public boolean isDebugEnabled() {
			// Java logging levels grow with severity (FINEST 300, INFO 800, SEVERE 1000), so a
			// threshold of INFO (800) turns debug off here but leaves info, warn and error on.
			return level <= Logger.LOG_DEBUG_LEVEL;
		}

		@Override
		public boolean isInfoEnabled() {
			return level <= Logger.LOG_INFO_LEVEL;
		}

		@Override
		public boolean isWarnEnabled() {
			return level <= Logger.LOG_WARN_LEVEL;
		}

		@Override
		public boolean isErrorEnabled() {
			return level <= Logger.LOG_ERROR_LEVEL;
		}

		@Override
		protected void log(int level, Throwable t, String msg, Object... parameters) {
			// The parameter level shadows the field, which is read only through the isXEnabled
			// calls. Trace calls print nothing, since there is no trace branch and isTraceEnabled
			// stays false from EmptyLogger.
			if (level == Logger.LOG_INFO_LEVEL && isInfoEnabled()) {
				Platform.log(t, "[INFO] " + msg, parameters);
			}
			else if (level == Logger.LOG_WARN_LEVEL && isWarnEnabled()) {
				Platform.log(t, "[WARN] " + msg, parameters);
			}
			else if (level == Logger.LOG_ERROR_LEVEL && isErrorEnabled()) {
				Platform.log(t, "[ERROR] " + msg, parameters);
			}
			else if (level == Logger.LOG_DEBUG_LEVEL && isDebugEnabled()) {
				Platform.log(t, "[DEBUG] " + msg, parameters);
			}

		}
	}

	private Map<String, DefLogMgr> logMgr;

	public ConsoleLogServiceImpl() {
		logMgr = new HashMap<String, DefLogMgr>();
	}

	@Override
	public synchronized DefLogMgr getLogMgr(String loggerName) {
		DefLogMgr logger = logMgr.get(loggerName);
		if (logger == null) {
			synchronized(this) {
				// The method holds the lock, so no other thread creates a logger meanwhile; this
				// second check finds nothing the first missed.
				if (!logMgr.containsKey(loggerName)) {
					logMgr.put(loggerName,this.createLogMgr(loggerName));
				}				
			}
			logger = logMgr.get(loggerName);
		}
		return logger;
	}

	/**
	 * Overridable factory, which getLogMgr calls once per name while holding the service monitor.
	 */
	protected DefLogMgr createLogMgr(String loggerName) {
		return new DefLogMgr(loggerName);
	}

	@Override
	public void log(String message) {
		if (StringUtil.isNotEmpty(message)) {
			synchronized (this.getLogSynchronizer()) {
				this.getOutputStream().println(message);
			}
		}
	}

	@Override
	public void err(String message, Throwable t) {
		// Messages that StringUtil.isNotEmpty rejects are skipped, but a throwable on its own
		// still has its stack trace printed.
		if (StringUtil.isNotEmpty(message)) {
			synchronized (this.getLogSynchronizer()) {
				this.getErrorStream().println(message);
				if (t != null) {
					t.printStackTrace(this.getErrorStream());
				}
			}
		} else if (t != null) {
			synchronized (this.getLogSynchronizer()) {
				t.printStackTrace(this.getErrorStream());
			}
		}
	}

	protected PrintStream getOutputStream() {
		return Platform.getOutputStream();
	}

	protected PrintStream getErrorStream() {
		return Platform.getErrorStream();
	}

	@Override
	public Object getLogSynchronizer() {
		// This is the same monitor as the synchronized getLogMgr, so creating loggers and writing
		// lines exclude each other.
		return this;
	}

}
