/*
 * Checks that the platform log service is the java.util.logging one, that levels map to JDK
 * levels, and that debug output appears only after the level is lowered. It also checks premortem
 * collection: records kept in a pushed LogContext are replayed to the dwo.premortem logger when
 * logRecords is called.
 */
package com.pelmerio.commons.log.jdk;

import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.LogContext;
import com.pelmerio.commons.log.LogRecord;
import com.pelmerio.commons.log.LogService;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.log.PremortemLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.junit.Test;

public class JdkLogServiceTest {

	/**
	 * Handler that keeps every published JDK record so the asserts can read levels, messages and
	 * exceptions.
	 */
	private static class Capture extends Handler {
		final List<java.util.logging.LogRecord> records = new ArrayList<>();
		@Override
		public void publish(java.util.logging.LogRecord r) {
			records.add(r);
		}
		@Override
		public void flush() {
		}
		@Override
		public void close() {
		}
	}

	@Test
	public void testLogThroughJavaUtilLogging() {
		assertTrue(Platform.logService() instanceof JdkLogService);
		Logger l = Platform.logManager("jre.test.log");
		Capture c = new Capture();
		java.util.logging.Logger.getLogger("jre.test.log").addHandler(c);
		try {
			l.i("hello {0}", "you");
			// Dropped, because the default level is above debug, so only three records are
			// captured in all.
			l.d("hidden");
			l.e(new IOException("kaboom"), "failed {0}", 1);
			l.setLogLevel(Logger.LOG_DEBUG_LEVEL);
			assertEquals(Logger.LOG_DEBUG_LEVEL, l.getLogLevel());
			l.d("shown");
			assertEquals(3, c.records.size());
			assertEquals(Level.INFO, c.records.get(0).getLevel());
			// The message arrives already formatted, with {0} replaced.
			assertEquals("hello you", c.records.get(0).getMessage());
			assertEquals(Level.SEVERE, c.records.get(1).getLevel());
			assertEquals("kaboom", c.records.get(1).getThrown().getMessage());
			// Debug maps to FINEST.
			assertEquals(Level.FINEST, c.records.get(2).getLevel());
		} finally {
			java.util.logging.Logger.getLogger("jre.test.log").removeHandler(c);
		}
	}

	@Test
	public void testPremortemRecords() {
		LogService s = Platform.logService();
		s.setPremortemEnabled(true);
		s.setCollectAllLogs(true);
		Capture c = new Capture();
		java.util.logging.Logger.getLogger("dwo.premortem").addHandler(c);
		try {
			// The pushed context collects the records, and popContext in finally removes it even
			// when an assert fails.
			LogContext.pushContext();
			LogContext ctx = LogContext.getContext();
			Platform.logManager("jre.test.premortem").e(new IOException("kaboom"), "failed {0}", "x");
			PremortemLogger.log("step {0}", "one");
			Iterator<LogRecord> it = ctx.records();
			LogRecord r = it.next();
			// The kept record holds the unformatted pattern with the exception message appended,
			// and its parameters are kept separately.
			assertEquals("failed {0}\nException: kaboom", r.getMessage());
			assertEquals("x", r.getParams()[0]);
			assertEquals("step {0}", it.next().getMessage());
			assertFalse(it.hasNext());
			ctx.logRecords(null, true);
			// Replaying writes both kept records to the premortem logger, formatted this time.
			assertEquals(2, c.records.size());
			assertEquals("step one", c.records.get(1).getMessage());
		} finally {
			LogContext.popContext();
			java.util.logging.Logger.getLogger("dwo.premortem").removeHandler(c);
			s.setPremortemEnabled(false);
			s.setCollectAllLogs(false);
		}
	}
}
