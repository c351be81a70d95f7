/*
 * Tests of the DataProcessor implementations and of ThreadLockManager. Collector adds each task to
 * a list and counts close calls; the multithread tests give every handler the same synchronized
 * list, so one list shows what all threads did. CountingLockManager counts the bodies run by read
 * and write, which shows whether a timed lock ran its body or gave up. Work on other threads is
 * awaited by polling in 10 ms steps, by latches or by join with a limit.
 */
package com.pelmerio.commons.concurrent;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConcurrentTest {

	static class Collector implements DataProcessor.Handler {
		final List<Object> processed;
		final AtomicInteger closed;
		Collector(List<Object> processed, AtomicInteger closed) {
			this.processed = processed;
			this.closed = closed;
		}
		@Override
		public void process(Object task) {
			processed.add(task);
		}
		@Override
		public void close() {
			closed.incrementAndGet();
		}
	}

	/**
	 * Counts calls of doRead and doWrite, which the tests reach through read and write.
	 */
	static class CountingLockManager extends ThreadLockManager {
		int reads, writes;
		@Override
		protected void doRead() {
			reads++;
		}
		@Override
		protected void doWrite() {
			writes++;
		}
	}

	@Test
	public void synchronousProcessorProcessesInline() throws Exception {
		List<Object> processed = new ArrayList<Object>();
		AtomicInteger closed = new AtomicInteger();
		// The synchronous processor hands each task to its handler on the caller's thread, so both
		// items are in the list right after the calls return, in order.
		DataProcessor p = new SynchronousDataProcessor(new Collector(processed, closed));
		p.put("a");
		p.sendNotification("n");
		assertEquals(List.of("a", "n"), processed);
		p.close();
		assertEquals(1, closed.get());
	}

	@Test
	public void multithreadProcessorUsesEveryThreadHandler() throws Exception {
		final List<Object> processed = Collections.synchronizedList(new ArrayList<Object>());
		final AtomicInteger closed = new AtomicInteger();
		DataProcessor p = new MultithreadDataProcessor(3, 5) {
			@Override
			protected Handler createHandler(int index) {
				// Called once per thread index; every handler shares the same list and close
				// counter.
				return new Collector(processed, closed);
			}
		};
		for(int i=0; i<100; i++) {
			p.put(i);
		}
		p.waitAllProcessed();
		// Each item goes to exactly one handler, so 100 puts give 100 entries once
		// waitAllProcessed returns.
		assertEquals(100, processed.size());
		p.sendNotification("n");
		// A notification reaches every handler, so "n" appears once per thread, 3 times.
		assertEquals(3, Collections.frequency(processed, "n"));
		p.close();
		// Polls up to 500 times 10 ms for the three close calls rather than expecting them when
		// close returns.
		for(int i=0; i<500 && closed.get()<3; i++) {
			Thread.sleep(10);
		}
		assertEquals(3, closed.get());
	}

	@Test(timeout=10000)
	public void multithreadProcessorGoesOnPastAFailingItem() throws Exception {
		final List<Object> processed = Collections.synchronizedList(new ArrayList<Object>());
		MultithreadDataProcessor p = new MultithreadDataProcessor(3) {
			@Override
			protected Handler createHandler(int index) {
				return new Collector(processed, new AtomicInteger()) {
					@Override
					public void process(Object task) {
						if((Integer)task<0) {
							throw new IllegalArgumentException("negative item "+task);
						}
						super.process(task);
					}
				};
			}
		};
		p.put(5);
		p.put(-1);
		p.put(7);
		p.waitAllProcessed();
		// A set is compared because the order across threads is not fixed; the item that threw is
		// skipped, the others are still processed, and getException gives the thrown exception.
		assertEquals(Set.of(5, 7), new HashSet<Object>(processed));
		assertEquals("negative item -1", p.getException().getMessage());
		p.close();
	}

	@Test(timeout=10000)
	public void notificationWaitsForEveryThreadWhileTasksArrive() throws Exception {
		final List<Object> processed = Collections.synchronizedList(new ArrayList<Object>());
		final CountDownLatch release = new CountDownLatch(1);
		final MultithreadDataProcessor p = new MultithreadDataProcessor(2) {
			@Override
			protected Handler createHandler(final int index) {
				return new Collector(processed, new AtomicInteger()) {
					@Override
					public void process(Object task) {
						super.process(task);
						// Handler 1 blocks inside the notification until release opens, keeping
						// the notification unfinished.
						if(index==1 && "n".equals(task)) {
							try {
								release.await();
							} catch(InterruptedException e) {
							}
						}
					}
				};
			}
		};
		// sendNotification runs on its own thread because it does not return while handler 1 is
		// blocked.
		Thread notifier = new Thread(() -> p.sendNotification("n"));
		notifier.start();
		for(int i=0; i<500 && Collections.frequency(processed, "n")<2; i++) {
			Thread.sleep(10);
		}
		// This item is put once both handlers have seen "n", while the notification is still
		// unfinished.
		p.put("x");
		notifier.join(500);
		// After 500 ms the notifier is still waiting on handler 1.
		assertTrue(notifier.isAlive());
		release.countDown();
		notifier.join(5000);
		p.waitAllProcessed();
		// After release there are still exactly two "n" entries, and the item put meanwhile was
		// processed too.
		assertEquals(2, Collections.frequency(processed, "n"));
		assertTrue(processed.contains("x"));
		p.close();
	}

	@Test
	public void timedLocksTimeOutWithoutRunningTheirBody() throws InterruptedException {
		CountingLockManager m = new CountingLockManager();
		assertFalse(m.getReadLock().isLocked());
		// A held write lock makes the read lock report locked; a timed read of 50 ms then throws
		// ThreadLockException without running doRead and leaves no active reader counted.
		assertTrue(m.getWriteLock().acquire());
		assertTrue(m.getReadLock().isLocked());
		try {
			m.read(50);
			fail();
		} catch(ThreadLockException e) {
		}
		assertEquals(0, m.reads);
		assertEquals(0, m.getActiveReaders());
		m.getWriteLock().release();
		m.read(50);
		assertEquals(1, m.reads);

		// The same holds the other way: a held read lock makes a timed write fail without running
		// doWrite, and the untimed write succeeds once it is released.
		assertTrue(m.getReadLock().tryAcquire());
		assertTrue(m.getWriteLock().isLocked());
		try {
			m.write(50);
			fail();
		} catch(ThreadLockException e) {
		}
		assertEquals(0, m.writes);
		m.getReadLock().release();
		m.write();
		assertEquals(1, m.writes);
	}

	@Test
	public void waitingWriterHoldsBackNewReaders() throws Exception {
		ThreadLockManager m = new ThreadLockManager();
		assertTrue(m.getReadLock().acquire());
		// The writer waits up to 5 s for the write lock while this thread holds a read lock.
		Thread writer = new Thread(() -> {
			try {
				m.write(5000);
			} catch(InterruptedException e) {
			}
		});
		writer.start();
		for(int i=0; i<500 && m.getWaitingWriters()==0; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, m.getWaitingWriters());
		// Once a writer is waiting, a new reader is refused, though only a reader holds the lock;
		// releasing it lets the writer finish, after which no writer is active.
		assertFalse(m.getReadLock().tryAcquire());
		m.getReadLock().release();
		writer.join(5000);
		assertFalse(writer.isAlive());
		assertEquals(0, m.getActiveWriters());
	}
}
