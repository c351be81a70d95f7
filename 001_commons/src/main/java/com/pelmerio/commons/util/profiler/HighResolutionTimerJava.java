/*
 * Wall-clock timer giving System.nanoTime in microseconds, e.g. 5000000123 ns reads as 5000000.
 */
package com.pelmerio.commons.util.profiler;

public
class HighResolutionTimerJava implements HighResolutionTimer {
	@Override
	public int getTimerMode() {
		return WALL_TIME_COUNTER;
	}
	
	@Override
	public long getTime() {
        return System.nanoTime()/1000;
	}
}
