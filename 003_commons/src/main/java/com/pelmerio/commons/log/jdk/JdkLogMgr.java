/*
 * Adapts the AbstractLogger API to the java.util.logging Logger of the same name. Each message
 * goes through log, which may first copy it into the current LogContext, then formats it and hands
 * a LogRecord to the JDK logger. Levels are converted both ways: toJavaLevel maps to JDK levels
 * for writing and setting, and getLogLevel maps the effective JDK level back after searching
 * parent loggers.
 */
package com.pelmerio.commons.log.jdk;

import com.pelmerio.commons.log.AbstractLogger;
import com.pelmerio.commons.log.LogContext;
import com.pelmerio.commons.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Implementation of the log service using the JDK Util logging
 */
public class JdkLogMgr extends AbstractLogger {
	private Logger _logger;
	private JdkLogService _service;
	/**
	 * When true, and the service asks to collect all logs, messages are also recorded in the
	 * LogContext returned by LogContext.getContext().
	 */
	private boolean _premortemLogger;
	
	protected JdkLogMgr(JdkLogService service, String loggerName, boolean premortemLogger) {
		super(service);
		this._service = service;
		_logger = Logger.getLogger(loggerName, null);
		_premortemLogger = premortemLogger;
	}

	
	public Logger getLogger() {
		return _logger;
	}
	
	public String getName() {
		return getLogger().getName();
	}

	protected void log(Throwable t, int level, String msg, Object[] params) {
		// The copy keeps the raw message and parameters, with only the throwable's localized
		// message appended; nothing is copied when no context exists.
		if(_premortemLogger && _service.shouldCollectAllLogs()) {
			LogContext ctx = LogContext.getContext();
			if(ctx!=null) {
				String s = msg;
				if(t!=null) {
					s += "\nException: "+t.getLocalizedMessage();
				}
				ctx.log(level,s,params);
			}
		}
		
		// Parameters are formatted here, so the JDK logger receives a finished string; with null
		// params msg passes unchanged.
		LogRecord lr = createLogRecord( toJavaLevel(level,false), (params!=null)?StringUtil.format(msg,params):msg );
		if(t!=null) {
			lr.setThrown(t);
		}
		lr.setSourceClassName("");
		lr.setSourceMethodName("");
		_logger.log(lr);
	}

	//
	// This won't be a straight one to one mapping
	//
	private static Level toJavaLevel(int level, boolean roundUp) {
		// Rounding up is used when setting a threshold; with the constants ascending as these
		// checks assume, a value between LOG_WARN_LEVEL and LOG_ERROR_LEVEL becomes SEVERE here
		// but WARNING below, and anything above LOG_ERROR_LEVEL becomes OFF.
		if(roundUp) {
			if(level<=LOG_DEBUG_LEVEL)	return Level.FINEST;
			if(level<=LOG_TRACE_LEVEL)	return Level.FINE;
			if(level<=LOG_INFO_LEVEL)	return Level.INFO;
			if(level<=LOG_WARN_LEVEL)	return Level.WARNING;
			if(level<=LOG_ERROR_LEVEL)	return Level.SEVERE;
			return Level.OFF;
		}

		if(level>=LOG_ERROR_LEVEL)	return Level.SEVERE;
		if(level>=LOG_WARN_LEVEL)	return Level.WARNING;
		if(level>=LOG_INFO_LEVEL)	return Level.INFO;
		if(level>=LOG_TRACE_LEVEL)	return Level.FINE;
		return Level.FINEST;
	}

	protected LogRecord createLogRecord(Level level, String msg) {
		LogRecord lr = new LogRecord(level, msg);		
		lr.setLoggerName(getName());
		lr.setSourceClassName("");
		lr.setSourceMethodName("");		
		return lr;
	}
	
	
	public boolean isDebugEnabled() {
		return getLogger().isLoggable(Level.FINEST);
	}
	
	public boolean isTraceEnabled() {
		return getLogger().isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return getLogger().isLoggable(Level.INFO);
	}

	public boolean isWarnEnabled() {
		return getLogger().isLoggable(Level.WARNING);
	}

	public boolean isErrorEnabled() {
		return getLogger().isLoggable(Level.SEVERE);
	}

	//
	// Must search up the tree if a loglevel has not yet been found
	//
	public int getLogLevel() {
		Logger logger = getLogger();
		if(logger!=null) {
			Level level = logger.getLevel();
			while (level == null) {
				logger = logger.getParent();
				if (logger != null) {
					level = logger.getLevel();
				} else {
					break;
				}
			}
			if (level != null) {
				int l = level.intValue();
				// A value above LOG_ERROR_LEVEL, or a logger tree with no level set anywhere, ends
				// at LOG_NONE_LEVEL.
				if(l<=LOG_DEBUG_LEVEL)	return LOG_DEBUG_LEVEL;
				if(l<=LOG_TRACE_LEVEL)	return LOG_TRACE_LEVEL;
				if(l<=LOG_INFO_LEVEL)	return LOG_INFO_LEVEL;
				if(l<=LOG_WARN_LEVEL)	return LOG_WARN_LEVEL;
				if(l<=LOG_ERROR_LEVEL)	return LOG_ERROR_LEVEL;
			}
		}
		return LOG_NONE_LEVEL; // OFF
	}

	public void setLogLevel(int newLevel) {
		int currentLevel = getLogLevel();
		if(currentLevel==newLevel)	return;

		Level lLevel = toJavaLevel(newLevel,true);

		// Only this logger's own level is set; child loggers that have their own level keep it.
		if(lLevel.intValue()!=currentLevel) {
			resetLevels(getLogger(),lLevel);
		}
	}

 	private void resetLevels(Logger logger, Level newLevel) {
		  // set the main logger 
		  logger.setLevel(newLevel);
	}
}
