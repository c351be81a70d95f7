/*
 * Exercises the task executor from the platform service registry in synchronous and asynchronous
 * modes, plus one built on a caller-supplied pool. Each test hands a task to exec together with a
 * ResultCallback, whose latch lets the test wait for either success or failure. It then checks the
 * value, the thread the callback ran on and the executor status. When a RecordingProgress is
 * passed under PARAM_TASKPROGRESS in the parameter map, it also checks the exact order of the
 * progress events.
 */
package com.pelmerio.commons.tasks;

import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.tasks.impl.CustomTaskExecutorService;
import com.pelmerio.commons.tasks.impl.TaskExecutorImpl;
import com.pelmerio.commons.util.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TasksTest {

	/**
	 * Logs each progress hook as a string, so the whole order of executor and task events can be
	 * compared against one list. The list is synchronized because hooks may fire on a pool thread.
	 */
	static class RecordingProgress extends TaskProgress {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		@Override
		public void beginExecute(TaskExecutorContext context) {
			events.add("begin");
		}
		@Override
		public void endExecute(TaskExecutorContext context) {
			events.add("end");
		}
		@Override
		public void beginTask(int estimated, Object status) {
			events.add(status + " " + estimated);
		}
		@Override
		public boolean updateTask(int processed, Object status) {
			events.add("update " + processed);
			return true;
		}
		@Override
		public void endTask(int processed, Object status) {
			events.add("done " + processed);
		}
	}

	/**
	 * Captures the outcome of one exec call. The latch drops to zero on success or failure, and
	 * the volatile fields make values written on a pool thread visible to the test thread after
	 * await.
	 */
	static class ResultCallback<T> implements Callback<T> {
		final CountDownLatch latch = new CountDownLatch(1);
		volatile T value;
		volatile Throwable error;
		volatile Thread thread;
		@Override
		public Object success(T value) {
			this.value = value;
			// Recording the thread lets tests tell whether the callback ran on the caller or on a
			// pool thread.
			thread = Thread.currentThread();
			latch.countDown();
			return null;
		}
		@Override
		public void failure(Throwable t) {
			error = t;
			latch.countDown();
		}
	}

	private static <T> TaskExecutor<T> executor(boolean async) {
		return Platform.getService(TaskExecutorService.class).createExecutor(async);
	}

	@Test
	public void synchronousExecutorRunsTaskWithParametersCallbackAndProgress() {
		TaskExecutor<String> ex = executor(false);
		RecordingProgress p = new RecordingProgress();
		Map<String,Object> params = new HashMap<String,Object>();
		params.put(TaskExecutor.PARAM_TASKPROGRESS, p);
		params.put("n", 2);
		ResultCallback<String> cb = new ResultCallback<String>();
		ex.exec(Task.from(ctx -> {
			// Inside the running task the context is reachable statically and is the same object
			// that was passed in.
			assertSame(ctx, TaskExecutorImpl.getExecutorContext());
			int n = (Integer)ctx.getParameters().get("n");
			ctx.getTaskProgress().beginTask(n, "work");
			for(int i=1; i<=n; i++) {
				ctx.getTaskProgress().updateTask(i, "work");
			}
			ctx.getTaskProgress().endTask(n, "work");
			return "result";
		}), params, cb);
		assertEquals("result", cb.value);
		// The callback ran on the test thread, so the synchronous executor finished before exec
		// returned.
		assertSame(Thread.currentThread(), cb.thread);
		assertEquals(TaskExecutor.STATUS_SUCCESS, ex.getStatus());
		// The executor's begin and end wrap the task's own events; beginTask logs the status and
		// then the estimate, which gives work 2.
		assertEquals(Arrays.asList("begin", "work 2", "update 1", "update 2", "done 2", "end"), p.events);
		// After a synchronous run the static context is cleared again.
		assertNull(TaskExecutorImpl.getExecutorContextUnchecked());
	}

	@Test
	public void asynchronousExecutorCallsBackFromAPoolThread() throws InterruptedException {
		ResultCallback<Integer> cb = new ResultCallback<Integer>();
		TaskExecutor<Integer> ex = executor(true);
		ex.exec(Task.from(ctx -> 6*7), cb);
		// The wait is bounded so a lost callback fails the test instead of hanging it.
		assertTrue(cb.latch.await(5, TimeUnit.SECONDS));
		assertEquals(42, cb.value.intValue());
		assertNotSame(Thread.currentThread(), cb.thread);
	}

	@Test
	public void rejectedTaskFailsItsCallback() {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		pool.shutdown();
		ResultCallback<String> cb = new ResultCallback<String>();
		// The pool is shut down before use, so submitting the task is rejected. The assertion
		// follows without any wait, so the failure reaches the callback before exec returns.
		new CustomTaskExecutorService(pool).<String>createExecutor(true).exec(Task.from(ctx -> "never"), cb);
		assertTrue(cb.error instanceof RejectedExecutionException);
	}

	@Test
	public void failedAndDisabledTasks() {
		TaskExecutor<String> ex = executor(false);
		TaskException boom = new TaskException(null, "boom");
		ResultCallback<String> cb = new ResultCallback<String>();
		ex.exec(Task.from(ctx -> { throw boom; }), cb);
		// The callback receives the thrown exception itself, not a wrapper.
		assertSame(boom, cb.error);
		assertEquals(TaskExecutor.STATUS_FAILURE, ex.getStatus());

		ResultCallback<String> off = new ResultCallback<String>();
		TaskExecutor<String> ex2 = executor(false);
		ex2.exec(Task.from(ctx -> "never").enabler(() -> false), off);
		// A count still at 1 means a disabled task calls neither success nor failure, and its
		// executor stays not started.
		assertEquals(1, off.latch.getCount());
		assertEquals(TaskExecutor.STATUS_NOTSTARTED, ex2.getStatus());
	}
}
