package com.pelmerio.commons.tasks;

import com.pelmerio.commons.util.Callback;

import java.util.Map;

/**
 * Tasks executor.
 * <p>
 * This class is used to execute tasks defined as {@link Task} classes. Those tasks 
 * are the smallest units of work.
 * </p><p>
 * The {@link #exec} methods can be used to execute tasks, or to schedule their execution
 * at a later time.
 * <br/>The can also be used for executing plain runnable.
 * </p><p>
 * The execution of a task can eventually be associated with a parameter map and a callback.
 * </p>
 * <p>
 * A task can be in the following states:
 * <li>{@code STATUS_NOTSTARTED}</li> 
 * <li>{@code STATUS_RUNNING}</li> 
 * <li>{@code STATUS_SUCCESS}</li> 
 * <li>{@code STATUS_FAILURE}</li> 
 * </p>
 * <p>
 * Optionally, an execution can be associated with a {@code TaskProgress} object
 * that tracks the execution of the task.
 * </p><p>
 * The executor executes the tasks running the callbacks and tracking/updating the progress
 * dialog.
 * <br/>The executor is provided by a {@link TaskExecutorService}.
 * </p>
 * 
 *
 * @param <T> The result type of the executed tasks
 */
public interface TaskExecutor<T> extends TaskExecutorContext {
	/**
	 * Values returned by getStatus, in lifecycle order. A task starts at NOTSTARTED and ends at
	 * SUCCESS or FAILURE.
	 */
	public static final int STATUS_NOTSTARTED = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_FAILURE = 3;
	
	/**
	 * Attributes for the dialog.
	 */
	public static final int DIALOG_NONE			=	0x00;
	/**
	 * Dialog attributes are single bits meant to be combined with OR. For example,
	 * DIALOG_PERCENT|DIALOG_CANCELLABLE is 0x06. DIALOG_NONE (0) sets no bit, and a test such as
	 * (flags & DIALOG_CANCELBUTTON)!=0 checks one attribute.
	 */
	public static final int DIALOG_INDETERMINATE=	0x01;
	public static final int DIALOG_PERCENT		=	0x02;
	public static final int DIALOG_CANCELLABLE	=	0x04;
	public static final int DIALOG_CANCELBUTTON	=	0x08;
	
	/**
	 * The parameter name for the progress.
	 */
	public static final String PARAM_TASKPROGRESS = "__task_progress"; //$NON-NLS-1$
	
	
	/**
	 * Executes a task.
	 * 
	 * @param task The task to execute
	 */
	public void exec(Task<T> task);
	
	/**
	 * Executes a task with specific parameters.
	 * 
	 * @param task The task to execute
	 * @param parameters The task parameters
	 */
	public void exec(Task<T> task, Map<String, Object> parameters);
	
	/**
	 * Executes a task and execute a callback on completion.
	 * 
	 * @param task The task to execute
	 * @param callback is the callback to execute on completion
	 */
	public void exec(Task<T> task, Callback<T>callback);
	
	/**
	 * Executes a task and execute a callback on completion, with specific parameters.
	 * 
	 * @param task The task to execute
	 * @param parameters The task parameters
	 * @param callback is the callback to execute on completion
	 */
	public void exec(Task<T> task, Map<String, Object> parameters, Callback<T>callback);
	
	/**
	 * Executes a runnable.
	 * 
	 * @param task The task to execute
	 */
	public void exec(final Runnable task);
	
	/**
	 * Gets the task status.
	 * 
	 * @return the current task execution status
	 */
	public int getStatus();
	
	public TaskExecutorService getExecutorService();
	
	public void setTaskProgress(TaskProgress taskProgress);
}
