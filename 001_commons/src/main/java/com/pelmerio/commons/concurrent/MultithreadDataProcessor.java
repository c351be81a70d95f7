/*
 * Runs queued tasks on a fixed pool of worker threads, each using its own Handler from
 * createHandler, or this processor's process when that returns null. put appends to a bounded list
 * under this object's monitor, workers take from its head, and pendingTasks counts tasks in flight
 * so waitAllProcessed can tell when all work is done. sendNotification drains the queue and then
 * gives one object to every worker exactly once; close sends the processor itself, which makes
 * each worker close its handler and exit.
 */
package com.pelmerio.commons.concurrent;

import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Multithread data processor.
 * 
 */
public class MultithreadDataProcessor extends AbstractDataProcessor {
	private static final boolean TRACE = false;

	/**
	 * The thread's notifyIndex is the last notification round it has handled; it and the
	 * processor's index both start at 0, so nothing is pending until sendNotification raises the
	 * processor's.
	 */
	private class ParallelThread extends Thread {
		private int notifyIndex;
		private Handler handler;
		
		public ParallelThread(Handler handler, int index) {
			super(StringUtil.format("Pelmerio-Processor-{0}",index));
			this.handler = handler;
		}

		@Override
		public final void run() {
			while (true) {
				Object task = take(notifyIndex);
				// The processor itself is the shutdown signal: acknowledge it, close this worker's
				// handler and end the loop.
				if (task == MultithreadDataProcessor.this) {
					MultithreadDataProcessor.this.taskCompleted(task);
					
					// Handle the closes
					if(handler!=null) {
						StreamUtil.close(handler);
					}
					
					break;
				}
				// Copying the round number stops take from handing this thread the same
				// notification twice: after round 1 is taken the local index becomes 1, and take
				// blocks until notifyObject is cleared.
				if(notifyObject!=null) {
					// Update the notify index
					notifyIndex = MultithreadDataProcessor.this.notifyIndex;
				}
				try {
					if (handler != null) {
						handler.process(task);
					} else {
						MultithreadDataProcessor.this.process(task);
					}
				} catch (Exception ex) {
					// Only the first failure is kept for getException; later ones are dropped and
					// the worker keeps running.
					if (exception == null) {
						exception = ex;
					}
				} finally {
					// Runs even when the task fails, so pendingTasks or pendingNotifications
					// always drops and waiters are not left blocked.
					MultithreadDataProcessor.this.taskCompleted(task);
				}
			}
		}
	}
	
	private int maxSize;
	private java.util.ArrayList<Object> list;
	private int notifyIndex;
	private Object notifyObject;
	private int pendingTasks;
	private int pendingNotifications;
	private Exception exception;
	/**
	 * Number of callers blocked in put or waitAllProcessed; taskCompleted calls notifyAll only
	 * when this is nonzero.
	 */
	private int mainThreadWaiting;
	private ParallelThread[] threads;
	
	public MultithreadDataProcessor(int maxThread) throws DataProcessorException {
		this(maxThread, Integer.MAX_VALUE);
	}
	public MultithreadDataProcessor( int nThreads, int maxSize )  throws DataProcessorException {
		this.maxSize = maxSize;
		this.list = new java.util.ArrayList<Object>();
		
		// Every handler is created before any thread starts, so a createHandler failure throws
		// from the constructor while no worker is running.
		this.threads = new ParallelThread[nThreads];
		for(int i=0; i<nThreads; i++) {
			threads[i] = new ParallelThread(createHandler(i),i);
		}
		for(int i=0; i<nThreads; i++) {
			threads[i].start();
		}
	}
	
	public Exception getException() {
		return exception;
	}
	
	protected Handler createHandler(int index) throws DataProcessorException {
		return null;
	}

	protected void trace(String fmt, Object... parameters) {
		String msg = StringUtil.format(fmt, parameters);
		System.out.println(msg);
	}
	
	@Override
	public void close() throws IOException {
		if(threads!=null) {
			this.waitAllProcessed();
			// Returns once every worker has taken the processor as its notification, closed its
			// handler and left its loop; nulling threads makes a second close skip this.
			this.sendNotification(this);
		}
		
		threads = null;
		
		super.close();
	}
	
	@Override
	public synchronized void put(Object task) {
		if (task != null) {
			mainThreadWaiting++;
			// With maxSize 2 and two tasks queued, put blocks until a worker finishes a task and
			// taskCompleted, seeing mainThreadWaiting above 0, calls notifyAll.
			while (this.list.size() == this.maxSize) {
				try {
					wait();
				} catch (InterruptedException ex) {/* Empty */}
			}
			this.list.add(task);
			mainThreadWaiting--;
			notifyAll();
		}
	}

	@Override
	public synchronized void sendNotification(Object o) {
		// Queued tasks finish first, so a notification never overtakes earlier tasks.
		waitAllProcessed();
		
		notifyObject = o;
		notifyIndex++;
		// Each worker acknowledges once; with 3 threads the count goes 3, 2, 1, 0, and the last
		// acknowledgement clears notifyObject and wakes this caller.
		pendingNotifications = threads.length;
		notifyAll();
		while(pendingNotifications>0) {
			try {
				wait();
			} catch (InterruptedException ex) {/* Empty */}
		}
	}	
	
	@Override
	public synchronized void waitAllProcessed() {
		mainThreadWaiting++;
		try {
			while (!this.list.isEmpty() || pendingTasks>0) {
				try {
					wait();
				} catch (InterruptedException ex) {/* Empty */}
			}
		} finally {
			mainThreadWaiting--;
		}		
	}

	// Returns the next queued task, or the pending notification object if the
	// calling thread has not yet received the notification with the current index. A thread
	// that has received it waits until every thread has, even with tasks queued
	protected synchronized Object take(int excludeNotifyIndex) {
		while ((this.list.isEmpty() || notifyObject!=null) && (notifyObject==null || notifyIndex==excludeNotifyIndex) ) {
			try {
				wait();
			} catch (InterruptedException ex) {/* Empty */}
		}
		if(notifyObject==null) {
			Object task = this.list.get(0);
			this.list.remove(0);
			// The list is already empty while this task still runs, so this counter keeps
			// waitAllProcessed waiting until the task completes.
			pendingTasks++;
			return task;
		}
		return notifyObject;
	}

	protected synchronized void taskCompleted(Object task) {
		// take hands out no tasks while a notification is pending, so any completion in this state
		// is a notification acknowledgement.
		if(notifyObject!=null) {
			pendingNotifications--;
			if(pendingNotifications==0) {
				notifyObject = null;
				notifyAll();
			}
		} else {
			pendingTasks--;
			if(pendingTasks==0) {
			}
			if(mainThreadWaiting>0) {
				notifyAll();
			}
		}
	}

}
