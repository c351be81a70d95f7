package com.pelmerio.commons.tasks.scheduler.schedulers;

import com.pelmerio.commons.tasks.scheduler.ScheduledTask;
import com.pelmerio.commons.util.StringUtil;

import java.util.Date;

/**
 * Base class for schedulers: an invalid configuration is rejected before the next date is computed.
 *
 * @param <T> The concrete scheduler class
 */
public abstract class AbstractScheduler<T extends AbstractScheduler<T>> implements Scheduler {

	@Override
	public Date computeNextExecution(ScheduledTask task, Date minDate) {
		if(!isValid()) {
			throw new IllegalStateException(StringUtil.format("Invalid scheduler configuration, {0}",getClass().getName()));
		}
		return _computeNextExecution(task, minDate);
	}

	/**
	 * Checks the scheduler configuration.
	 */
	protected abstract boolean isValid();

	/**
	 * Computes the next execution date, once the configuration is known to be valid.
	 */
	protected abstract Date _computeNextExecution(ScheduledTask task, Date minDate);

	/**
	 * A candidate is accepted if it comes after minDate and after the task's last execution.
	 */
	protected boolean isValidNextDate(ScheduledTask task, Date candidate, Date minDate) {
		if(!candidate.after(minDate)) {
			return false;
		}
		Date last = task!=null ? task.getLastExecutionDate() : null;
		return last==null || candidate.after(last);
	}
}
