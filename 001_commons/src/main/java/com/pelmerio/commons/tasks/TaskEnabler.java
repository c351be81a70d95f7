package com.pelmerio.commons.tasks;

/**
 * Interface for tasks enabling.
 *
 */
public interface TaskEnabler {
	
	/**
	 * Checks if the task or tasks are enabled.
	 * 
	 * @return {@code true} if the task or tasks are enabled
	 */
	public boolean isEnabled();
}
