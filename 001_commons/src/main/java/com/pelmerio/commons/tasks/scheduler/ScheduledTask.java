package com.pelmerio.commons.tasks.scheduler;

import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler;

import java.util.Date;

/**
 * Represents the {@link Task} currently being scheduled.
 * <p>
 * An instance of this interface is the unique identifier that can
 * be used to manage a scheduled task.
 * </p>
 */
public interface ScheduledTask {

    /**
     * Returns the {@link Task} that is being scheduled
     * @return The {@link Task}
     */
    Task<?> getTask();

    /**
     * Get the {@link Scheduler} used to schedule this task
     * @return The {@link Scheduler}
     */
    Scheduler getScheduler();

    /**
     * Get the last execution date for this task
     * @return The task's last execution date
     */
    Date getLastExecutionDate();

    /**
     * Get the last execution end date for this task
     * @return The task's last execution end date
     */
    Date getLastExecutionEndDate();

    /**
     * Get next execution date for this task.
     * <p>
     * Returns the next date at which the task will be executed.
     * It may vary in time because the next execution date is computed
     * each time a task is executed. 
     * Note the this value might not be accurate, especially if the next 
     * execution happens to fall during the task execution.
     * </p>
     * @return The task's next execution date
     */
    Date getNextExecutionDate();
    
    /**
     * Get the execution count for this task
     * @return The task execution count.
     */
    int getExecutionCount();

}
