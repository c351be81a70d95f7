package com.pelmerio.commons.concurrent;

/**
 * Interface to lock some code section.
 */
public interface ThreadLock {
	
	/**
	 * Acquire the lock.
	 */
	boolean acquire() throws InterruptedException;
	
	/**
	 * Acquire the lock for the specific time out.
	 */
	boolean acquire(long timeout) throws InterruptedException;
	
	/**
	 * Try to acquire the lock.
	 */
	boolean tryAcquire() throws InterruptedException;

	/**
	 * @return true if locked
	 */
	boolean isLocked();

	/**
	 * Release the lock.
	 */
	void release();
}
