/*
 * Runs every task and notification immediately on the calling thread through the inherited
 * process, so nothing is queued and waitAllProcessed returns at once.
 */
package com.pelmerio.commons.concurrent;

/**
 * Synchronous data processor.
 * 
 */
public class SynchronousDataProcessor extends AbstractDataProcessor {

	public SynchronousDataProcessor() {
	}
	public SynchronousDataProcessor(Handler handler) {
		super( handler);
	}
	
	@Override
	public void put(Object task) throws DataProcessorException {
		process(task);
	}
	@Override
	public void sendNotification(Object o) throws DataProcessorException {
		process(o);
	}
	@Override
	public void waitAllProcessed() throws DataProcessorException {
	}
	
}
