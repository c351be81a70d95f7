/*
 * Readers-writers lock kept in four counters guarded by this object's monitor: any number of
 * readers may hold it together, a writer holds it alone, and a waiting writer keeps new readers
 * out. read and write wrap the doRead or doWrite hook in acquire and release and throw
 * ThreadLockException on timeout. The ThreadLock views from getReadLock and getWriteLock expose
 * the same steps to callers who release by hand. Subclasses can change admission through
 * allowReader and allowWriter, which receive the caller's param, and change the waiting through
 * waitForRead and waitForWrite.
 */
package com.pelmerio.commons.concurrent;

import com.pelmerio.commons.util.StringUtil;

/**
 * Manage a multi-thread lock on a read/write memory object.
 */
public class ThreadLockManager {
	public static final boolean CHECK_BALANCED_LOCKS = false;
	
	protected int activeReaders = 0;
	protected int activeWriters = 0;
	protected int waitingReaders = 0;
	protected int waitingWriters = 0;

	/**
	 * Readers are refused while a writer is active and also while one is waiting, so a steady flow
	 * of readers cannot hold a writer off forever; param is ignored here.
	 */
	protected boolean allowReader(Object param) {
		return waitingWriters == 0 && activeWriters == 0;
	}

	/**
	 * A writer needs the lock entirely free; waiting readers do not block it.
	 */
	protected boolean allowWriter(Object param) {
		return activeReaders == 0 && activeWriters == 0;
	}

	/**
	 * Try to activate a reader.
	 * 
	 * @return true is the READER lock has been acquired
	 */
	protected synchronized boolean beforeRead(Object param, long timeout) throws InterruptedException {
		// A timeout of zero or less waits without limit: waitTime stays 0, which Object.wait
		// treats as no timeout.
		long now = timeout > 0 ? System.currentTimeMillis() : 0;
		waitingReaders++;
		while (!allowReader(param)) {
			try {
				long waitTime = 0;
				if ( timeout > 0 ) {
					// The remaining time is measured from the start on every wake-up. For example,
					// a 500 ms timeout started at 1000 and woken at 1300 leaves 200 ms, so
					// unrelated notifyAll wake-ups do not push the deadline back.
					waitTime = now + timeout - System.currentTimeMillis();
					if( waitTime <= 0 ) {
						waitingReaders--;
						return false;
					}
				}
				// Called while holding this monitor; the default wait releases it while blocked,
				// and afterRead or afterWrite wake it to re-check.
				waitForRead(param, waitTime);
			} catch (InterruptedException ex) {
				// The waiting count is undone on every exit path so the counters stay balanced.
				waitingReaders--;
				throw ex;
			}
		}
		waitingReaders--;
		activeReaders++;
		return true;
	}

	/**
	 * Overridable wait hook, called with the monitor held; an override that does not release the
	 * monitor keeps every other thread out of the synchronized methods.
	 */
	protected void waitForRead(Object param, long timeout) throws InterruptedException {
		wait(timeout);
	}
	
	/**
	 * Try to activate a reader, without wait.
	 * 
	 * @return true is the READER lock has been acquired
	 */
	protected synchronized boolean tryBeforeRead(Object param) throws InterruptedException {
		waitingReaders++;
		try {
			// A single check with no waiting, returning false at once if a writer is active or
			// waiting.
			if (!allowReader(param)) {
				return false;
			}
			activeReaders++;
			return true;
		} finally {
			waitingReaders--;
		}
	}

	/**
	 * Must follow exactly one successful beforeRead or tryBeforeRead; notifyAll wakes both waiting
	 * readers and waiting writers, since either kind may now be admitted.
	 */
	protected synchronized void afterRead(Object param) {
		activeReaders--;
		notifyAll();
	}

	protected synchronized boolean beforeWrite(Object param, long timeout) throws InterruptedException {
		long now = timeout > 0 ? System.currentTimeMillis() : 0;
		// While this count is above zero allowReader refuses new readers, which gives writers
		// priority.
		waitingWriters++;
		while (!allowWriter(param)) {
			try {
				long waitTime = 0;
				if ( timeout > 0 ) {
					waitTime = now + timeout - System.currentTimeMillis();
					if( waitTime <= 0 ) {
						waitingWriters--;
						return false;
					}
				}
				waitForWrite(param, waitTime);
			} catch (InterruptedException e) {
				// Without this decrement, an interrupted writer would stay counted as waiting and
				// allowReader would refuse readers from then on.
				waitingWriters--;
				throw e;
			}
		}

		waitingWriters--;
		activeWriters++;
		return true;
	}

	protected void waitForWrite(Object param, long timeout) throws InterruptedException {
		wait(timeout);
	}
	
	/**
	 * Try to activate a writer, without wait.
	 * 
	 * @return true is the WRITER lock has been acquired
	 */
	protected synchronized boolean tryBeforeWrite(Object param) throws InterruptedException {
		waitingWriters++;
		try {
			if (!allowWriter(param)) {
				return false;
			}
			activeWriters++;
			return true;
		} finally {
			waitingWriters--;
		}
	}

