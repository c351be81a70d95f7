/*
 * Checks the shared TaskScheduler service and the WeeklyScheduler rule. A scheduled task exposes
 * the next date its Scheduler computed, runs when that date arrives, and is dropped once the
 * Scheduler returns null. Tests that would leave a task registered remove it again, so the shared
 * service holds no leftovers between tests.
 */
package com.pelmerio.commons.tasks.scheduler;

import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.WeeklyScheduler;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SchedulerTest {

	private static TaskScheduler scheduler() {
		return Platform.getService(TaskScheduler.class);
	}

	@Test
	public void weeklyTaskGetsItsNextExecution() {
		// The rule is Tuesday at 03:15. The next date must fall on that weekday and time with zero
		// seconds, and lie within the coming week.
		ScheduledTask st = scheduler().scheduleTask(Task.from(() -> {}), new WeeklyScheduler().weekDay(Calendar.TUESDAY).hour(3).min(15));
		try {
			Calendar c = new GregorianCalendar();
			c.setTime(st.getNextExecutionDate());
			assertEquals(Calendar.TUESDAY, c.get(Calendar.DAY_OF_WEEK));
			assertEquals(3, c.get(Calendar.HOUR_OF_DAY));
			assertEquals(15, c.get(Calendar.MINUTE));
			assertEquals(0, c.get(Calendar.SECOND));
			long ahead = st.getNextExecutionDate().getTime() - System.currentTimeMillis();
			assertTrue(ahead > 0 && ahead <= 7L*24*3600*1000);
		} finally {
			// Runs even if an assertion fails; true means the task was still registered.
			assertTrue(scheduler().removeScheduledTask(st));
		}
	}

	@Test
	public void dueTaskRuns() throws InterruptedException {
		CountDownLatch ran = new CountDownLatch(1);
		int[] calls = new int[1];
		// The first call returns a date 50 ms after minDate and every later call returns null. The
		// int array lets the lambda count its calls.
		Scheduler once = (task, minDate) -> calls[0]++==0 ? new Date(minDate.getTime()+50) : null;
		ScheduledTask st = scheduler().scheduleTask(Task.from(ran::countDown), once);
		assertNotNull(st.getNextExecutionDate());
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// The execution count may be updated after the task body releases the latch, so this polls
		// for up to about one second.
		for(int i=0; i<100 && st.getExecutionCount()==0; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, st.getExecutionCount());
		assertNotNull(st.getLastExecutionDate());
		assertNull(st.getNextExecutionDate());
		// The second call, made after the run, returned null, so no next date is kept and the task
		// is no longer registered.
		assertEquals(2, calls[0]);
		assertFalse(scheduler().removeScheduledTask(st));
	}

	@Test
	public void weeklyRules() {
		Date wednesday10h = new GregorianCalendar(2024, Calendar.JANUARY, 10, 10, 0).getTime();
		// From Wednesday at 10:00, a 10:30 slot is still ahead on the same day. A 9:30 slot has
		// already passed, so it moves seven days on.
		assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 10, 10, 30).getTime(),
				new WeeklyScheduler().weekDay(Calendar.WEDNESDAY).hour(10).min(30).computeNextExecution(null, wednesday10h));
		assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 17, 9, 30).getTime(),
				new WeeklyScheduler().weekDay(Calendar.WEDNESDAY).hour(9).min(30).computeNextExecution(null, wednesday10h));
		try {
			// A rule with only an hour set is refused with IllegalStateException when it is
			// scheduled.
			scheduler().scheduleTask(Task.from(() -> {}), new WeeklyScheduler().hour(3));
			fail();
		} catch(IllegalStateException e) {
		}
	}
}
