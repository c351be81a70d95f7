/*
 * Runs each task on the calling thread; exec returns only after the task, callback and cleanup
 * have finished.
 */
package com.pelmerio.commons.tasks.impl;

import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.util.Callback;

import java.util.Map;

/**
 * Synchronous task executor.
 */
public class SynchronousTaskExecutor<T> extends TaskExecutorImpl<T> {
	
	@Override
	public void exec( Task<T> task, Map<String,Object> parameters, Callback<T> cb) {
		execTaskSync( task, cb, parameters );
	}

}
