/*
 * Tracks a job's progress against an estimated item count, with times in milliseconds from
 * System.currentTimeMillis. Percent, remaining time and average rate are derived from startTime
 * and estimated, and they return 0 when the value they need is unset. instantRate instead keeps
 * its own previous sample, so each call measures only the interval since the call before it.
 */
package com.pelmerio.commons.util;

/**
 * A utility class for progress calculation.
 */
public class ProgressEvaluator {

	private long startTime;
	private int estimated;

	/**
	 * Sample from the previous instantRate call; a lastTime of 0 means no sample has been taken
	 * yet.
	 */
	private long lastTime;
	private int lastProcessed;
	
	public ProgressEvaluator() {
	}
	
	public ProgressEvaluator(int estimated) {
		this.estimated = estimated;
	}
	
	
	public ProgressEvaluator(int estimated, long startTime) {
		this.estimated = estimated;
		this.startTime = startTime;
	}
	
	
	public long getStartTime() {
		return this.startTime;
	}


	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}


	public int getEstimated() {
		return this.estimated;
	}
	
	public void setEstimated(int estimated) {
		this.estimated = estimated;
	}
	
	public long timeEllapsed() {
		if(startTime>0L) {
			return System.currentTimeMillis()-startTime;
		}
		return 0L;
	}
	public int percentCompleted(int processed) {
		if(estimated>0) {
			int offset = 0;
			int limit = 100;
			// The multiplication is done in long so that large counts times 100 cannot overflow
			// int; for example, 37 processed of 200 estimated gives 3700/200 = 18, and the result
			// is clamped to 0..100.
			int p = offset + (int)( (((long)processed)*limit) / estimated );
			return Math.min(offset+limit,Math.max(offset, p));
		}
		return 0;
	}
	
	/**
	 * Calculates the remaining time in ms
	 * @param processed
	 * @return
	 */
	public long remainingTime(int processed) {
		if((processed>0) && (estimated>0) && (startTime>0L) ) {
			long ellapsed = System.currentTimeMillis() - startTime;
			
			// Remaining time
			long timePerEntry = ellapsed/processed;
			// Average time per item times the items left, with integer division; for example,
			// 10500 ms over 4 items gives 2625 ms each, and with 10 estimated the result is 6*2625
			// = 15750. Math.max keeps it at 0 once processed exceeds estimated.
			return Math.max(0, (estimated-processed)*timePerEntry);
		}
		return 0L;
	}
	
	/**
	 * Calculates the rate per second
	 * @param processed
	 * @return
	 */
	public int rate(int processed) {
		long time = System.currentTimeMillis()-startTime;
		// Under one second the raw count is returned; otherwise the count is divided by whole
		// seconds, so 5000 items in 2500 ms gives 5000/2 = 2500, never below 1.
		return (int)(time>1000 ? Math.max(1, (processed/(time/1000))) : processed);
	}
	
	/**
	 * Calculates the instant rate per second
	 * @param processed
	 * @return
	 */
	public int instantRate(int processed) {
		long now = System.currentTimeMillis();
		if(lastTime>0L) {
			long time = now-lastTime;
			long proc = processed-lastProcessed;
			lastTime = now;
			lastProcessed = processed;
			// Same rule as rate, applied to the items and time since the previous sample, which
			// has just been replaced.
			return (int)(time>1000 ? Math.max(1, (proc/(time/1000))) : proc);
		} else {
			lastTime = now;
			lastProcessed = processed;
			return 0;
		}
	}
}
