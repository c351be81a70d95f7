package com.pelmerio.commons.tasks;

public abstract class TaskExecutorService {
	public void shutdown() {
	}
	
	/**
	 * The flag chooses whether the executor runs the tasks asynchronously. shutdown does nothing
	 * unless overridden.
	 */
	public abstract <T> TaskExecutor<T> createExecutor(boolean async);
}
