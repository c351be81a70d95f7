/*
 * Shared state for log services: flag accessors, plus a log handler that is looked up from the
 * platform on first request.
 */
package com.pelmerio.commons.log;

import com.pelmerio.commons.Platform;

/**
 * Various helpers to be used by the log service implementation classes
 */
public abstract class LogServiceImpl implements LogService {
	private  boolean forceLog;
	private  boolean collectAllLogs;
	private  boolean preMortemEnabled;
	private  boolean logHandlerChecked;
	private  LogHandler logHandler;
	
	public LogServiceImpl() {
	}
	
	@Override
	public boolean isPremortemEnabled() {
		return this.preMortemEnabled;
	}
	
	@Override
	public void setPremortemEnabled(boolean enabled) {
		this.preMortemEnabled=enabled;
	}
	
	@Override
	public boolean isForceLog() {
		return this.forceLog;
	}
	
	@Override
	public void setForceLog(boolean forceLog) {
		this.forceLog = forceLog;
	}
	
	@Override
	public boolean isCollectAllLogs() {
		return this.collectAllLogs;
	}

	@Override
	public void setCollectAllLogs(boolean collectAllLogs) {
		this.collectAllLogs = collectAllLogs;
	}
	
	/**
	 * Reads the field rather than calling getLogHandler, so a handler that has not yet been looked
	 * up or set is not consulted.
	 */
	public boolean shouldCollectAllLogs() {
		return this.collectAllLogs || (this.logHandler!=null && this.logHandler.isCollectAllLogs());
	}
	
	@Override
	public LogHandler getLogHandler() {
		// The flag caches the lookup even when it returns null, so the platform is asked only
		// once.
		if (!this.logHandlerChecked) {
			this.logHandler = Platform.getServiceUnchecked(LogHandler.class);
			this.logHandlerChecked = true;
		}
		return this.logHandler;
	}

	@Override
	public void setLogHandler(LogHandler logHandler) {
		this.logHandler = logHandler;
		// Setting the flag makes an explicit handler, null included, take precedence over any
		// later lookup.
		this.logHandlerChecked = true;
	}

}
