/*
 * Source of time stamps that reports whether it counts wall or CPU time.
 */
package com.pelmerio.commons.util.profiler;

public
interface HighResolutionTimer {
	public static final int WALL_TIME_COUNTER = 0;
	public static final int CPU_TIME_COUNTER = 1;

	int getTimerMode();
	
	long getTime();
}
