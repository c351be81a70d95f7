/*
 * Creates synchronous and asynchronous task executors and links each one back to this service.
 * Asynchronous executors use either the pool passed to the constructor or a lazily built default
 * pool shared by all instances. shutdown stops only a passed pool and dispose stops only the
 * shared default pool, so each kind is released by a different call.
 */
package com.pelmerio.commons.tasks.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.DisposableExtension;
import com.pelmerio.commons.platform.PropertyService;
import com.pelmerio.commons.tasks.TaskExecutor;
import com.pelmerio.commons.tasks.TaskExecutorService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Default {@link TaskExecutorService} implementation.
 * <p>
 * This implementation can create two different kinds of task executors:
 * <ul>
 * <li>Synchronous executors</li>
 * <li>Asynchronous executors</li>
 * </ul></p>
 */
public class DefaultTaskExecutorService extends TaskExecutorService implements DisposableExtension {
	
	private ExecutorService svc;
	
	/**
	 * Shared default pool, built on first request by getDefaultExecutorService and cleared by
	 * dispose, so a later request builds a fresh one.
	 */
	private static ExecutorService executorService = null;
	
	public synchronized static ExecutorService getDefaultExecutorService() {
		if( executorService != null ) {
			return executorService;
		}
		executorService = createDefaultExecutorService();
		return executorService;
	}
	
	public static ExecutorService createDefaultExecutorService() {
		// Pool sizes come from properties, defaulting to 8 core and 24 maximum threads.
		int corePoolSize = Platform.getService(PropertyService.class).getPropertyInt("dwo.executor.corePoolSize", 8);
		int maxThreads = Platform.getService(PropertyService.class).getPropertyInt("dwo.executor.maxThreads", 24);
		return createDefaultExecutorService(corePoolSize, maxThreads);
	}
	
	public static ExecutorService createDefaultExecutorService(int corePoolSize,int maxThreads) {
		// The SynchronousQueue holds no waiting tasks, so once all maxThreads threads are busy a
		// new task is rejected. Threads above the core count stop after 60 idle seconds. The new
		// pool also replaces the shared field.
		executorService = new ThreadPoolExecutor( corePoolSize, maxThreads, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		return executorService;
	}
	
	public DefaultTaskExecutorService() {
	}
	
	public DefaultTaskExecutorService(ExecutorService svc) {
		this.custom = true;
		this.svc = svc;
	}
	
    @Override
    public void shutdown() {
    	if( custom ) {
    		svc.shutdown();
    		svc = null;
    	}
    }
    
	@Override
    public void dispose() {
    	if( !custom ) {
    		if( executorService!=null ) {
    			executorService.shutdownNow();
    			executorService = null;
    		}
    	}
	}
	
    /**
     * True only for a passed pool; it picks the pool getExecutorService returns and decides
     * whether shutdown or dispose acts.
     */
    private boolean custom;
    
    public ExecutorService getExecutorService() {
    	if( custom ) {
    		return svc;
    	}
    	return getDefaultExecutorService();
    }

    @SuppressWarnings("unchecked")
    @Override
	public <T> TaskExecutor<T> createExecutor(boolean async) {
    	TaskExecutorImpl<T> exec;
		if( async ) {
			exec = (TaskExecutorImpl<T>)createAsyncTaskExecutor();
		} else {
			exec = (TaskExecutorImpl<T>)createSyncTaskExecutor();
		}
		exec.setExecutorService(this);
		return exec;
    }
    
	protected <T> TaskExecutor<T> createSyncTaskExecutor() {
		return new SynchronousTaskExecutor<>();
	}
    
	protected <T> TaskExecutor<T> createAsyncTaskExecutor() {
		return new AsyncThreadTaskExecutor<T>(getExecutorService());
	}
}
