package com.pelmerio.commons.tasks;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.DateTimePeriod;
import com.pelmerio.commons.util.ProgressEvaluator;
import com.pelmerio.commons.util.StringUtil;

/**
 * A task progress handler.
 * By default each method does nothing; {@link ConsoleProgress} writes the current progress to the output.
 * 
 *
 */
public abstract class TaskProgress {
	
	/**
	 * Shared no-op instance. Every method does nothing, and updateTask returns false.
	 */
	public static final TaskProgress NULL_PROGRESS = new TaskProgress() {};
	
	public static class ConsoleProgress extends TaskProgress {
		/**
		 * One evaluator per instance. CONSOLE_PROGRESS is a single shared object, so tasks
		 * reporting to it at the same time overwrite each other's start time and estimate.
		 */
		ProgressEvaluator eval = new ProgressEvaluator();

		/**
		 * Notifies the user of a change.
		 * 
		 * @param notified The message to notify
		 */
		@Override
		public void notify(Object notified) {
			_out(StringUtil.toString(notified));
		}

		/**
		 * Begin a task.
		 * 
		 * @param estimated The estimated steps
		 * @param status The task status
		 */
		@Override
		public void beginTask(int estimated, Object status) {
			// The start time is recorded here and used by out to compute the remaining time.
			// Before beginTask runs, out falls back to the short format.
			eval.setStartTime(System.currentTimeMillis());
			eval.setEstimated(estimated);
			out(0,StringUtil.toString(status));
		}

		/**
		 * Update the progress of a task.
		 * 
		 * @param processed The processed steps
		 * @param status The task status
		 */
		@Override
		public boolean updateTask(int processed, Object status) {
			out(processed,StringUtil.toString(status));
			// Always returns true, unlike the base class, which returns false.
			return true;
		}

		/**
		 * End a task.
		 * 
		 * @param processed The processed steps
		 * @param status The task status
		 */
		@Override
		public void endTask(int processed, Object status) {
			out(processed,StringUtil.toString(status));
		}
		
		public void out(int processed, String status) {
			// Percentage and remaining time appear only once beginTask has set a positive estimate
			// and a start time. Output looks like "status, 5/20, percent%, remaining".
			if(eval.getEstimated()>0 && eval.getStartTime()>0) {
				_out(StringUtil.format("{0}, {1}/{2}, {3}%, {4}", status,processed,eval.getEstimated(),eval.percentCompleted(processed),DateTimePeriod.formatPeriod(eval.remainingTime(processed), 's')));
			} else {
				// With no estimate this prints, for example, "Copy, 5/0".
				_out(StringUtil.format("{0}, {1}/{2}", status,processed,eval.getEstimated()));
			}
		}
		
		public void _out(String msg) {
			Platform.getOutputStream().println(msg);
		}
	}
	
	public static final TaskProgress CONSOLE_PROGRESS = new ConsoleProgress();
	
	private String title;
	private String message;

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public void beginExecute(TaskExecutorContext context) {
		
	}
	
	public void endExecute(TaskExecutorContext context) {
		
	}
	
	/**
	 * Initializes the progress with no title and no message.
	 */
	public void init() {
		// Resets both title and message to null. Subclasses overriding init(String,String) must
		// call super, or getTitle and getMessage stay unset.
		this.init(null, null);
	}
	
	/**
	 * Initializes the progress title and message.
	 * 
	 * @param title The title 
	 * @param message The message
	 */
	public void init(String title, String message) {
		this.title = title;
		this.message = message;
	}

	/**
	 * Notifies the user of a change.
	 * 
	 * @param notified The message to notify
	 */
	public void notify(Object notified) {
		
	}
	
	/**
	 * Notifies the user of an error.
	 * 
	 * @param status The error message or thrown error
	 */
	public void error(Object status) {
		
	}
	
	/**
	 * Begin a task.
	 * 
	 * @param estimated The estimated steps
	 * @param status The task status
	 */
	public void beginTask(int estimated, Object status) {
		
	}
	
	/**
	 * Update the progress of a task.
	 * 
	 * @param processed The processed steps
	 * @param status The task status
	 */
	public boolean updateTask(int processed, Object status) {
		// The base default is false. ConsoleProgress returns true, and SplitterTaskProgress
		// returns its first delegate's result.
		return false;
	}
	
	/**
	 * End a task.
	 * 
	 * @param processed The processed steps
	 * @param status The task status
	 */
	public void endTask(int processed, Object status) {
		
	}
}
