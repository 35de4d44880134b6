/*
 * Holds the state shared by named, schedulable items: a schedule list, a duration, a last sync
 * time, a status, a change flag and a random identifier. Subclasses supply the date, the icon
 * names and their own XML saving, and can call saveDurationSchedule from saveToWalletXML to write
 * the shared part. getNextSchedule turns the schedules into one localized date string. copyFrom
 * takes the schedule, duration and status state from another instance.
 */
package com.galretia.userinterface.models;

import com.galretia.basetype.Duration;
import com.galretia.basetype.Schedule;
import com.galretia.utils.LocaleMessageManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class BaseProperties {

	private static final String	SCHEDULELIST	= "ScheduleList";
	private static final String LASTSYNCDATE = "lastsyncdate";

	private String				name;

	private Vector<Schedule>	scheduleList	= new Vector<Schedule>();

	private long				lastSyncDate			= 0;

	private Duration			duration		= new Duration();

	private String				uniqueId;

	private boolean				bChanged		= false;

	private StatusInfo			status			= new StatusInfo();

	public abstract Date getDate();

	public BaseProperties() {
		super();
		// The identifier is the hex form of a random int with no padding, so it has one to eight
		// digits: nextInt returning 255 gives "ff", and returning -1 gives "ffffffff".
		uniqueId = Integer.toHexString(new Random().nextInt());
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final Vector<Schedule> getScheduleList() {
		return scheduleList;
	}

	public final void setScheduleList(Vector<Schedule> scheduleList) {
		this.scheduleList = scheduleList;
	}

	public final String getNextSchedule(BaseProperties typeParent) {
		String res = null;
		Vector<Calendar> arrayCal;
		Calendar calNext;

		// With no schedules, the message depends on whether the caller passes this object itself
		// as typeParent or some other parent.
		if (scheduleList.size() == 0) {
			if (typeParent == this)
				res = LocaleMessageManager.getInstance().getMessage("$ui.WalletNoSchedule");
			else
				res = LocaleMessageManager.getInstance().getMessage("$ui.FlowSameSchedule");
		}
		else {
			arrayCal = new Vector<Calendar>();

			for (int i = 0; i < scheduleList.size(); i++)
				arrayCal.add(scheduleList.get(i).getNextSchedule());

			// Calendar orders by time, so after sorting, index 0 holds the earliest next
			// occurrence among all schedules.
			Collections.sort(arrayCal);

			calNext = (Calendar) arrayCal.get(0);

			res = LocaleMessageManager.getInstance().getUserDateTimeString(calNext.getTime());

		}
		return res;

	}

	public final Duration getDuration() {
		return duration;
	}

	public final void setDuration(Duration duration) {
		this.duration = duration;
	}

	public abstract void saveToWalletXML(Document document, org.w3c.dom.Element sourceNode);

	public final void saveDurationSchedule(Document document, org.w3c.dom.Element sourceNode) {
		Schedule schedule;
		Element scheduleListTag;

		duration.save(document, sourceNode);

		// The ScheduleList element is written only when there is at least one schedule. The
		// lastsyncdate attribute is always written, as "0" when no sync time was set.
		if (scheduleList.size() > 0) {
			scheduleListTag = document.createElement(SCHEDULELIST);

			for (int i = 0; i < scheduleList.size(); i++) {
				schedule = (Schedule) scheduleList.get(i);
				schedule.save(document, scheduleListTag);
			}
			sourceNode.appendChild(scheduleListTag);
		}

		sourceNode.setAttribute(LASTSYNCDATE, String.valueOf(lastSyncDate));

	}

	public abstract String getIcon32Name();

	public abstract String getIcon16Name();

	public final String getUniqueId() {
		return uniqueId;
	}

	public final void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * @return the bChanged
	 */
	public final boolean isChanged() {
		return bChanged;
	}

	/**
	 * @param changed
	 *            the bChanged to set
	 */
	public final void setChanged(boolean changed) {
		bChanged = changed;
	}

	public final StatusInfo getStatus() {
		return status;
	}

	public final void setStatus(StatusInfo status) {
		this.status = status;
	}

	/**
	 * Schedules and duration get fresh copies, but the status object is shared with pCopy. Name,
	 * identifier, last sync date and change flag keep their current values.
	 */
	public void copyFrom(BaseProperties pCopy) {
		setScheduleList(new Vector<Schedule>());
		Vector<Schedule> scheduleList = pCopy.getScheduleList();
		for (int i = 0; i < scheduleList.size(); i++) {
			getScheduleList().add(((Schedule) scheduleList.get(i)).copy());
		}
		setDuration(pCopy.getDuration().copy());
		setStatus(pCopy.getStatus());
	}

	public final long getLastSyncDate() {
		return lastSyncDate;
	}

	public final void setLastSyncDate(long l) {
		lastSyncDate = l;

	}

}
