package com.pelmerio.commons.tasks.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutor;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.Callback;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract implementation for Task executors.
 * <p>
 * This abstract class is used to create concrete implementation of 
 * the {@link TaskExecutor} interface.
 * Subclasses only need to implement the {@link #exec(Task, Map, Callback)} method,
 * as it represents the core function of a task executor. It decides
 * whether the tasks are executed in a synchronous or asynchronous context.
 * </p>
 * <p>
 * Subclasses should also override the {@link #preExecTaskSync(TaskExecutorContext)}
 * and {@link #postExecTaskSync(TaskExecutorContext, Object)} methods to execute respectively
 * code before and after the main task execution. The default implementations provided 
 * in this class don't do anything.
 * </p>
 * <p>
 * Note that this class also includes the {@link TaskExecutorContext} static and thread local methods.
 * Those are implemented here so that task executors can be nested.
 * </p>
 */
public abstract class TaskExecutorImpl<T> implements TaskExecutor<T>, TaskExecutorContext  {
	
	// Execution context
	private static ThreadLocal<TaskExecutorContext> contexts = new ThreadLocal<TaskExecutorContext>();
	
	/**
	 * Get the current thread local execution context.
	 * <p>
	 * This method returns the current thread local execution context, or fail if none is defined.
	 * </p>
	 * @return an instance of {@link TaskExecutorContext}
	 */
    public static TaskExecutorContext getExecutorContext() {
    	TaskExecutorContext ctx = contexts.get();
    	if( ctx==null ) {
    		throw new IllegalStateException("No event context is available");
    	}
    	return ctx;
    }
    
	/**
	 * Get the current thread local execution context.
	 * <p>
	 * This method returns the current thread local execution context, or null if none is defined.
	 * </p>
	 * @return an instance of {@link TaskExecutorContext}
	 */
    public static TaskExecutorContext getExecutorContextUnchecked() {
    	return contexts.get();
    }
    
	/**
	 * Set the current thread local execution context.
	 * <p>
	 * This method sets the current thread local execution context, or clears it if null.
	 * </p>
     * @param ctx the event context to set, or <code>null</code> to clear it
     * @see #getExecutorContext()
     * @see #getExecutorContextUnchecked()
     */
    public static void setExecutorContext(TaskExecutorContext ctx) {
    	if( ctx!=null ) {
    		contexts.set(ctx);
    	} else {
    		// remove rather than set(null), so no entry lingers on pooled threads.
    		contexts.remove();
    	}
    }
	
	public static final String profilerTaskExecutor = "TaskExecutor.ExecTask";
	
	//
	// Task Executor
	
	private TaskExecutorService executorService;
	
	/**
	 * These fields hold the state of the single run in progress. execTaskSync sets them and clears
	 * them in its finally block, so one instance runs one task at a time.
	 */
	private TaskProgress taskProgress;
	
	private Task<T> currentTask;
	private Map<String,Object> parameters;
	private Map<String,Object> attributes;
	private int status;
	
	@Override
	public TaskExecutorService getExecutorService() {
		return executorService;
	}
	public void setExecutorService(TaskExecutorService executorService) {
		this.executorService = executorService;
	}

	@Override
	public final void exec( Task<T> task) {
		exec(task,null,null);
	}
	
	@Override
	public final void exec( Task<T> task, Callback<T> cb) {
		exec(task,null,cb);
	}
	
	@Override
	public final void exec( Task<T> task, Map<String,Object> parameters) {
		exec(task,parameters,null);
	}
	
	@Override
	public void exec( final Runnable r) {
		// A null runnable is silently ignored.
		if( r!=null ) {
			Task<T> task = new Task<T>() {
				@Override
				public T execute(TaskExecutorContext context) throws TaskException {
					r.run();
					return null;
				}
			};
			exec(task);
		}
	}
	
	@Override
	public abstract void exec( Task<T> task, Map<String,Object> parameters, Callback<T> cb);

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public Task<?> getTask() {
		return currentTask;
	}
	
	@Override
	public TaskProgress getTaskProgress() {
		if( parameters!=null ) {
			// A progress object passed under this key takes precedence over the one set with
			// setTaskProgress. The key is only visible while a task runs, because parameters are
			// nulled afterwards.
			TaskProgress p = (TaskProgress)parameters.get(PARAM_TASKPROGRESS);
			if( p!=null ) {
				return p;
			}
		}
		return taskProgress;
	}
	@Override
	public void setTaskProgress( TaskProgress taskProgress ) {
		this.taskProgress = taskProgress;
	}
	
	@Override
	public Map<String,Object> getParameters() {
		return parameters;
	}

	@Override
	public Map<String,Object> getAttributes() {
		// Created on first request and closed and dropped at the end of each run, so attributes
		// never carry over between tasks.
		if( attributes==null ) {
			attributes = new HashMap<>();
		}
		return attributes;
	}

	/**
	 * Executes a {@link Task} synchronously.
	 * <p>
	 * This method is called by the final implementation classes that typically extends this class.
	 * </p>
	 * @param task the task to execute
	 * @param cb the callback to notify for execution status 
	 * @param parameters task input parameters
	 * @return <code>true</code> if task execution succeeds, <code>false</code> if an error occurred.
	 */
	protected boolean execTaskSync( Task<T> task, Callback<T> cb, Map<String,Object> parameters ) {
		// A nested or overlapping exec on the same instance, including two async runs sharing it,
		// fails here.
		if( currentTask!=null ) {
			throw new IllegalStateException("A task is already being executed by this executor");
		}
		
		// A disabled task returns false without invoking the callback or changing status.
		if( !task.isEnabled() ) {
			return false;
		}
		
		this.currentTask = task;
		// A missing parameter map becomes an immutable empty map, so tasks never see null
		// parameters.
		this.parameters = parameters!=null ? parameters : Collections.<String,Object>emptyMap();
		// 1: running, 2: success, 3: failure
		this.status = STATUS_RUNNING;

		// The previous context is saved and restored in the finally block, so nested executors
		// give the outer task its context back. A null previous value clears the thread local.
		TaskExecutorContext oldCtx = TaskExecutorImpl.getExecutorContextUnchecked();
		setExecutorContext(this);
		try {
			TaskProgress taskProgress = getTaskProgress();
			if( taskProgress!=null ) {
				taskProgress.beginExecute(this);
			}
			try {
				T result = null;
				try {
					preExecTaskSync(this);
					
					if( Profiler.isEnabled() ) {
						// Profile blocks are keyed by the task's toString.
						ProfilerAggregator agg = Profiler.startProfileBlock(TaskExecutorImpl.profilerTaskExecutor, task.toString());
						long ts = Profiler.getCurrentTime();
						try {
							result = task.execute(this);
						} finally {
							Profiler.endProfileBlock(agg, ts);
						}
					} else {
						result = task.execute(this);
					}
					if( cb!=null ) {
						cb.success(result);
					}
					status = STATUS_SUCCESS;
					return true;
				} finally {
					// If this throws a TaskException after a successful run, the catch below still
					// runs, so the callback can get both success and failure and status ends at 3.
					postExecTaskSync( this, result );
				}
			} catch( TaskException e ) {
				if( cb!=null ) {
					cb.failure(e);
				} else {
					// If we don't have a callback, then log the exception
					Platform.log(e);
				}
				status = STATUS_FAILURE;
				return false;
			} finally {
				// Paired with beginExecute only when a progress object was found before the run.
				if( taskProgress!=null ) {
					taskProgress.endExecute(this);
				}
			}
		} finally {
			setExecutorContext(oldCtx);
			StreamUtil.close(attributes);
			this.currentTask = null;
			this.parameters = null;
			this.attributes = null;
		}
	}
	
	/**
	 * Pre execution method.
	 * <p>
	 * This is called just before the task is executed.
	 * </p>
	 * @param context the context in which the task is executed.
	 * @throws TaskException if an error occurs during the pre execution
	 */
	protected void preExecTaskSync( TaskExecutorContext context ) throws TaskException {
	}
	
	/**
	 * Post execution method.
	 * <p>
	 * This is called just after the task is executed (successfully or not).
	 * </p>
	 * @param context the context in which the task is executed.
	 * @throws TaskException if an error occurs during the post execution
	 */
	protected void postExecTaskSync( TaskExecutorContext context, T value ) throws TaskException {
	}
}
