/*
 * Static shortcuts that append a message at LOG_PREMORTEM_LEVEL to the current thread's
 * LogContext, packing up to nine parameters into an array; when the thread has no context, every
 * call does nothing. LogContext.pushContext creates that context only when the service has
 * premortem enabled, and LogContext.logRecords later writes out just the records at this level.
 */
package com.pelmerio.commons.log;

/**
 * Convenient class to log premortem information.
 * 
 */
public class PremortemLogger {
	/**
	 * Shared by every no-parameter call instead of allocating a new array each time.
	 */
	private static Object[] EMPTY_PARAMS = new Object[] {};
	
	public static boolean isEnabled() {
		// True only while this thread has a pushed context, so callers can skip building costly
		// parameters otherwise.
		return LogContext.hasContext();
	}
	
	public static void log(String msg) {
		LogContext ctx = LogContext.getContext();
		if (ctx!=null) {
			// LogContext.log drops the record and prints a notice once MAXRECORDS (1024) records
			// are held.
			ctx.log(Logger.LOG_PREMORTEM_LEVEL,msg,EMPTY_PARAMS);
		}
	}

	public static void log(String msg, Object p1) {
		LogContext ctx = LogContext.getContext();
		if (ctx!=null) {
			// Each call builds a fresh array sized to its arguments, here a single element.
			ctx.log(Logger.LOG_PREMORTEM_LEVEL,msg,new Object[]{p1});
		}
	}

	public static void log(String msg, Object p1, Object p2) {
		LogContext ctx = LogContext.getContext();
		if (ctx!=null) {
			ctx.log(Logger.LOG_PREMORTEM_LEVEL,msg,new Object[]{p1,p2});
		}
	}

	public static void log(String msg, Object p1, Object p2, Object p3) {
		LogContext ctx = LogContext.getContext();
		if (ctx!=null) {
			ctx.log(Logger.LOG_PREMORTEM_LEVEL,msg,new Object[]{p1,p2,p3});
		}
	}

	public static void log(String msg, Object p1, Object p2, Object p3, Object p4) {
		LogContext ctx = LogContext.getContext();
		if (ctx!=null) {
			ctx.log(Logger.LOG_PREMORTEM_LEVEL,msg,new Object[]{p1,p2,p3,p4});
		}
	}

	public static void log(String msg, Object p1, Object p2, Object p3, Object p4, Object p5) {
		LogContext ctx = LogContext.getContext();
		if (ctx!=null) {
			ctx.log(Logger.LOG_PREMORTEM_LEVEL,msg,new Object[]{p1,p2,p3,p4,p5});
		}
	}

	public static void log(String msg, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6) {
		LogContext ctx = LogContext.getContext();
		if (ctx!=null) {
			ctx.log(Logger.LOG_PREMORTEM_LEVEL,msg,new Object[]{p1,p2,p3,p4,p5,p6});
		}
	}

	public static void log(String msg, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7) {
		LogContext ctx = LogContext.getContext();
		if (ctx!=null) {
			ctx.log(Logger.LOG_PREMORTEM_LEVEL,msg,new Object[]{p1,p2,p3,p4,p5,p6,p7});
		}
	}

	public static void log(String msg, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8) {
		LogContext ctx = LogContext.getContext();
		if (ctx!=null) {
			ctx.log(Logger.LOG_PREMORTEM_LEVEL,msg,new Object[]{p1,p2,p3,p4,p5,p6,p7,p8});
		}
	}

	public static void log(String msg, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8, Object p9) {
		// The context is fetched on each call, so a push or pop between calls changes which
		// context receives the record.
		LogContext ctx = LogContext.getContext();
		if (ctx!=null) {
			ctx.log(Logger.LOG_PREMORTEM_LEVEL,msg,new Object[]{p1,p2,p3,p4,p5,p6,p7,p8,p9});
		}
	}
	
}
