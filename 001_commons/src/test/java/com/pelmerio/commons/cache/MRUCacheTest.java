/*
 * Tests of MRUCache: loading through a factory, on the caller's thread and on an executor, expiry,
 * eviction by entry count and by total size, and failing loads. RecordingCache measures a value by
 * its string length and records removed keys in order, so a test can see which entry was evicted
 * or expired.
 */
package com.pelmerio.commons.cache;

import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.util.Callback;
import com.pelmerio.commons.util.Factory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MRUCacheTest {

	static class RecordingCache extends MRUCache<String> {
		final List<String> removed = new ArrayList<String>();
		RecordingCache(int maxEntries, long maxSize) {
			super(maxEntries, maxSize);
		}
		@Override
		protected long valueSize(String value) {
			return value.length();
		}
		@Override
		protected void entryRemoved(String key, String value) {
			removed.add(key);
		}
	}

	@Test
	public void factoryLoadsOnce() throws Exception {
		MRUCache<String> cache = new MRUCache<String>(10);
		AtomicInteger calls = new AtomicInteger();
		// Each call gives a new value, v1, v2 and so on, so the suffix counts how many loads
		// happened.
		Factory<String> f = () -> "v" + calls.incrementAndGet();
		assertEquals("v1", cache.get("k", f));
		// The second get of "k" returns the stored v1 without calling the factory.
		assertEquals("v1", cache.get("k", f));
		assertEquals("v2", cache.get("other", 2000, f));
		assertEquals(2, calls.get());

		CountDownLatch done = new CountDownLatch(1);
		String[] got = new String[1];
		// The load runs on an executor and success receives the value; the latch lets the test
		// wait up to 5 s. It is the third factory call, so v3, and a plain get then finds it
		// stored.
		cache.get(Platform.getService(TaskExecutorService.class).createExecutor(true), "async", new Callback<String>() {
			@Override
			public Object success(String value) {
				got[0] = value;
				done.countDown();
				return null;
			}
			@Override
			public void failure(Throwable t) {
			}
		}, f);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals("v3", got[0]);
		assertEquals("v3", cache.get("async"));
	}

	@Test
	public void entriesExpire() throws Exception {
		RecordingCache cache = new RecordingCache(10, Long.MAX_VALUE);
		cache.setExpiresMs(50);
		cache.put("k", "v");
		assertTrue(cache.contains("k"));
		// Sleeping twice the 50 ms expiry makes sure the entry has expired; get then returns null,
		// entryRemoved is called for "k" and no entry is left.
		Thread.sleep(100);
		assertNull(cache.get("k"));
		assertEquals(List.of("k"), cache.removed);
		assertEquals(0, cache.entryCount());

		// With a max size of 0 the one-character value is not kept.
		RecordingCache none = new RecordingCache(10, 0);
		none.setExpiresMs(50);
		none.put("k", "v");
		assertFalse(none.contains("k"));
	}

	@Test
	public void leastRecentlyUsedIsEvicted() throws Exception {
		RecordingCache cache = new RecordingCache(2, Long.MAX_VALUE);
		cache.put("a", "1");
		cache.put("b", "2");
		// Reading "a" makes it the most recently used, so adding "c" past the limit of 2 evicts
		// "b".
		cache.get("a");
		cache.put("c", "3");
		assertEquals(List.of("b"), cache.removed);
		assertTrue(cache.contains("a") && cache.contains("c"));

		RecordingCache bySize = new RecordingCache(10, 10);
		bySize.put("a", "1234");
		bySize.put("b", "1234");
		// Each value counts 4: a and b make 8, c would make 12 past 10, so the oldest, a, is
		// evicted and 8 remains.
		bySize.put("c", "1234");
		assertEquals(List.of("a"), bySize.removed);
		assertEquals(8, bySize.currentSize());
		// A value of length 10 is not kept in this cache of max size 10.
		bySize.put("huge", "1234567890");
		assertFalse(bySize.contains("huge"));
	}

	@Test
	public void asyncNullLoadReachesTheCallback() throws Exception {
		MRUCache<String> cache = new MRUCache<String>(10);
		CountDownLatch done = new CountDownLatch(1);
		// A factory that returns null still calls success, and nothing is stored for the key.
		cache.get(Platform.getService(TaskExecutorService.class).createExecutor(true), "k", new Callback<String>() {
			@Override
			public Object success(String value) {
				done.countDown();
				return null;
			}
			@Override
			public void failure(Throwable t) {
			}
		}, () -> null);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertFalse(cache.contains("k"));
	}

	@Test
	public void failedLoads() {
		MRUCache<String> cache = new MRUCache<String>(10);
		try {
			// The cast picks the Factory overload; a null factory gives CacheException.
			cache.get("k", (Factory<String>)null);
			fail();
		} catch(CacheException e) {
		}
		try {
			// An exception thrown by the factory reaches the caller as CacheException.
			cache.get("k", 50, () -> { throw new InstantiationException("no"); });
			fail();
		} catch(CacheException e) {
		}
	}
}
