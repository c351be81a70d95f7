/*
 * Forwards init, notify, error and the begin, update and end task calls to two progress objects,
 * calling the first and then the second with the same arguments. This lets one task report to two
 * views at once, such as the console and another view. Both delegates are set once, at
 * construction.
 */
package com.pelmerio.commons.tasks;

public class SplitterTaskProgress extends TaskProgress {
	private final TaskProgress delegate1;
	private final TaskProgress delegate2;
	
	public SplitterTaskProgress(TaskProgress delegate1, TaskProgress delegate2) {
		// Rejecting null here lets each forwarding method call both delegates without checks.
		if(delegate1==null) {
			throw new IllegalArgumentException("delegate1 cannot be null");
		}
		if(delegate2==null) {
			throw new IllegalArgumentException("delegate2 cannot be null");
		}
		this.delegate1 = delegate1;
		this.delegate2 = delegate2;
	}
	
	@Override
	public void init(String title, String message) {
		// This splitter's own title and message are not set, so getTitle and getMessage on it
		// return null.
		delegate1.init(title,message);
		delegate2.init(title,message);
	}

	@Override
	public void notify(Object notified) {
		delegate1.notify(notified);
		delegate2.notify(notified);
	}
	@Override
	public void error(Object status) {
		delegate1.error(status);
		delegate2.error(status);
	}
	@Override
	public void beginTask(int estimated, Object status) {
		delegate1.beginTask(estimated, status);
		delegate2.beginTask(estimated, status);
	}
	@Override
	public boolean updateTask(int processed, Object status) {
		// Only the first delegate's answer is returned; for example, true from the first and false
		// from the second gives true.
		boolean result = delegate1.updateTask(processed, status);
		delegate2.updateTask(processed, status);
		return result;
	}
	@Override
	public void endTask(int processed, Object status) {
		delegate1.endTask(processed, status);
		delegate2.endTask(processed, status);
	}
}
