package com.pelmerio.commons.tasks;

/**
 * Represents a Task to be executed may be by a {@code TaskExecutor} in background, synchronously...
 * 
 *
 * @param <T> The return type of the task
 */
public abstract class Task<T> {
	
	/**
	 * Adapts a Runnable. The result is always null, and unchecked exceptions from run pass through
	 * unchanged.
	 */
	private static class RunnableTask extends Task<Void> {
		private final Runnable runnable;
		public RunnableTask(Runnable runnable) {
			this.runnable = runnable;
		}
		@Override
		public Void execute(TaskExecutorContext context) throws TaskException {
			runnable.run();
			return null;
		}
	}
	
	public static Task<Void> from(Runnable runnable) {
		return new RunnableTask(runnable);
	}
	
	public interface TaskCallable<T> {
		T call(TaskExecutorContext context) throws TaskException;
	}
	public static <T> Task<T> from(final TaskCallable<T> callable) {
		return new Task<T>() {
			@Override
			public T execute(TaskExecutorContext context) throws TaskException {
				// TaskException and RuntimeException are rethrown as they are. Only checked
				// exceptions get wrapped, so nothing is wrapped twice.
				try {
					return callable.call(context);
				} catch(TaskException e) {
					throw e;
				} catch(RuntimeException e) {
					throw e;
				} catch(Exception e) {
					throw new TaskException(e);
				}
			}
		};
	}

	
	/**
	 * Synchronized so tasks created on different threads get distinct ids. Ids start at 1 and wrap
	 * to negative after Integer.MAX_VALUE.
	 */
	static final class IDGenerator {
		private int id;
		public synchronized int next() {
			return ++id;
		}
	}
	
	private static IDGenerator idGenerator = new IDGenerator();
	/**
	 * Assigned when any Task is constructed, including the anonymous ones built by from().
	 */
	private int taskId = idGenerator.next();
	private TaskEnabler enabler;
	
	/**
	 * Returns the task taskId.
	 * 
	 * @return the task's taskId
	 */
	public int getId() {
		return this.taskId;
	}
	
	/**
	 * Gets this task enabler.
	 * 
	 * @return the task enabler, null if none was set
	 */
	public TaskEnabler getEnabler() {
		return this.enabler;
	}
	/**
	 * Sets the task enabler.
	 * 
	 * @param enabler The task's enabler to set.
	 * @return this (allows chaining)
	 */
	public Task<T> enabler(TaskEnabler enabler) {
		this.enabler = enabler;
		return this;
	}
	/**
	 * Checks if this task is enabled.
	 * 
	 * @return {@code true} if this task is enabled
	 */
	public boolean isEnabled() {
		// A task with no enabler is always enabled.
		return this.enabler==null || this.enabler.isEnabled();
	}
	
	@Override
	public String toString() {
		String name = this.getClass().getName();
		int pos = name.lastIndexOf('.');
		// pos>0 strips the package. For example, "a.b.MyTask$1" becomes "MyTask$1". A name with no
		// package is returned whole.
		if(pos>0) {
			return name.substring(pos+1);
		} 
		return name;
	}
	
	/**
	 * Executes the task.
	 * 
	 * <p>Context can be {@code null}.</p>
	 * @param context The task context, may be {@code null}
	 * @return T The actual result, depending on the task
	 */
	public abstract T execute(TaskExecutorContext context) throws TaskException;
}
