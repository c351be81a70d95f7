package com.pelmerio.commons.tasks.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.LogContext;
import com.pelmerio.commons.log.LogService;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.util.Callback;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Task executor using a thread pool.
 * <p>
 * This class uses an {@link ExecutorService} instance to schedule the tasks.
 * </p>
 */
public class AsyncThreadTaskExecutor<T> extends TaskExecutorImpl<T> {

	private ExecutorService executor;
	
	public AsyncThreadTaskExecutor(ExecutorService executor) {
		this.executor = executor;
	}
	
	@Override
	public void exec( final Task<T> task, final Map<String,Object> parameters, final Callback<T> cb) {
		try {
			executor.execute( new Runnable() {
				@Override
				public void run() {
					LogService svc = Platform.getService(LogService.class);
					if( svc.isPremortemEnabled() ) {
						// Each run gets its own log context, popped in the finally block so a
						// pooled thread does not carry it into the next task.
						LogContext.pushContext();
						try {
							execTaskSync( task, cb, parameters );
						} catch( Throwable t ) {
							LogContext logCtx = LogContext.getContext();
							if( logCtx != null ) {
								logCtx.logRecords( t, true );
							}
						} finally {
							if( svc.isForceLog() ) {
								LogContext logCtx = LogContext.getContext();
								if( logCtx != null ) {
									logCtx.logRecords( null, false );
								}
							}
							LogContext.popContext();
						}
					} else {
						// Without premortem logging, a throwable from the task propagates to the
						// pool thread.
						execTaskSync( task, cb, parameters );
					}
				}
			});
		} catch( RejectedExecutionException ex ) {
			// A pool that is shut down or has no free thread rejects the task; the task never runs,
			// and the callback gets the failure, or it is logged when there is no callback.
			if( cb!=null ) {
				cb.failure(ex);
			} else {
				Platform.log(ex);
			}
		}
	}

}
