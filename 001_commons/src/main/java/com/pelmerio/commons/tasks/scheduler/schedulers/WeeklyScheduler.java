/*
 * Computes the next run time of a task on one fixed weekday at a fixed hour and minute. The three
 * fields are set through the setters or the chained builder methods, and isValid checks their
 * ranges. _computeNextExecution takes the day of minDate with its time replaced, then walks
 * forward one day at a time until the weekday matches and isValidNextDate accepts the date.
 */
package com.pelmerio.commons.tasks.scheduler.schedulers;

import com.pelmerio.commons.tasks.scheduler.ScheduledTask;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class WeeklyScheduler extends AbstractScheduler<WeeklyScheduler> {

	private int weekDay;
	private int hour;
	private int min;

	public int getWeekDay() {
		return weekDay;
	}

	public void setWeekDay(int weekDay) {
		this.weekDay = weekDay;
	}

	public WeeklyScheduler weekDay(int weekDay) {
		this.weekDay = weekDay;
		return this;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public WeeklyScheduler hour(int hour) {
		this.hour = hour;
		return this;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public WeeklyScheduler min(int min) {
		this.min = min;
		return this;
	}

	@Override
	protected boolean isValid() {
		return ((weekDay >= Calendar.SUNDAY) && (weekDay <= Calendar.SATURDAY)) && ((hour >= 0) && (hour <= 23)) &&
				((min >= 0) && (min <= 59));
	}

	@Override
	protected Date _computeNextExecution(ScheduledTask task, Date minDate) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(minDate);
		calendar.set(Calendar.HOUR_OF_DAY, getHour());
		calendar.set(Calendar.MINUTE, getMin());
		calendar.set(Calendar.SECOND, 0);
		// The loop ends only through the return. For example, minDate Wednesday 10:00 with Monday
		// 09:00 becomes Wednesday 09:00 and steps forward to Monday 09:00. Milliseconds keep
		// minDate's value.
		while (true) {
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			if (dayOfWeek == getWeekDay()) {
				Date dt = calendar.getTime();
				if (isValidNextDate(task, dt, minDate)) {
					return dt;
				}
			}
			calendar.add(Calendar.DATE, 1);
		}
	}
}
