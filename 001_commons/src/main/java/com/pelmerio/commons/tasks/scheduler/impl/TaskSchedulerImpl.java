/*
 * Keeps a set of recurring tasks, each armed as a TimerTask on one lazily created daemon Timer,
 * and also runs one-off tasks directly. Scheduling asks the task's Scheduler for the next date
 * after now. When the timer fires, the task is re-armed first and then handed to an executor from
 * TaskExecutorService, whose callback records the end date and the count. The scheduler's lock
 * guards the set, the timer and each armed TimerTask.
 */
package com.pelmerio.commons.tasks.scheduler.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.DisposableExtension;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskExecutor;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.tasks.scheduler.ScheduledTask;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler;
import com.pelmerio.commons.util.Callback;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Default {@link TaskScheduler}.
 * <p>
 * A daemon timer waits for the next execution date given by each task's {@link Scheduler}, then
 * hands the task to an asynchronous executor of the {@link TaskExecutorService} and computes the
 * following date. Disposing the scheduler removes every scheduled task and stops the timer.
 * </p>
 */
public class TaskSchedulerImpl implements TaskScheduler, DisposableExtension {

	private static class ScheduledTaskImpl implements ScheduledTask {
		private final Task<?> task;
		private final Scheduler scheduler;
		private final Map<String,Object> parameters;
		/**
		 * Volatile because the timer thread and executor callbacks write these dates while other
		 * threads read them.
		 */
		private volatile Date lastExecutionDate;
		private volatile Date lastExecutionEndDate;
		private volatile Date nextExecutionDate;
		private volatile int executionCount;
		private TimerTask timerTask;

		ScheduledTaskImpl(Task<?> task, Scheduler scheduler, Map<String,Object> parameters) {
			this.task = task;
			this.scheduler = scheduler;
			this.parameters = parameters;
		}
		@Override
		public Task<?> getTask() {
			return task;
		}
		@Override
		public Scheduler getScheduler() {
			return scheduler;
		}
		@Override
		public Date getLastExecutionDate() {
			return lastExecutionDate;
		}
		@Override
		public Date getLastExecutionEndDate() {
			return lastExecutionEndDate;
		}
		@Override
		public Date getNextExecutionDate() {
			return nextExecutionDate;
		}
		@Override
		public int getExecutionCount() {
			return executionCount;
		}
		/**
		 * Synchronized because executionCount++ on a volatile field is a read followed by a write,
		 * and callbacks of overlapping runs may end together.
		 */
		private synchronized void ended() {
			lastExecutionEndDate = new Date();
			executionCount++;
		}
		private void cancel() {
			if(timerTask!=null) {
				timerTask.cancel();
				timerTask = null;
			}
		}
	}

	/**
	 * Holds only the tasks that have a pending date. fire checks membership, so a task removed
	 * after its TimerTask has started does not run.
	 */
	private Set<ScheduledTaskImpl> scheduledTasks = new LinkedHashSet<ScheduledTaskImpl>();
	private Timer timer;

	public TaskSchedulerImpl() {
	}

	@Override
	public TaskExecutorService getTaskExecutorService() {
		return Platform.getService(TaskExecutorService.class);
	}

	@Override
	public ScheduledTask scheduleTask(Task<?> task, Scheduler scheduler) {
		return scheduleTask(task, scheduler, null);
	}

	@Override
	public ScheduledTask scheduleTask(Task<?> task, Scheduler scheduler, Map<String,Object> parameters) {
		return schedule(new ScheduledTaskImpl(task, scheduler, parameters));
	}

	@Override
	public ScheduledTask scheduleTask(ScheduledTask scheduledTask) {
		return schedule(asImpl(scheduledTask));
	}

	@Override
	public ScheduledTask executeTask(Task<?> task) {
		return executeTask(task, null);
	}

	@Override
	public ScheduledTask executeTask(Task<?> task, Map<String,Object> parameters) {
		return execute(new ScheduledTaskImpl(task, null, parameters), true, null);
	}

	@Override
	public ScheduledTask executeTask(ScheduledTask scheduledTask) {
		return execute(asImpl(scheduledTask), true, null);
	}

	@Override
	public ScheduledTask executeTaskSync(Task<?> task) {
		return executeTaskSync(task, null, null);
	}

	@Override
	public ScheduledTask executeTaskSync(Task<?> task, Map<String,Object> parameters) {
		return executeTaskSync(task, parameters, null);
	}

