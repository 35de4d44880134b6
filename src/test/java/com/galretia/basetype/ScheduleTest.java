package com.galretia.basetype;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ScheduleTest
{
	/**
	 * Every schedule built here fires at 6:30, starting on the given day; the month is a
	 * zero-based Calendar constant.
	 */
	private static Schedule schedule(int frequency, int numPeriod, int year, int month, int day)
	{
		Schedule sched = new Schedule();
		sched.setFrequency(frequency);
		sched.setNumPeriod(numPeriod);
		sched.setHour(6);
		sched.setMinute(30);
		sched.setFromYear(year);
		sched.setFromMonth(month);
		sched.setFromDay(day);
		return sched;
	}

	private static Date date(int year, int month, int day, int hour)
	{
		// GregorianCalendar counts months from zero, so callers pass Calendar.MARCH and the like,
		// not 3.
		return new GregorianCalendar(year, month, day, hour, 0).getTime();
	}

	private static Date next(Schedule sched, Date after)
	{
		return sched.getNextSchedule(after).getTime();
	}

	@Test
	public void dailyRunsEveryNDaysFromTheStartDate()
	{
		Schedule sched = schedule(Schedule.DAILY, 2, 2024, Calendar.MARCH, 1);

		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 1, 6, 30).getTime(), next(sched, date(2024, Calendar.FEBRUARY, 20, 12)));
		// runs on the 1st, 3rd, ... 9th, 11th
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 11, 6, 30).getTime(), next(sched, date(2024, Calendar.MARCH, 9, 12)));
	}

	@Test
	public void weeklyRunsOnTheChosenDaysOfEveryNthWeek()
	{
		// Monday and Friday every 2 weeks, from Wednesday 6 March 2024
		Schedule sched = schedule(Schedule.WEEKLY, 2, 2024, Calendar.MARCH, 6);
		// Bit 1 is Monday and bit 5 is Friday, so the mask puts Sunday at bit 0.
		sched.setWeekDays((1 << 1) | (1 << 5));

		// Monday 4 March is before the start
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 8, 6, 30).getTime(), next(sched, date(2024, Calendar.MARCH, 1, 12)));
		// the week of Sunday 10 March is skipped
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 18, 6, 30).getTime(), next(sched, date(2024, Calendar.MARCH, 8, 12)));
	}

	@Test
	public void monthlyRunsOnARelativeOrAbsoluteDay()
	{
		// the last Friday of every month
		Schedule sched = schedule(Schedule.MONTHLY, 1, 2024, Calendar.JANUARY, 15);
		sched.setRelative(true);
		sched.setLast(true);
		// 6 is Calendar.FRIDAY, so the last day follows Calendar's numbering with Sunday as 1, one
		// more than the bit index of the mask above.
		sched.setLastDay(6);
		// 29 March is the last Friday of March and noon is past 6:30, so the next run is 26 April.
		assertEquals(new GregorianCalendar(2024, Calendar.APRIL, 26, 6, 30).getTime(), next(sched, date(2024, Calendar.MARCH, 29, 12)));

		// the 31st of every other month, or the last day of a shorter month
		sched = schedule(Schedule.MONTHLY, 2, 2024, Calendar.FEBRUARY, 1);
		sched.setMonthDay(31);
		// Runs fall in February, April, June and so on; April has only 30 days, so the 31st
		// becomes 30 April.
		assertEquals(new GregorianCalendar(2024, Calendar.APRIL, 30, 6, 30).getTime(), next(sched, date(2024, Calendar.MARCH, 1, 12)));
	}
}
