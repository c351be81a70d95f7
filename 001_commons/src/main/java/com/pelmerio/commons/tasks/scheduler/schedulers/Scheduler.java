package com.pelmerio.commons.tasks.scheduler.schedulers;

import com.pelmerio.commons.tasks.scheduler.ScheduledTask;

import java.util.Date;

/**
 * Decides when a scheduled task runs.
 */
public interface Scheduler {

	/**
	 * Computes the next execution date of a task.
	 * @param task The scheduled task
	 * @param minDate The returned date must be after this one
	 * @return The next execution date, <code>null</code> if the task must not run again
	 */
	Date computeNextExecution(ScheduledTask task, Date minDate);
}
