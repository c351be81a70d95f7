/*
 * Checks Platform logging while console output is captured. Before each test, a
 * ConsoleStreamService is registered whose streams write into the out and err buffers, and it is
 * cleared afterwards. Messages fill {0}-style placeholders from the extra arguments.
 */
package com.pelmerio.commons.log;

import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.ConsoleStreamService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoggingTest {

	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private ByteArrayOutputStream err = new ByteArrayOutputStream();

	@Before
	public void captureConsole() {
		final PrintStream o = new PrintStream(out, true), e = new PrintStream(err, true);
		Platform.registerService(ConsoleStreamService.class, new ConsoleStreamService() {
			@Override
			public PrintStream getOutputStream() {
				return o;
			}
			@Override
			public PrintStream getErrorStream() {
				return e;
			}
			@Override
			public InputStream getInputStream() {
				return System.in;
			}
		});
	}

	@After
	public void releaseConsole() {
		// Registering null drops the capturing service so it does not outlive the test.
		Platform.registerService(ConsoleStreamService.class, null);
	}

	@Test
	public void logAndErrGoToTheirStreams() {
		Platform.log("hello {0}", "you");
		Platform.err("bad {0}", 1);
		Platform.log(new IllegalStateException("boom"));
		assertEquals("hello you", out.toString().trim());
		assertTrue(err.toString().startsWith("bad 1"));
		assertTrue(err.toString().contains("IllegalStateException: boom"));
	}

	@Test
	public void namedLoggersFilterByLevel() {
		Logger l = Platform.logManager("test.logging.levels");
		assertSame(l, Platform.logManager("test.logging.levels"));
		// A new named logger starts at the error level, so the info line below is suppressed.
		assertEquals(Logger.LOG_ERROR_LEVEL, l.getLogLevel());
		l.i("hidden info");
		l.e("shown {0}", 1);
		l.setLogLevel(Logger.LOG_WARN_LEVEL);
		l.w("warned");
		l.setLogLevel(Logger.LOG_DEBUG_LEVEL);
		l.d("debugged");
		// Named loggers write every shown level to the error stream with a bracketed level prefix.
		// \R matches any line break, so the comparison does not depend on the platform's
		// separator.
		assertEquals("[ERROR] shown 1|[WARN] warned|[DEBUG] debugged", err.toString().trim().replaceAll("\\R", "|"));
		assertEquals("", out.toString());
	}

	@Test
	public void premortemRecordsAreKeptPerContext() {
		LogService svc = Platform.logService();
		// With pre-mortem logging still off, this push creates no context and needs no matching
		// pop; the two pops below already leave no context.
		LogContext.pushContext();
		assertFalse(LogContext.hasContext());
		svc.setPremortemEnabled(true);
		try {
			LogContext.pushContext();
			LogContext parent = LogContext.getContext();
			LogContext.pushContext();
			LogContext ctx = LogContext.getContext();
			assertSame(parent, ctx.getParent());
			PremortemLogger.log("step {0}", 1);
			// Records logged after mark are discarded by reset, so only "step 1" survives.
			Object mark = ctx.mark();
			PremortemLogger.log("dropped");
			ctx.reset(mark);
			Iterator<LogRecord> it = ctx.records();
			LogRecord r = it.next();
			assertFalse(it.hasNext());
			assertEquals(Logger.LOG_PREMORTEM_LEVEL, r.getLevel());
			assertEquals("step {0}", r.getMessage());
			assertArrayEquals(new Object[] {1}, r.getParams());
			// Dumping writes a header with the context id and prints the record at error level
			// with its parameters filled in.
			ctx.logRecords(null, true);
			assertTrue(err.toString().contains("Pre-mortem log, id:" + ctx.getContextId()));
			assertTrue(err.toString().contains("[ERROR] step 1"));
			assertFalse(err.toString().contains("dropped"));
			LogContext.popContext();
			assertSame(parent, LogContext.getContext());
			// Records stay in the context that was current when they were logged, so the parent
			// gets none.
			assertFalse(parent.hasRecords());
			LogContext.popContext();
			assertNull(LogContext.getContext());
		} finally {
			// Pre-mortem logging is a setting on the log service, so it is turned off again even
			// when an assertion fails.
			svc.setPremortemEnabled(false);
		}
	}
}
