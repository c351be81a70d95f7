/*
 * Collects hierarchical timing statistics into a tree of ProfilerAggregator nodes under a shared
 * root. A flag read once from a platform property gates every operation, and startProfiler must
 * install a timer before any block is timed. Each thread keeps its current node in a ThreadLocal.
 * startProfileBlock moves down to a child keyed by type and param, and endProfileBlock adds the
 * elapsed time and moves back up to the parent. All state lives in one Data object held as a
 * platform singleton, so reset, dump and readers all see the same tree.
 */
package com.pelmerio.commons.util.profiler;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public 
class Profiler {
	public static final String PROFILER_ENABLED = "dwo.profiler.enabled";
	private static final String PROFILER_SINGLETON = "dwo.profiler";
	
	/**
	 * Set from the property when the class loads; it stays false if the value is not exactly
	 * "true" or if reading it throws.
	 */
	private static boolean AVAILABLE = false;
	
	static {
		try {
			String val = Platform.getProperty(PROFILER_ENABLED);
			AVAILABLE = StringUtil.equals(val, "true");
		} catch(Exception ex) {
			Platform.log(ex);
		}
	}

	/**
	 * Shared profiler state: mainAggregator is the root that every thread starts from, and
	 * aggregators holds each thread's current node, where an unset slot means the root.
	 */
	public static class Data {
		boolean 				started;
		HighResolutionTimer 	timer;
		ProfilerAggregator 		mainAggregator;
		ThreadLocal<ProfilerAggregator> 
								aggregators; 
		Map<String,Object>		objects;
		
		Data() {
			reset();
		}
		
		/**
		 * Replaces the tree, the per-thread positions and the objects map, but keeps started and
		 * timer, so a reset profiler goes on timing with the same timer.
		 */
		protected void reset() {
			mainAggregator = new ProfilerAggregator(null,"Root",null);
			aggregators = new ThreadLocal<ProfilerAggregator>();
			objects = new HashMap<String, Object>();
		}
		
		public Object get(String key) {
			return objects.get(key);
		}
		public void put(String key, Object value) {
			objects.put(key, value);
		}
	}

	// To avoid to re-synch all the time, just store the data in a singleton
	public static Data getData() {
		Data data = (Data)Platform.getSingleton(PROFILER_SINGLETON);
		if(data==null) {
			// The second lookup under the lock stops two threads that both saw null from each
			// storing a different Data object.
			synchronized(Profiler.class) {
				data = (Data)Platform.getSingleton(PROFILER_SINGLETON);
				if(data==null) {
					data = new Data();
					Platform.putSingleton(PROFILER_SINGLETON, data);
				}
			}
		}
		return data;
	}
	
	public static boolean isAvailable() {
		return AVAILABLE;
	}
	
	public static void setAvailable(boolean available) {
		AVAILABLE = available;
	}
	
	public static void startProfiler() {
		// We don't check for isAvailable, so that the start of the profiler can log a message
		if(!AVAILABLE) {
			Platform.log("Profiler is not enabled. Please set the property {0} to true", PROFILER_ENABLED);
			return;
		}
		startProfiler(new HighResolutionTimerJava());
	}
	
	public static void startProfiler(HighResolutionTimer timer) {
		if(!AVAILABLE) {
			return;
		}
		
		synchronized (Profiler.class) {
			Data data = getData();
        	if(data.started) {
        		// Don't throw errors is the profiler is started more than once
        		return;
        	}
        	// A repeated start returns above, so the first timer stays installed.
        	data.timer = timer;
        	data.started = true;
        	
        	switch(timer.getTimerMode()){
        	case HighResolutionTimer.WALL_TIME_COUNTER: Platform.log("Profiler is measuring wall time"); break;
        	case HighResolutionTimer.CPU_TIME_COUNTER: Platform.log("Profiler is measuring CPU time"); break;
        	}
		}
	}
	
	/**
	 * Only clears started; the timer and the collected tree remain, so the data can still be read
	 * or dumped after stopping.
	 */
	public static void stopProfiler() {
		synchronized(Profiler.class) {
			Data data = getData();
			Platform.log("Profiler is stopped");
			data.started = false;
		}
	}
	
