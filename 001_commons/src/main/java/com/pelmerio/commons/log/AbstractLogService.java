package com.pelmerio.commons.log;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractLogService extends LogServiceImpl {
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The single "S"
	 * prints milliseconds unpadded: 5 ms gives ".5" and 50 ms gives ".50".
	 */
	public static ThreadLocal<SimpleDateFormat> LOG_DATE = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		}
	};

	private Map<String, Logger> _logs;

	public AbstractLogService() {
		_logs = new HashMap<String, Logger>();
	}

	@Override
	public synchronized Logger getLogMgr(String loggerName) {
		final Logger cached = _logs.get(loggerName);
		if (cached == null) {
			synchronized (this) {
				// The method holds the lock, so reads and the creation never overlap and one
				// logger is created per name; this second lookup finds nothing the first missed.
				Logger logger = _logs.get(loggerName);
				if (logger == null) {
					logger = this.createLogMgr(loggerName);
					_logs.put(loggerName, logger);
				}
				return logger;
			}
		}
		return cached;
	}

	/**
	 * Create a new log manager for a given name.
	 * 
	 * <p>This method is called while the service is synchronized.
	 * 
	 * @param loggerName the name of the logger
	 * @return the created logger
	 */
	protected abstract Logger createLogMgr(String loggerName);

	@Override
	public Object getLogSynchronizer() {
		return this;
	}

}
