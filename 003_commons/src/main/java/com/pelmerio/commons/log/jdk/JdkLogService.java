/*
 * Supplies JdkLogMgr loggers and writes raw messages to the platform output and error streams,
 * holding the shared log synchronizer so concurrent lines and stack traces do not interleave.
 */
package com.pelmerio.commons.log.jdk;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.AbstractLogService;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;

public class JdkLogService extends AbstractLogService {

	@Override
	protected Logger createLogMgr(String loggerName) {
		// Loggers named "dwo.log" and "dwo.premortem" never copy their messages into the
		// LogContext.
		boolean premortemLogger = !loggerName.equals("dwo.log") && !loggerName.equals("dwo.premortem");
		return new JdkLogMgr(this,loggerName,premortemLogger);
	}
	
	@Override
	public void log(String message) {
		if(StringUtil.isNotEmpty(message)) {
			synchronized(getLogSynchronizer()) {
				Platform.getOutputStream().println(message);
			}
		}
	}

	@Override
	public void err(String message, Throwable t) {
		if(StringUtil.isNotEmpty(message)) {
			synchronized(getLogSynchronizer()) {
				Platform.getErrorStream().println(message);
				if(t!=null) {
					t.printStackTrace(Platform.getErrorStream());
				}
			}
		} else {
			// With an empty message only the stack trace is printed; with neither, nothing is
			// written.
			if(t!=null) {
				synchronized(getLogSynchronizer()) {
					t.printStackTrace(Platform.getErrorStream());
				}
			} 
		}
	}

}
