/*
 * Reports objects that were garbage-collected without close being called. The constructor records
 * the class, the debug text and an exception capturing the creation stack, and finalize prints
 * them to standard error while closed is still false.
 */
package com.pelmerio.commons.util;

public class DebugFinalize {
	public static boolean DEBUG_FINALIZE = false;
	
	private boolean closed;
	private Class<?> clazz; 
	private String debugInfo;
	private Throwable ctor;
	
	public DebugFinalize(Class<?> clazz, String debugInfo) {
		this.clazz = clazz;
		if(debugInfo==null) {
			debugInfo = "";
		}
		this.debugInfo = debugInfo;
		ctor = new Exception();
	}
	
	public void close() {
		closed = true;
	}

	@Override
	protected void finalize() throws Throwable {
		if(!closed) {
			System.err.println("Object not closed before being GC'ed, class=" + clazz + ", " + debugInfo);
			ctor.printStackTrace();
		}
		super.finalize();
	}
	
}
