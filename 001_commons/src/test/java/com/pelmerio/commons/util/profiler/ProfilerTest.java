/*
 * Drives the static Profiler with a fake timer whose time is the field now, so every block has an
 * exact duration. Setup records sql q1 twice, first for 3000 ticks wrapping a 2000-tick io block
 * and then for 2000, plus one top-level io block of 1000. The tests read that data as a tree and
 * as a flat list, print it, and check how blocks close when their body fails. The profiler is
 * global state, so setup and teardown reset it and restore its availability flag.
 */
package com.pelmerio.commons.util.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.pelmerio.commons.util.profiler.ProfilerAccessor.ProfilerData;
import com.pelmerio.commons.util.profiler.ProfilerAccessor.ProfilerEntry;

public class ProfilerTest {

	private boolean wasAvailable;
	private long now;

	@Before
	public void start() {
		wasAvailable = Profiler.isAvailable();
		Profiler.setAvailable(true);
		Profiler.stopProfiler();
		Profiler.resetProfiler();
		Profiler.startProfiler(new HighResolutionTimer() {
			// Wall-time mode reading now, which only block and the failing runnable advance.
			@Override public int getTimerMode() { return WALL_TIME_COUNTER; }
			@Override public long getTime() { return now; }
		});
		block("sql", "q1", 3000, () -> block("io", null, 2000, null));
		block("sql", "q1", 2000, null);
		block("io", null, 1000, null);
	}

	@After
	public void stop() {
		Profiler.stopProfiler();
		Profiler.resetProfiler();
		Profiler.setAvailable(wasAvailable);
	}

	private void block(String type, String param, long duration, Runnable inner) {
		ProfilerAggregator agg = Profiler.startProfileBlock(type, param);
		// The start is read before now advances, so time spent in inner blocks falls inside this
		// block's duration.
		long ts = Profiler.getCurrentTime();
		now += duration;
		if(inner!=null) {
			inner.run();
		}
		Profiler.endProfileBlock(agg, ts);
	}

	@Test
	public void readDataTreeAndFlatList() {
		ProfilerData d = ProfilerAccessor.readData();
		List<ProfilerEntry> tree = d.getHierachicalEntries();
		assertEquals(2, tree.size());
		ProfilerEntry sql = tree.get(0);
		assertEquals("sql q1 1", sql.getType()+" "+sql.getParam()+" "+sql.getLevel());
		// For sql, the first block runs 3000+2000 = 5000 and the second 2000, giving total 7000,
		// min 2000 and max 5000. Its specific time is 7000-2000 = 5000 once the nested io is
		// removed. The accessor reports these in thousands of ticks, with roots at level 1 and
		// children at level 2.
		assertEquals("2 7 5 2 5", sql.getCount()+" "+sql.getTotalTime()+" "+sql.getSpecificTime()+" "+sql.getMinTime()+" "+sql.getMaxTime());
		ProfilerEntry inner = sql.getChildren().get(0);
		assertEquals("io 2 2", inner.getType()+" "+inner.getLevel()+" "+inner.getTotalTime());
		assertEquals(0, tree.get(1).getChildren().size());

		List<ProfilerEntry> flat = d.getFlatEntries();
		assertEquals(2, flat.size());
		// The flat list merges the nested and top-level io blocks into count 2 and total 2+1 = 3,
		// at level 0. The order of the list is not relied on.
		ProfilerEntry io = flat.get(0).getType().equals("io") ? flat.get(0) : flat.get(1);
		assertEquals("2 3 0", io.getCount()+" "+io.getTotalTime()+" "+io.getLevel());
	}

	@Test
	public void dumpPrintsTreeToConsole() {
		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// dump writes to System.out, so output is swapped for a buffer and restored in finally.
		System.setOut(new PrintStream(bos));
		try {
			Profiler.dump();
		} finally {
			System.setOut(out);
		}
		String s = bos.toString();
		// The printed values are raw ticks, so avg is 7000/2 = 3500, and the nested io line is
		// indented by four spaces.
		assertTrue(s, s.contains("sql q1: count=2, total=7000, avg=3500, min=2000, max=5000"));
		assertTrue(s, s.contains("\n    io : count=1, total=2000"));
	}

	@Test
	public void blocksEndEvenWhenTheBodyFails() {
		assertThrows(IllegalStateException.class,
				() -> Profiler.profileRunnable("task", "r", () -> { now += 400; throw new IllegalStateException(); }));
		ProfilerAggregator root = Profiler.getMainAggregator();
		assertEquals(400, root.get("task", "r").getTotalTime());
		assertSame(root, Profiler.startProfileBlock("next", null).getParent());

		Profiler.stopProfiler();
		// Once the profiler is stopped no aggregator is handed out, and with availability off
		// there is no data to read.
		assertNull(Profiler.startProfileBlock("off", null));
		Profiler.setAvailable(false);
		assertNull(ProfilerAccessor.readData());
	}
}
