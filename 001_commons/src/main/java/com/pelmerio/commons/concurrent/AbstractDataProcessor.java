/*
 * Base for processors that pass each task to an optional Handler. process forwards to it and close
 * closes it, and both do nothing while the handler is null. Subclasses supply put,
 * sendNotification and waitAllProcessed.
 */
package com.pelmerio.commons.concurrent;

import java.io.IOException;

/**
 * Abstract data processor.
 * 
 */
public abstract class AbstractDataProcessor implements DataProcessor {

	private Handler handler;
	
	public AbstractDataProcessor() {
		this.handler = null;
	}
	
	public AbstractDataProcessor(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void close() throws IOException {
		if(handler!=null) {
			handler.close();
		}
	}
	
	public Handler getHandler() {
		return handler;
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void process(Object task) throws DataProcessorException {
		if(handler!=null) {
			handler.process(task);
		}
	}
	
}