	@Override
	public ScheduledTask executeTaskSync(Task<?> task, Map<String,Object> parameters, Callback<Void> cb) {
		return execute(new ScheduledTaskImpl(task, null, parameters), false, cb);
	}

	@Override
	public ScheduledTask executeTaskSync(ScheduledTask scheduledTask) {
		return execute(asImpl(scheduledTask), false, null);
	}

	@Override
	public synchronized boolean removeScheduledTask(ScheduledTask scheduledTask) {
		if(scheduledTasks.remove(scheduledTask)) {
			((ScheduledTaskImpl)scheduledTask).cancel();
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean removeAllScheduledTasks() {
		// Iterates over a copy because removeScheduledTask removes from the set being walked.
		for(ScheduledTaskImpl st: new ArrayList<ScheduledTaskImpl>(scheduledTasks)) {
			removeScheduledTask(st);
		}
		return true;
	}

	@Override
	public synchronized void dispose() {
		removeAllScheduledTasks();
		if(timer!=null) {
			timer.cancel();
			// Cleared so that a later schedule creates a fresh timer, because a cancelled Timer
			// accepts no more tasks.
			timer = null;
		}
	}

	/**
	 * A scheduled task of another implementation is copied, without its parameters.
	 */
	private ScheduledTaskImpl asImpl(ScheduledTask scheduledTask) {
		if(scheduledTask instanceof ScheduledTaskImpl) {
			return (ScheduledTaskImpl)scheduledTask;
		}
		// A new copy is made on each call, so passing the same foreign task twice gives two
		// independent schedules.
		return new ScheduledTaskImpl(scheduledTask.getTask(), scheduledTask.getScheduler(), null);
	}

	/**
	 * Computes the next execution date from now and arms the timer; with no next date the task
	 * leaves the schedule.
	 */
	private synchronized ScheduledTaskImpl schedule(final ScheduledTaskImpl st) {
		// Cancels any previously armed TimerTask first, so rescheduling never leaves two timer
		// entries for the same task.
		st.cancel();
		// The Scheduler receives the task itself, with its last dates and count, plus the current
		// time. A task with no Scheduler, such as one built by the Task-taking execute methods,
		// gets no date.
		Date next = st.scheduler!=null ? st.scheduler.computeNextExecution(st, new Date()) : null;
		st.nextExecutionDate = next;
		if(next==null) {
			scheduledTasks.remove(st);
			return st;
		}
		scheduledTasks.add(st);
		st.timerTask = new TimerTask() {
			@Override
			public void run() {
				fire(st);
			}
		};
		if(timer==null) {
			// A daemon thread, so pending schedules do not keep the JVM alive.
			timer = new Timer("TaskScheduler", true);
		}
		// java.util.Timer runs a task whose date has already passed as soon as it can.
		timer.schedule(st.timerTask, next);
		return st;
	}

	/**
	 * Runs on the timer thread: the task is rescheduled, then handed to an asynchronous executor
	 * outside the lock. Errors are logged so that the timer thread survives them.
	 */
	private void fire(ScheduledTaskImpl st) {
		try {
			synchronized(this) {
				if(!scheduledTasks.contains(st)) {
					return;
				}
				// The next run is armed before this run starts, counting from the firing time, so
				// it does not wait for this run to end. If the Scheduler gives no further date,
				// the task leaves the set but this run still happens.
				schedule(st);
			}
			execute(st, true, null);
		} catch(Throwable t) {
			// A Throwable escaping a TimerTask would end the Timer thread, and every other
			// scheduled task with it.
			Platform.log(t);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ScheduledTaskImpl execute(final ScheduledTaskImpl st, boolean async, final Callback<Void> cb) {
		// A disabled task is skipped without touching its dates or count; a fired task has already
		// been re-armed at this point.
		if(st.task.isEnabled()) {
			TaskExecutor executor = getTaskExecutorService().createExecutor(async);
			// Set before exec so the start date is visible while the task runs.
			st.lastExecutionDate = new Date();
			executor.exec(st.task, st.parameters, new Callback<Object>() {
				@Override
				public Object success(Object value) {
					// Success and failure both record the end, so the count includes failed runs.
					st.ended();
					return cb!=null ? cb.success(null) : null;
				}
				@Override
				public void failure(Throwable t) {
					st.ended();
					if(cb!=null) {
						cb.failure(t);
					} else {
						Platform.log(t);
					}
				}
			});
		}
		return st;
	}
}
