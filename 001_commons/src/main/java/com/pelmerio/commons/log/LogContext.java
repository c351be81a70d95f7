package com.pelmerio.commons.log;

import com.pelmerio.commons.Platform;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Log context are created around server/client requests/sessions. They can be
 * useful to log a collection of records and be logged only if some requirements are
 * met.
 * 
 * <p>This allows to log more sparingly, e.g., records which do not lead to an error
 * are discarded. When an error is detected on the said session, the whole collections 
 * of records are dumped to the log files.</p>
 * 
 * <p>Log contexts can be "stacked", i.e., child log context can be pushed and pop upon the 
 * current log context. This is useful when calling different methods until an error occurs.
 * Child log contexts can be popped to revert to a previous log context (such as the root
 * context), therefore discarding any log record collected.</p>
 * 
 */

public class LogContext {
	// Context management
	private static ThreadLocal<LogContext> contexts = new ThreadLocal<LogContext>();
	
	/**
	 * Get the current context for the context, if any.
	 * 
	 * @return the current log context
	 */
	public static LogContext getContext() {
		return contexts.get();
	}
	
	/**
	 * Returns whether there is a current log context.
	 * 
	 * @return whether there is a current log context
	 */
	public static boolean hasContext() {
		return contexts.get()!=null;
	}
	
	/**
	 * Push a new log context.
	 * 
	 * <p>A new child log context is created which can be pop to revert to the 
	 * current log context.</p>
	 * 
	 */
	public static void pushContext() {
		LogService svc = Platform.getService(LogService.class);
		if (svc.isPremortemEnabled()) {
			// The new context links to the current one as its parent, forming a per-thread stack.
			// With premortem disabled nothing is pushed, so PremortemLogger records nothing.
			contexts.set(new LogContext(svc, getContext()));
		}
	}
	
	/**
	 * Pop the current log context.
	 * 
	 * <p>The current log context is popped, meaning that any log record attached
	 * to itself is lost.</p>
	 * 
	 */
	public static void popContext() {
		LogService svc = Platform.getService(LogService.class);
		if (svc.isPremortemEnabled()) {
			LogContext ctx = getContext();
			// With no current context this leaves it null. The records of the popped context are
			// discarded, not merged into the parent.
			contexts.set(ctx!=null ? ctx.getParent() : null);
		}
	}
		
	/**
	 * This is a per-context cap. Past 1024 records, each log() call drops its record and prints a
	 * notice instead.
	 */
	public static int MAXRECORDS = 1024;
	
	// Unique ID
	private static long contextIds;
	/**
	 * Truncation gives 0 to 9998, so ids look like "4821-0" and "4821-1". The prefix is fixed for
	 * each class load.
	 */
	private static String contextPrefix  = Integer.toString((int)(Math.random()*9999),10);
	
	// Context data
	private LogService        service;
	private LogContext 		  parent;
	private String 			  id;
	private long			  ts;
	private ArrayList<LogRecord>	records;
	
	public LogContext(LogService service, LogContext parent) {
		this.records = new ArrayList<LogRecord>(32);
		this.parent = parent;
		this.ts = System.currentTimeMillis();
		this.service = service;
	}

	/**
	 * The timestamp of the creation of the log context.
	 * 
	 * @return the timestamp in milliseconds
	 */
	public long getTimestamp() {
		return this.ts;
	}
	
	/**
	 * Gets the parent log context.
	 * 
	 * @return the parent context, or {@code null}
	 */
	public LogContext getParent() {
		return this.parent;
	}
	
	/**
	 * Gets the unique identifier of the log context
	 * 
	 * @return a unique identifier, generated lazily
	 */
	public String getContextId() {
		// The id is assigned lazily, so contexts never asked for an id use no counter value.
		if (id==null) {
			// Generate a context ID
			long idx = contextIds++;
			id = contextPrefix + "-" + Long.toString(idx,10); 
		}
		return id;
	}
	
	/**
	 * Log a parameterized message.
	 * 
	 * <p>This message is recorded into the current context, until the latter
	 * is popped.</p>
	 * 
	 * @param level the record level
	 * @param msg the message, possibly containing parameters
	 * @param params the parameters for the message
	 */
	public void log(int level, String msg, Object[] params) {
		if (records.size()<MAXRECORDS) {
			records.add( createRecord(level, msg, params) );
		} else {
			Platform.log("Premortem log record buffer is full!");
		}
	}
		
	protected LogRecord createRecord(int level, String msg, Object[] params) {
		return new LogRecord(level,msg,params);
	}
	
	/**
	 * Mark the current context
	 * 
	 * @return an opaque marker which can include extra information
	 */
	public Object mark() {
		// The marker is the record count as an Integer, and reset(Object) casts it back.
		return records.size();
	}
	
	/**
	 * Resets the records to a given mark.
	 * 
	 * @param mark a marker returned by {@link #mark()}
	 */
	public void reset(Object mark) {
		int start = (Integer)mark;
		// With 10 records and mark 4, indices 9 down to 4 are removed, leaving 4. A mark at or
		// above the size removes nothing.
		for (int i=records.size()-1; i>=start; i--) {
			records.remove(i);
		}
	}
	
	/**
	 * Empty the current collected records.
	 */
	public void reset() {
		records.clear();
	}
	
	/**
	 * Checks whether some records have been collected
	 * 
	 * @return whether there are records
	 */
	public boolean hasRecords() {
		return !records.isEmpty();
	}
	
	/**
	 * Dumps the collected records.
	 * 
	 * <p>The log handler, if any, is called first. Unless it handled the records,
	 * the records assigned to the PREMORTEM level are written to the log.</p>
	 * 
	 * @param t an optional throwable related to the logs, or {@code null}
	 * @param error whether the context is logged because of an error
	 */
	public void logRecords(Throwable t, boolean error) {
		// LogHandler, if any
		boolean def = true;
		LogHandler h = this.service.getLogHandler();
		if (h!=null) {
			// A handler returning false suppresses the default dump below.
			def = h.emitLogs(this,t,error);
		}
		
		// Dump recorded logs, eventually
		if (def) {	
			// Synchronize this part of code
			synchronized (this.service.getLogSynchronizer()) {
				// This is locked so the header and records stay together. Only premortem-level
				// records are written, each at error level, and the records are not cleared
				// afterwards.
				Logger l = CommonsLogger.PREMORTEM;
				l.e(">>>> Pre-mortem log, id:{0}",getContextId());
				for (LogRecord r: records) {
					if (r.getLevel()==Logger.LOG_PREMORTEM_LEVEL) {
						// Log only the premortem logs to the log...
						l.e(r.getMessage(),r.getParams());					
					}
				}
			}
		}
	}
	
	/**
	 * Get the records collected so far.
	 * 
	 * @return the records collected so far.
	 */
	public Iterator<LogRecord> records() {
		return this.records.iterator();
	}
}