	public static boolean isStarted() {
		return AVAILABLE && getData().started;
	}
	
	public static boolean isEnabled() {
		return AVAILABLE && getData().started;
	}
	
	@SuppressWarnings("unused")
	public static ProfilerAggregator startProfileBlock(String type, String param) {
		if(AVAILABLE) {
			Data data = getData();
			if(data.started) {
				ProfilerAggregator parent = data.aggregators.get();
				if(parent==null) {
					parent = data.mainAggregator;
				}
				ProfilerAggregator child = parent.get(type, param);
				if(child==null) {
					// The lookup repeats under the parent's lock so that two threads asking for
					// the same type and param end up with one child.
					synchronized(parent) {
						child = parent.get(type, param);
						if(child==null) {
							child = new ProfilerAggregator(parent,type,param);
						}
					}
				}
				data.aggregators.set(child);
				return child;
			}
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	public static long endProfileBlock(ProfilerAggregator aggregator, long startTime) {
		if(AVAILABLE && aggregator!=null) {
			Data data = getData();
			long time = data.timer.getTime() - startTime; // Total time
			aggregator.addInfo(time);

			ProfilerAggregator parent = aggregator.getParent();
			// A thread back at the root clears its slot instead of storing the root, since an
			// unset slot already means the root.
			if(parent==data.mainAggregator) {
				data.aggregators.remove();
			} else {
				data.aggregators.set(parent);
			}
			
			return time;
		}
		return 0;
	}
	
	@SuppressWarnings("unused")
	public static ProfilerAggregator pushAggregator(ProfilerAggregator aggregator, long startTime) {
		if(AVAILABLE && aggregator!=null) {
			Data data = getData();
			aggregator.addInfo(data.timer.getTime() - startTime);
			
			ProfilerAggregator parent = data.aggregators.get();
			data.aggregators.set(aggregator);
			return parent;
		}
		return null;
	}
	@SuppressWarnings("unused")
	public static void popAggregator(ProfilerAggregator parent, long existingTime, long startTime) {
		if(AVAILABLE && parent!=null) {
			Data data = getData();
			parent.addSubAggInfo(existingTime, data.timer.getTime() - startTime);
			if(parent==data.mainAggregator) {
				data.aggregators.remove();
			} else {
				data.aggregators.set(parent);
			}
		}
	}
	
	public static void addSubInfo(ProfilerAggregator aggregator, long totalTime, long ellapsedTime) {
		if(AVAILABLE && aggregator!=null) {
			aggregator.addSubAggInfo(totalTime, ellapsedTime);
		}
	}

	public static void resetProfiler() {
		if(AVAILABLE) {
			getData().reset();
		}
	}

	public static ProfilerAggregator getMainAggregator() {
		if(AVAILABLE) {
			return getData().mainAggregator;
		}
		return null;
	}
	
	public static void dump() {
		if(AVAILABLE) {
			// The writer is flushed but not closed, so the platform output stream stays open.
			PrintWriter pw = new PrintWriter(Platform.getOutputStream());
			getData().mainAggregator.dump(pw);
			pw.flush();
		}
	}
	public static void dump(PrintWriter pw) {
		if(AVAILABLE) {
			getData().mainAggregator.dump(pw);
		}
	}

	public static void profileRunnable(String type, String param, Runnable runnable) {
		// The timer only exists once the profiler has been started
		if(Profiler.isEnabled()) {
			ProfilerAggregator agg = Profiler.startProfileBlock(type, param);
			final long ts = Profiler.getCurrentTime();
			try {
				runnable.run();
			} finally {
				// Running in finally ends the block even when the runnable throws, so the thread's
				// current node is still restored.
				Profiler.endProfileBlock(agg, ts);
			}
		} else {
			runnable.run();
		}
	}

	public static HighResolutionTimer getCurrentTimer() {
		return getData().timer;
	}

	/**
	 * Needs a started profiler; before startProfiler the timer field is unset.
	 */
	public static long getCurrentTime() {
		return getData().timer.getTime();
	}
}
