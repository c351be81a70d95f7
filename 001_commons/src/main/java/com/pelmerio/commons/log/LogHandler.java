package com.pelmerio.commons.log;

/**
 * Handler for logs.
 * 
 * <p>
 * This may be used to customize the handling of the logs, such as processing
 * them on demand for logs which are directly in Error, or simply aggregating
 * them for later forwarding to a reporting server.
 * </p>
 * 
 * <p>Instances should be managed by a bean resolver using
 * the {@link #BEAN_TYPE} type.
 * </p>
 * 
 */

public interface LogHandler {
	/**
	 * When emitLogs returns true, LogContext still writes its default premortem dump; returning
	 * false suppresses it. emitLogs runs outside the service synchronizer. isCollectAllLogs is
	 * consulted by LogServiceImpl.shouldCollectAllLogs.
	 */
	public static final String BEAN_TYPE = "pelmerio/loghandler";

	/**
	 * Returns whether this log handler needs all the logs, including the lower level ones, even
	 * if they do not have an Error level. 
	 * 
	 * @return {@code true} if all logs level must be collected
	 */
	public boolean isCollectAllLogs();
	
	/**
	 * Emit all the logs of a log context.
	 * 
	 * <p>During this method, it is possible to iterate on the records using the context
	 * object.
	 * </p>
	 * 
	 * @param c the pending log context
	 * @param t an optional throwable related to the logs, or {@code null}, in 
	 *        which case the first log record should be the message as to why the
	 *        context is logged. This log record can then be used as a meaningful 
	 *        description for the log itself.
	 * @param error whether the context is logged because of an error
	 * @return {@code true} to go on processing the log, or false if the emit routine processes all the logs correctly.
	 */
	public boolean emitLogs(LogContext c, Throwable t, boolean error);
}
