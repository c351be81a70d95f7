package com.pelmerio.commons.log;

/**
 * The log services bridge the different loggers with the application logging. 
 * 
 */
public interface LogService {
	/**
	 * AbstractLogService and ConsoleLogServiceImpl create one logger per name on first request and
	 * return that same logger afterwards.
	 */
	Logger getLogMgr(String loggerName);
	void log(String message);
	void err(String message, Throwable t);
	/**
	 * This is the object output code locks on to keep multi-line output together. Both
	 * implementations return the service itself, the same monitor held while creating loggers.
	 */
	Object getLogSynchronizer();

	/**
	 * Returns whether the premortem logging is enabled.
	 * 
	 * @return whether premortem logging is enable
	 */
	boolean isPremortemEnabled();
	
	/**
	 * LogContext reads this at each push and pop. While it is false, no contexts are created and
	 * premortem records are dropped.
	 */
	void setPremortemEnabled(boolean enabled);
	
	/**
	 * Returns whether the logs must be discarded except if an Exception was logged, which in turns triggers a flush of all the logs.
	 * 
	 * <p>If this method returns {@code true}, then all the logs will be collected while the collection is on.
	 * An Exception can then occur and lead to the flush of the whole logs in the pre mortem appender.
	 * This allows to keep the disk clear when performance is the main driver and lots of logs are printed out, with fine level granularity.</p>
	 * 
	 * @return  whether to collect all the records
	 */
	boolean isCollectAllLogs();

	/**
	 * Sets whether the logs must be discarded except if an Exception was logged, which in turns triggers a flush of all the logs.
	 * 
	 * <p>If this method returns {@code true}, then all the logs will be collected while the collection is on.
	 * An Exception can then occur and lead to the flush of the whole logs in the pre mortem appender.
	 * This allows to keep the disk clear when performance is the main driver and lots of logs are printed out, with fine level granularity.</p>
	 * 
	 * @param collectAllLogs collect all the records or not
	 */
	void setCollectAllLogs(boolean collectAllLogs);
	
	/**
	 * Returns whether file loggers must be synchronized before writing to the file.
	 * 
	 * <p>This slows down the logging speed, but helps slow connection not to dead lock.</p>
	 * 
	 * @return {@code true} if all log messages must be forced under a synchronized() statement.
	 */
	boolean isForceLog();
	
	void setForceLog(boolean forceLog);

	/**
	 * Get the log handler to handle the extra log output modes.
	 * 
	 * @return the log handler or {@code null}
	 */
	LogHandler getLogHandler();

	/**
	 * Sets the log handler to handle the various output modes.
	 * 
	 * @param handler the log handler, or {@code null}
	 */
	void setLogHandler(LogHandler handler);
}
