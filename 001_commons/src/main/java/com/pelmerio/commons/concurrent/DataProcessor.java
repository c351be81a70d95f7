/*
 * Contract for processors that accept tasks, send a notification object to their workers and block
 * until queued work finishes, with a closeable Handler doing the per-task work.
 */
package com.pelmerio.commons.concurrent;

import java.io.Closeable;

/**
 * Interface to process data.
 * 
 */
public interface DataProcessor extends Closeable {

	void put(Object task) throws DataProcessorException;	
	void sendNotification(Object o) throws DataProcessorException;
	void waitAllProcessed() throws DataProcessorException;
	
	public interface Handler extends Closeable {
		void process(Object task) throws DataProcessorException;		
	}
}
