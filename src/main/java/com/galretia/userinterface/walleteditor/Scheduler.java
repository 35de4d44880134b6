package com.galretia.userinterface.walleteditor;

import com.galretia.basetype.Schedule;
import com.galretia.utils.MessageStack;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * This class is a Timer class that will start new timer depending on given
 * schedules.
 */
public final class Scheduler {

	private Vector<Schedule> scheduleList;

	private boolean active = false;

	private Timer schedulerTimer;

	/**
	 * Constructor
	 * 
	 * @param scheduleList
	 *            list of schedule used by this Scheduler
	 */
	public Scheduler(Vector<Schedule> scheduleList) {
		super();
		this.scheduleList = scheduleList;
	}

	/**
	 * Schedules the given task, either now or at the next schedule.
	 * 
	 * @return <code>true</code> if the task has been scheduled,
	 *         <code>false</code> else
	 */
	public boolean start(TimerTask timerTask, boolean onOpen) {

		// Cancels any running timer before a new schedule is set.
		stop();

		if (onOpen) {
			MessageStack.getInstance().addText("Schedule On Open!!");
			if (scheduleNow(timerTask)) {
				active = true;
			}
		} else {
			if (scheduleNext(timerTask)) {
				active = true;
			}
		}

		// Stays false when no schedule could be found, leaving the scheduler inactive.
		return active;
	}

	public boolean scheduleNext(TimerTask timerTask) {
		if (timerTask != null) {
			// Calculate the next schedule we are going to use
			Calendar calendar = getNextSchedule();

			// Found one
			if (calendar != null) {
				// First stop to avoid multiple schedule
				if (schedulerTimer != null) schedulerTimer.cancel();

				// A cancelled Timer accepts no more tasks, so a new one is made each time; its
				// thread runs until cancelled.
				schedulerTimer = new Timer();

				// Got a schedule
				schedulerTimer.schedule(timerTask, calendar.getTime());

				return true;
			}
		}

		return false;
	}

	public boolean scheduleNow(TimerTask timerTask) {
		if (timerTask != null) {
			// Schedule at the current time
			Calendar calendar = new GregorianCalendar();

			if (calendar != null) {
				// First stop to avoid multiple schedule
				if (schedulerTimer != null) schedulerTimer.cancel();

				schedulerTimer = new Timer();

				// Got a schedule
				schedulerTimer.schedule(timerTask, calendar.getTime());

				return true;
			}
		}

		return false;
	}

	/**
	 * Detect if we missed one or more schedule
	 * 
	 * @return <code>true</code> if we missed one schedule <code>false</code>
	 *         else
	 */
	public boolean isLastScheduleMissed(long lastRefreshDate) {
		Calendar lastMissedCalendar = null;

		// Check in all schedule what it the optimum one regarding to last
		// refresh date
		if (scheduleList != null) {
			Date lastRefreshDateObject = new Date(lastRefreshDate);

			for (Schedule schedule : scheduleList) {
				// Get the next schedule date
				Calendar calendar = schedule
						.getNextSchedule(lastRefreshDateObject);

				// Keeps the earliest next occurrence after the last refresh over all schedules.
				if ((lastMissedCalendar == null || calendar
						.before(lastMissedCalendar))) {
					// Keep the earliest one
					lastMissedCalendar = calendar;
				}
			}
		}

		// Check the next time a schedule will be launched

		// Calculate the next schedule we should have use now
		Calendar lastAskedCalendar = getNextSchedule();

		if (lastMissedCalendar != null && lastAskedCalendar != null) {
			// An occurrence after the last refresh that comes before the next one from now was
			// missed. Daily 08:00, last refresh yesterday 07:00: yesterday 08:00 is before
			// tomorrow 08:00, so true.
			if (lastMissedCalendar.before(lastAskedCalendar)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * This method will look inside all schedules given from constructor, use
	 * the first schedule on/after now
	 * 
	 * @return The date of discovered schedule. <code>null</code> if no schedule
	 *         exist.
	 */
	public Calendar getNextSchedule() {

		Calendar lastCalendar = null;

		// Check in all schedule what it the optimum one
		if (scheduleList != null) {

			for (Schedule schedule : scheduleList) {

				Calendar calendar = schedule.getNextSchedule();

				// Each schedule must return a non-null calendar here, or before throws.
				if ((lastCalendar == null || calendar.before(lastCalendar))) {
					// Keep the earliest one
					lastCalendar = calendar;
				}
			}
		}

		return lastCalendar;
	}

	/**
	 * This method will stop the inside timer. After that no timed action will
	 * happen.
	 */
	public void stop() {
		if (active && schedulerTimer != null) {
			schedulerTimer.cancel();
			active = false;
		}
	}

	/**
	 * This method tell us if current timed action is active or not
	 */
	public boolean isActive() {
		return active;
	}
}
