/*
 * Hands out task executors that all share one thread pool passed in by the caller. Asynchronous
 * executors submit work to that pool, synchronous ones run on the calling thread, and shutdown
 * stops the pool.
 */
package com.pelmerio.commons.tasks.impl;

import com.pelmerio.commons.tasks.TaskExecutor;
import com.pelmerio.commons.tasks.TaskExecutorService;

import java.util.concurrent.ExecutorService;

/**
 * Custom {@link TaskExecutorService} with a provided {@link ExecutorService}.
 */
public class CustomTaskExecutorService extends TaskExecutorService {

	private ExecutorService executorThreads;
	
	public CustomTaskExecutorService(ExecutorService executorThreads) {
		this.executorThreads = executorThreads;
	}
	
	@Override
    public void shutdown() {
    	executorThreads.shutdown();
    	executorThreads = null;
	}

	@Override
	public <T> TaskExecutor<T> createExecutor(boolean async) {
		if( async ) {
			// Each async executor keeps a reference to the same pool, so shutting it down affects
			// all of them.
			return new AsyncThreadTaskExecutor<>(executorThreads);
		}
		return new SynchronousTaskExecutor<>();
	}
}
