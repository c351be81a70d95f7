package com.pelmerio.commons.tasks.scheduler;

import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler;
import com.pelmerio.commons.util.Callback;

import java.util.Map;

/**
 * Defines an interface to a task scheduler.
 * <p>
 * A task scheduler allows to schedule tasks and delegate
 * their execution to a Task Executor Service
 * </p>
 */
public interface TaskScheduler {
	
    /**
     * The service this scheduler hands tasks to for execution. Its createExecutor(boolean) yields
     * synchronous or asynchronous executors.
     */
    TaskExecutorService getTaskExecutorService();
    
    /**
     * Schedules the execution of a task
     * @param task The {@link Task} to be scheduled
     * @param scheduler The task's {@link Scheduler}
     * @return The task execution info, it can be used notably to cancel the task
     */
    ScheduledTask scheduleTask(Task<?> task, Scheduler scheduler);

    /**
     * Schedules the execution of a task with parameters
     * @param task The {@link Task} to be scheduled
     * @param scheduler The task's {@link Scheduler}
     * @param parameters The parameters that will be provided to the task when executed 
     * @return The task execution info, it can be used notably to cancel the task
     */
    ScheduledTask scheduleTask(Task<?> task, Scheduler scheduler, Map<String, Object> parameters);

    /**
     * Schedules the execution of a task
     * @param scheduledTask The scheduled task information. This information is 
     * usually obtained when scheduling a task.
     * @return The scheduled task information. This is usually the same 
     * instance as the parameter, but another instance (clone) may be returned.
     */
    ScheduledTask scheduleTask(ScheduledTask scheduledTask);

    /**
     * Executes the task. 
     * <p>
     * When possible, the task will be executed asynchronously.
     * </p>
     * @param task The {@link Task} of which we want to execute the content
     * @return The task execution info
     */
    ScheduledTask executeTask(Task<?> task);

    /**
     * Executes the task with parameters.
     * <p>
     * When possible, the task will be executed asynchronously.
     * </p>
     * @param task The {@link Task} of which we want to execute the content
     * @param parameters The parameters that will be provided to the task when executed 
     * @return The task execution info
     */
    ScheduledTask executeTask(Task<?> task, Map<String, Object> parameters);

    /**
     * Executes the task. 
     * <p>
     * When possible, the task will be executed asynchronously.
     * </p>
     * @param scheduledTask The scheduled task information that will be executed
     * @return The task execution info
     */
    ScheduledTask executeTask(ScheduledTask scheduledTask);

    /**
     * Executes the task synchronously.
     * <p>
     * When possible, the task will be executed synchronously.
     * </p>
     * @param task The {@link Task} to execute
     * @return The task execution info
     */
    ScheduledTask executeTaskSync(Task<?> task);

    /**
     * Executes the task. 
     * <p>
     * When possible, the task will be executed synchronously.
     * </p>
     * @param task The {@link Task} to execute
     * @param parameters The parameters that will be provided to the task when executed 
     * @return The task execution info
     */
    ScheduledTask executeTaskSync(Task<?> task, Map<String, Object> parameters);

    /**
     * Executes the task. 
     * <p>
     * When possible, the task will be executed synchronously.
     * </p>
     * @param task The {@link Task} to execute
	 * @param parameters The parameters that will be provided to the task when executed 
     * @param cb The callback used to indicate success or failure when executing the task
     * @return The task execution info
     */
    ScheduledTask executeTaskSync(Task<?> task, Map<String, Object> parameters, Callback<Void> cb);

    /**
     * Executes the task. 
     * <p>
     * When possible, the task will be executed synchronously.
     * </p>
     * @param scheduledTask The scheduled task information that will be executed
     * @return The task execution info
     */
    ScheduledTask executeTaskSync(ScheduledTask scheduledTask);

    /**
     * Removes from the scheduling the specified task
     * @param scheduledTask The scheduled task information identifying the
     * scheduled task that will be removed. This information is usually 
     * obtained when scheduling a task.
     * @return <code>true</code> If the task has been removed from the schedule,
     * <code>false</code> if not (maybe it was already removed).
     */
    boolean removeScheduledTask(ScheduledTask scheduledTask);
    
    /**
     * Removes all the scheduled tasks.
     * <p>
     * This method will stop all scheduled tasks
     * </p>
     * @return <code>true</code> if tasks were successfully stopped, <code>false</code> if not
     */
    boolean removeAllScheduledTasks();

}
