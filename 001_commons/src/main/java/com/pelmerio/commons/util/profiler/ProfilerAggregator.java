package com.pelmerio.commons.util.profiler;

import com.pelmerio.commons.util.StringUtil;

import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One node of the profiling tree: the timings of a block type and param under its parent block.
 * Times are in timer units.
 */
public class ProfilerAggregator {

	private static final AtomicInteger ids = new AtomicInteger();

	private final ProfilerAggregator parent;
	private final String type;
	private final String param;
	private final int id = ids.incrementAndGet();
	// Read without lock by get(); written under the parent's lock by the constructor.
	private final List<ProfilerAggregator> children = new CopyOnWriteArrayList<ProfilerAggregator>();

	private int count;
	private long minTime;
	private long maxTime;
	private long totalTime;
	private long childrenTime;

	/**
	 * The new node becomes a child of parent, if any.
	 */
	public ProfilerAggregator(ProfilerAggregator parent, String type, String param) {
		this.parent = parent;
		this.type = type;
		this.param = param;
		if(parent!=null) {
			parent.children.add(this);
		}
	}

	/**
	 * The child with this type and param, or null.
	 */
	public ProfilerAggregator get(String type, String param) {
		for(ProfilerAggregator c: children) {
			if(StringUtil.equals(c.type, type) && StringUtil.equals(c.param, param)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Records one execution of the block. Its time also counts as children time of the parent.
	 */
	public void addInfo(long elapsed) {
		synchronized(this) {
			if(count==0 || elapsed<minTime) {
				minTime = elapsed;
			}
			if(count==0 || elapsed>maxTime) {
				maxTime = elapsed;
			}
			count++;
			totalTime += elapsed;
		}
		if(parent!=null) {
			synchronized(parent) {
				parent.childrenTime += elapsed;
			}
		}
	}

	/**
	 * Records one execution of elapsed, of which totalTime was spent in sub-aggregators.
	 */
	public void addSubAggInfo(long totalTime, long elapsed) {
		synchronized(this) {
			childrenTime += totalTime;
		}
		addInfo(elapsed);
	}

	/**
	 * Adds the counts and times of another node (not its children).
	 */
	public synchronized void merge(ProfilerAggregator other) {
		synchronized(other) {
			if(other.count==0) {
				return;
			}
			if(count==0 || other.minTime<minTime) {
				minTime = other.minTime;
			}
			if(count==0 || other.maxTime>maxTime) {
				maxTime = other.maxTime;
			}
			count += other.count;
			totalTime += other.totalTime;
			childrenTime += other.childrenTime;
		}
	}

	/**
	 * Prints this node and its children, one indented line each.
	 */
	public void dump(PrintWriter pw) {
		dump(pw, 0);
	}

	private void dump(PrintWriter pw, int level) {
		pw.println(StringUtil.format("{0}{1} {2}: count={3}, total={4}, avg={5}, min={6}, max={7}",
				"  ".repeat(level), type, StringUtil.nonNull(param), getCount(), getTotalTime(), getAvgTime(), getMinTime(), getMaxTime()));
		for(ProfilerAggregator c: children) {
			c.dump(pw, level+1);
		}
	}

	public ProfilerAggregator getParent() {
		return parent;
	}
	public String getType() {
		return type;
	}
	public String getParam() {
		return param;
	}
	public int getId() {
		return id;
	}
	public int getChildCount() {
		return children.size();
	}
	public ProfilerAggregator getChild(int index) {
		return children.get(index);
	}
	public synchronized int getCount() {
		return count;
	}
	public synchronized long getMinTime() {
		return minTime;
	}
	public synchronized long getMaxTime() {
		return maxTime;
	}
	public synchronized long getAvgTime() {
		return count>0 ? totalTime/count : 0;
	}
	public synchronized long getTotalTime() {
		return totalTime;
	}
	public synchronized long getChildrenTime() {
		return childrenTime;
	}
}
