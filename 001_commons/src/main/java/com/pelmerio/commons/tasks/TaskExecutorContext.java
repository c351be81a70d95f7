package com.pelmerio.commons.tasks;

import java.util.Map;

/**
 * Tasks context.
 * 
 * <p>During execution, this context is accessible to provide access to the parameters,
 * the attributes... with the running executor.</p>
 * 
 *
 */
public interface TaskExecutorContext {

	/**
	 * Gets the running task.
	 * @return the running task
	 */
	public Task<?> getTask();
	
	/**
	 * Gets the running task parameters.
	 * @return the running task parameters, may be an empty map
	 */
	public Map<String,Object> getParameters();
	
	/**
	 * Gets the running task progress.
	 * @return the running task progress
	 */
	TaskProgress getTaskProgress();
	
	/**
	 * Returns the task attributes.
	 * 
	 * <p>Attributes can be used to keep state across executions and associated with a task.
	 * 
	 * @return The task attributes
	 */
	public Map<String,Object> getAttributes();
}
