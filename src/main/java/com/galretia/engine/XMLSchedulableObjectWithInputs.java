/*
 * Reads the scheduling part of an XML element for an object that also carries inputs: a list of
 * schedules, a duration and the time of the last synchronization. loadSchedule fills these three
 * fields in place, and the getters return the same objects. The schedule vector is added to and
 * never cleared, so a second call on the same object appends further schedules to the first ones.
 */
package com.galretia.engine;

import com.galretia.basetype.Duration;
import com.galretia.basetype.Schedule;

import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class XMLSchedulableObjectWithInputs extends XMLObjectWithInputs {

	private static final String SCHEDULELIST = "ScheduleList";

	private static final String LASTSYNCDATE = "lastsyncdate";

	private static final String SCHEDULE = "Schedule";
	
	private static final String DURATION = "Duration";

	/**
	 * The schedule of synchronization.
	 */
	private Vector<Schedule> schedules = new Vector<Schedule>();
	
	private long lastSyncDate = 0;

	private Duration duration = new Duration();
	
	
	public final boolean loadSchedule(Element xmlElement) {
		
		// Look for schedule list
		NodeList scheduleElts = xmlElement.getElementsByTagName(SCHEDULELIST);
		// getElementsByTagName searches every descendant, so only the first ScheduleList found is
		// examined, and it is used only when its parent is this element.
		if (scheduleElts.getLength() > 0 && scheduleElts.item(0).getParentNode() == xmlElement) {
			NodeList scheduleChildrenElts = 
				((Element) scheduleElts.item(0)).getElementsByTagName(SCHEDULE);

			for (int i = 0; i < scheduleChildrenElts.getLength(); i++) {
				Element currScheduleElt = (Element) scheduleChildrenElts.item(i);
				Schedule currSchedule = new Schedule();
				currSchedule.load(currScheduleElt);
				schedules.add(currSchedule);
			}
		}
		// Look for duration
		NodeList durationList = xmlElement.getElementsByTagName(DURATION);
		// Unlike the schedule list, every Duration match is tried in document order until one that
		// is a direct child of this element is found; only that one is loaded.
		for (int i = 0; i < durationList.getLength(); i++) {
			if (durationList.item(i).getParentNode() == xmlElement) {
				duration.load((Element) durationList.item(i));
				break;
			}
		}

		// look for lastSyncDate
		String lastSyncString = xmlElement.getAttribute(LASTSYNCDATE);
		// A missing, empty or non-numeric attribute leaves or sets the date at 0; for example,
		// lastsyncdate="abc" makes parseLong throw, and the value becomes 0.
		if (lastSyncString != null && lastSyncString.length() > 0) {
			try {
				lastSyncDate = Long.parseLong(lastSyncString);
			} catch(NumberFormatException ne) {
				lastSyncDate = 0;
			}
		}
		// A zero date becomes the current time in milliseconds, so a freshly loaded object counts
		// as synchronized now.
		if (lastSyncDate == 0)
			lastSyncDate = new Date().getTime();
		return true;
	}

	/**
	 * @return Returns the schedules.
	 */
	public final Vector<Schedule> getSchedules() {
		return schedules;
	}
	
	public final Duration getDuration() {
		return duration;
	}
	
	public final long getLastSyncDate() {
		return lastSyncDate;
	}

	
	
	
}