	/**
	 * Must follow exactly one successful beforeWrite or tryBeforeWrite; waking every waiter lets
	 * any queued readers enter together.
	 */
	protected synchronized void afterWrite(Object param) {
		activeWriters--;
		notifyAll();
	}
	
	@Override
	public String toString() {
		return StringUtil.format("ActiveReaders {0}, waitingReaders {1} -- ActiveWriters {2}, waitingWriters {3}", activeReaders,
				waitingReaders, activeWriters, waitingWriters);
	}

	public void read() throws InterruptedException {
		// A timeout of zero means waiting without limit.
		read(0);
	}

	public void read(long timeout) throws InterruptedException {
		read(null, timeout);
	}

	public void read(Object param, long timeout) throws InterruptedException {
		// beforeRead runs outside the try, so afterRead runs only once the lock is actually held;
		// a timeout throws before there is anything to release.
		if(!beforeRead(param, timeout)) {
			throw new ThreadLockException("Timeout while waiting for the read lock");
		}
		try {
			doRead();
		} finally {
			afterRead(param);
		}
	}

	public void write() throws InterruptedException {
		write(0);
	}
	
	public void write(long timeout) throws InterruptedException {
		write(null, timeout);
	}

	public void write(Object param, long timeout) throws InterruptedException {
		// Same bracketing as read, with exclusive access for doWrite.
		if(!beforeWrite(param, timeout)) {
			throw new ThreadLockException("Timeout while waiting for the write lock");
		}
		try {
			doWrite();
		} finally {
			afterWrite(param);
		}
	}

	/**
	 * Hooks that run while the matching lock is held; both are empty here.
	 */
	protected void doRead() {
	}

	protected void doWrite() {
	}

	////////////////////////////////////////////////////////
	// Getters
	////////////////////////////////////////////////////////
	public int getActiveReaders() {
		return activeReaders;
	}

	public int getActiveWriters() {
		return activeWriters;
	}

	public int getWaitingReaders() {
		return waitingReaders;
	}

	public int getWaitingWriters() {
		return waitingWriters;
	}
	
	
	////////////////////////////////////////////////////////
	// Locks
	////////////////////////////////////////////////////////
	private abstract class BaseLock implements ThreadLock {
		/**
		 * Passed unchanged to each allow, before and after hook, so a subclass can decide
		 * admission per param.
		 */
		Object param;

		private BaseLock(Object param) {
			this.param = param;
		}

		@Override
		public boolean acquire() throws InterruptedException {
			// A timeout of 0 makes beforeRead or beforeWrite wait without limit.
			return acquire(0);
		}
	}

	private class RLock extends BaseLock {
		private RLock(Object param) {
			super(param);
		}

		@Override
		public boolean acquire(long timeout) throws InterruptedException {
			return beforeRead(param, timeout);
		}

		@Override
		public boolean tryAcquire() throws InterruptedException {
			return tryBeforeRead(param);
		}

		@Override
		public void release() {
			afterRead(param);
		}

		@Override
		public boolean isLocked() {
			// True whenever a reader would be refused right now, which includes the case where a
			// writer is only waiting.
			return !allowReader(param);
		}
	}

	private class WLock extends BaseLock {
		private WLock(Object param) {
			super(param);
		}

		@Override
		public boolean acquire(long timeout) throws InterruptedException {
			return beforeWrite(param, timeout);
		}

		@Override
		public boolean tryAcquire() throws InterruptedException {
			return tryBeforeWrite(param);
		}

		@Override
		public void release() {
			afterWrite(param);
		}
		
		@Override
		public boolean isLocked() {
			// True while any reader or writer is active.
			return !allowWriter(param);
		}
	}

	/**
	 * Shared views for the null param; the param overloads build a new view on each call.
	 */
	private final RLock rLock = new RLock(null);
	private final WLock wLock = new WLock(null);

	public ThreadLock getReadLock() {
		return this.rLock;
	}

	public ThreadLock getReadLock(Object param) {
		return new RLock(param);
	}

	public ThreadLock getWriteLock() {
		return this.wLock;
	}

	public ThreadLock getWriteLock(Object param) {
		return new WLock(param);
	}

	/**
	 * Every acquire succeeds at once, release does nothing and isLocked is always false, so code
	 * written against ThreadLock can run with no exclusion.
	 */
	public static ThreadLock EMPTY_LOCK = new EmptyLock();    
	
	private static class EmptyLock implements ThreadLock {
		@Override
		public boolean acquire() throws InterruptedException {
			return true;
		}
		@Override
		public boolean acquire(long timeout) throws InterruptedException {
			return true;
		}
		@Override
		public boolean tryAcquire() throws InterruptedException {
			return true;
		}		
		@Override
		public void release() {}
		@Override
		public boolean isLocked() {
			return false;
		}
	};
	
}
