/*
 * Works out when a wallet or flow synchronization runs next, and stores its settings as attributes
 * of a Schedule XML element. The fields hold the rule. getNextSchedule builds a start time in the
 * system zone from the zero-based start month, the start day and hour:minute. It passes that start
 * and the reference time to one of three step functions, chosen by frequency. Each returns the
 * first run strictly after the reference and never before the start. load and save share the same
 * attribute names, so a saved schedule reloads with the same fields, and toString builds a
 * localized summary.
 */
package com.galretia.basetype;

import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.XMLHelper;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A synchronization schedule of a wallet or of a flow.
 * <p>
 * <p>It runs every <code>numPeriod</code> days, weeks or months at <code>hour:minute</code>,
 * from a start date. A weekly schedule runs on the days of its <code>weekDays</code> mask
 * (bit 0 = Sunday). A monthly schedule runs on a day of the month, or on the first or last
 * day (or Sunday...Saturday) of the month.
 */
public final class Schedule extends XMLLoadableObject
{
	/**
	 * Frequency codes, also used by toString as indexes into FREQSTR; getNextSchedule treats any
	 * value other than WEEKLY or MONTHLY as daily.
	 */
	public static final int DAILY	= 0 ;
	public static final int WEEKLY	= 1 ;
	public static final int MONTHLY	= 2 ;

	public static final String SCHEDULE			= "Schedule" ;

	public static final String FREQUENCYATTR	= "frequency" ;
	public static final String NUMPERIODATTR	= "numperiod" ;
	public static final String HOURATTR			= "hour" ;
	public static final String MINUTEATTR		= "minute" ;
	public static final String FROMDAYATTR		= "fromday" ;
	public static final String FROMMONTHATTR	= "frommonth" ;
	public static final String FROMYEARATTR		= "fromyear" ;
	public static final String WEEKDAYSATTR		= "weekdays" ;
	public static final String RELATIVEATTR		= "relative" ;
	public static final String LASTATTR			= "last" ;
	public static final String LASTDAYATTR		= "lastday" ;
	public static final String MONTHDAYATTR		= "monthday" ;

	private static final String[] FREQSTR = { "$ui.Daily", "$ui.Weekly", "$ui.Monthly" } ;

	/**
	 * Index 0 is the plain day used when lastDay is 0, and indexes 1..7 are Sunday..Saturday, so
	 * weekDays bit i maps to DAYSTR[i + 1].
	 */
	private static final String[] DAYSTR = { "$ui.day", "$ui.Sunday", "$ui.Monday", "$ui.Tuesday", "$ui.Wednesday",
				"$ui.Thursday", "$ui.Friday", "$ui.Saturday" } ;

	private static final int DAYSINWEEK = 7 ;

	private int frequency = DAILY ;
	/**
	 * Step between runs in days, weeks or months; every step function divides by it, so it must be
	 * at least 1.
	 */
	private int numPeriod = 1 ;
	private int hour ;
	private int minute ;
	private int fromDay ;
	/**
	 * Zero-based as in Calendar.MONTH (0 = January), while fromDay is one-based.
	 */
	private int fromMonth ;
	private int fromYear ;
	/**
	 * Bit i set means weekday i runs, with Sunday = 0 and Saturday = 6; 0 means the weekday of the
	 * start date.
	 */
	private int weekDays ;
	/**
	 * Monthly only: relative picks the first day, or the last when last is set, being either a
	 * calendar day (lastDay 0) or a weekday (lastDay 1..7 = Sunday..Saturday); otherwise monthDay
	 * is used, clipped to the month's length.
	 */
	private boolean relative ;
	private boolean last = true ;
	private int lastDay ;
	private int monthDay = 1 ;

/**
 * Construct a daily schedule at midnight, starting today.
 */
	public Schedule()
	{
		// The start date defaults to today, with the month kept zero-based to match fromMonth.
		Calendar today = new GregorianCalendar() ;
		fromDay = today.get(Calendar.DAY_OF_MONTH) ;
		fromMonth = today.get(Calendar.MONTH) ;
		fromYear = today.get(Calendar.YEAR) ;
	}

	@Override
	public boolean load(Element xmlElem)
	{
		// A missing attribute falls back to the default given; the start date keeps the
		// constructor's values, that is today.
		frequency = XMLHelper.getIntegerAttribute(xmlElem, FREQUENCYATTR, DAILY) ;
		numPeriod = XMLHelper.getIntegerAttribute(xmlElem, NUMPERIODATTR, 1) ;
		hour = XMLHelper.getIntegerAttribute(xmlElem, HOURATTR) ;
		minute = XMLHelper.getIntegerAttribute(xmlElem, MINUTEATTR) ;
		fromDay = XMLHelper.getIntegerAttribute(xmlElem, FROMDAYATTR, fromDay) ;
		fromMonth = XMLHelper.getIntegerAttribute(xmlElem, FROMMONTHATTR, fromMonth) ;
		fromYear = XMLHelper.getIntegerAttribute(xmlElem, FROMYEARATTR, fromYear) ;
		weekDays = XMLHelper.getIntegerAttribute(xmlElem, WEEKDAYSATTR) ;
		relative = XMLHelper.getBooleanAttribute(xmlElem, RELATIVEATTR) ;
		last = XMLHelper.getBooleanAttribute(xmlElem, LASTATTR, true) ;
		lastDay = XMLHelper.getIntegerAttribute(xmlElem, LASTDAYATTR) ;
		monthDay = XMLHelper.getIntegerAttribute(xmlElem, MONTHDAYATTR, 1) ;
		// Always true; no value is range-checked.
		return true ;
	}

/**
 * Save this schedule as a <code>Schedule</code> child of the schedule list.
 * 
 * @param dom the document.
 * @param scheduleList the element of the schedule list.
 */
	public void save(Document dom, Element scheduleList)
	{
		Element schedule = dom.createElement(SCHEDULE) ;
		// Every field is written as decimal or true/false text, under the names that load reads.
		schedule.setAttribute(FREQUENCYATTR, Integer.toString(frequency)) ;
		schedule.setAttribute(NUMPERIODATTR, Integer.toString(numPeriod)) ;
		schedule.setAttribute(HOURATTR, Integer.toString(hour)) ;
		schedule.setAttribute(MINUTEATTR, Integer.toString(minute)) ;
		schedule.setAttribute(FROMDAYATTR, Integer.toString(fromDay)) ;
		schedule.setAttribute(FROMMONTHATTR, Integer.toString(fromMonth)) ;
		schedule.setAttribute(FROMYEARATTR, Integer.toString(fromYear)) ;
		schedule.setAttribute(WEEKDAYSATTR, Integer.toString(weekDays)) ;
		schedule.setAttribute(RELATIVEATTR, Boolean.toString(relative)) ;
		schedule.setAttribute(LASTATTR, Boolean.toString(last)) ;
		schedule.setAttribute(LASTDAYATTR, Integer.toString(lastDay)) ;
		schedule.setAttribute(MONTHDAYATTR, Integer.toString(monthDay)) ;

		scheduleList.appendChild(schedule) ;
	}

	public Schedule copy()
	{
		// The constructor fills in today's start date, which the lines below overwrite.
		Schedule sched = new Schedule() ;
		sched.frequency = frequency ;
		sched.numPeriod = numPeriod ;
		sched.hour = hour ;
		sched.minute = minute ;
		sched.fromDay = fromDay ;
		sched.fromMonth = fromMonth ;
		sched.fromYear = fromYear ;
		sched.weekDays = weekDays ;
		sched.relative = relative ;
		sched.last = last ;
		sched.lastDay = lastDay ;
		sched.monthDay = monthDay ;
		return sched ;
	}

/**
 * Get the next run of this schedule after now.
 * 
 * @return the date of the next run.
 */
	public Calendar getNextSchedule()
	{
		return getNextSchedule(new Date()) ;
	}

/**
 * Get the first run of this schedule after the given date, and not before the start date.
 * 
 * @param after the date after which to look.
 * 
 * @return the date of the run.
 */
	public Calendar getNextSchedule(Date after)
	{
		ZoneId zone = ZoneId.systemDefault() ;
		// The Date is read in the system default zone, and the result is converted back in the
		// same zone.
		LocalDateTime ref = LocalDateTime.ofInstant(after.toInstant(), zone) ;
		// the day spinner allows a day past the end of the month: it rolls over as in a Calendar
		LocalDateTime start = LocalDate.of(fromYear, 1, 1).plusMonths(fromMonth).plusDays(fromDay - 1).atTime(hour, minute) ;

		LocalDateTime next ;
		if ( frequency == WEEKLY )
			next = getNextWeekly(start, ref) ;
		else if ( frequency == MONTHLY )
			next = getNextMonthly(start, ref) ;
		else
			next = getNextDaily(start, ref) ;

		return GregorianCalendar.from(next.atZone(zone)) ;
	}

	private LocalDateTime getNextDaily(LocalDateTime start, LocalDateTime ref)
	{
		// Before the start, the first run is the start itself.
		if ( ref.isBefore(start) )
			return start ;

		// The days since the start, rounded down to a multiple of numPeriod, give the last run day
		// not after ref's day, and one more period is added if that run is not later than ref.
		// Example: start Jan 1 08:00, numPeriod 3, ref Jan 5 10:00 gives 4 days, rounded to 3, so
		// Jan 4 08:00; that is not after ref, so the result is Jan 7 08:00.
		long days = ChronoUnit.DAYS.between(start.toLocalDate(), ref.toLocalDate()) ;
		LocalDateTime next = start.plusDays(days - days % numPeriod) ;
		if ( !next.isAfter(ref) )
			next = next.plusDays(numPeriod) ;
		return next ;
	}

	private LocalDateTime getNextWeekly(LocalDateTime start, LocalDateTime ref)
	{
		// no day chosen: the weekday of the start date
		int days = weekDays ;
		// DayOfWeek numbers run from Monday 1 to Sunday 7, and % 7 maps Sunday to 0, so a
		// Wednesday start gives bit 3 (mask 8).
		if ( days == 0 )
			days = 1 << (start.getDayOfWeek().getValue() % DAYSINWEEK) ;

		// Weeks are counted as Sunday-started weeks from the start's week; with numPeriod 2 only
		// weeks 0, 2, 4... run.
		LocalDate firstWeek = getWeekStart(start.toLocalDate()) ;
		LocalDate day = ref.isBefore(start) ? start.toLocalDate() : ref.toLocalDate() ;
		// Days are tried one by one from the later of ref's date and the start date. The loop ends
		// only on a day that is in the mask, falls in a running week and comes after ref, so the
		// mask needs one of its seven low bits set.
		while ( true )
		{
			LocalDateTime next = day.atTime(hour, minute) ;
			long week = ChronoUnit.WEEKS.between(firstWeek, getWeekStart(day)) ;
			if ( (days & (1 << (day.getDayOfWeek().getValue() % DAYSINWEEK))) != 0
					&& week % numPeriod == 0 && next.isAfter(ref) )
				return next ;
			day = day.plusDays(1) ;
		}
	}

	private LocalDateTime getNextMonthly(LocalDateTime start, LocalDateTime ref)
	{
		YearMonth firstMonth = YearMonth.from(start) ;
		// The months from the start's month to ref's month, rounded down to a multiple of
		// numPeriod, give the first candidate month; when ref is before the start, the search
		// begins at the start's month.
		long months = ref.isBefore(start) ? 0 : ChronoUnit.MONTHS.between(firstMonth, YearMonth.from(ref)) ;
		YearMonth month = firstMonth.plusMonths(months - months % numPeriod) ;
		while ( true )
		{
			LocalDateTime next = getDayInMonth(month).atTime(hour, minute) ;
			// The start check drops a run day that falls earlier in the start's month: a start of
			// Jan 15 with monthDay 10 gives Jan 10, which is rejected, then Feb 10.
			if ( next.isAfter(ref) && !next.isBefore(start) )
				return next ;
			month = month.plusMonths(numPeriod) ;
		}
	}

	private LocalDate getDayInMonth(YearMonth month)
	{
		if ( !relative )
			return month.atDay(Math.min(monthDay, month.lengthOfMonth())) ;

		if ( lastDay == 0 )
			return last ? month.atEndOfMonth() : month.atDay(1) ;

		// lastDay 2 gives SUNDAY.plus(1) = MONDAY, and last then chooses the last or the first
		// Monday of the month.
		DayOfWeek dow = DayOfWeek.SUNDAY.plus(lastDay - 1) ;
		return month.atDay(1).with(last ? TemporalAdjusters.lastInMonth(dow) : TemporalAdjusters.firstInMonth(dow)) ;
	}

	/**
	 * Sunday's value is 7, and 7 % 7 is 0, so a Sunday is its own week start; a Wednesday (3) goes
	 * back three days.
	 */
	private static LocalDate getWeekStart(LocalDate day)
	{
		// weeks start on Sunday
		return day.minusDays(day.getDayOfWeek().getValue() % DAYSINWEEK) ;
	}

	public String toString()
	{
		LocaleMessageManager lmm = LocaleMessageManager.getInstance() ;
		// Example: weekly, numPeriod 2, weekDays 34 (bits 1 and 5) at 8:05 gives the Weekly
		// message, " (2) - ", the Monday and Friday messages joined by ", ", then " - 08:05". With
		// weekDays 0 no day is listed.
		StringBuffer res = new StringBuffer(lmm.getMessage(FREQSTR[frequency])) ;

		if ( numPeriod > 1 )
			res.append(" (").append(numPeriod).append(')') ;

		if ( frequency == WEEKLY )
		{
			String sep = " - " ;
			for ( int i = 0 ; i < DAYSINWEEK ; i++ )
				if ( (weekDays & (1 << i)) != 0 )
				{
					res.append(sep).append(lmm.getMessage(DAYSTR[i + 1])) ;
					sep = ", " ;
				}
		}
		else if ( frequency == MONTHLY )
		{
			res.append(" - ") ;
			// Relative: the First or Last message followed by the DAYSTR entry for lastDay;
			// otherwise the day number.
			if ( relative )
				res.append(lmm.getMessage(last ? "$ui.Last" : "$ui.First")).append(' ').append(lmm.getMessage(DAYSTR[lastDay])) ;
			else
				res.append(monthDay) ;
		}

		// Hour and minute are padded to two digits.
		res.append(" - ").append(LocaleMessageManager.integerToString(hour, 2)).append(':')
				.append(LocaleMessageManager.integerToString(minute, 2)) ;
		return res.toString() ;
	}

	public int getFrequency()
	{
		return frequency;
	}

	/**
	 * Setters store values as given, with no check; getNextSchedule and toString rely on the
	 * ranges noted on the fields.
	 */
	public void setFrequency(int frequency)
	{
		this.frequency = frequency;
	}

	public int getNumPeriod()
	{
		return numPeriod;
	}

	public void setNumPeriod(int numPeriod)
	{
		this.numPeriod = numPeriod;
	}

	public int getHour()
	{
		return hour;
	}

	public void setHour(int hour)
	{
		this.hour = hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public void setMinute(int minute)
	{
		this.minute = minute;
	}

	public int getFromDay()
	{
		return fromDay;
	}

	public void setFromDay(int fromDay)
	{
		this.fromDay = fromDay;
	}

	public int getFromMonth()
	{
		return fromMonth;
	}

	public void setFromMonth(int fromMonth)
	{
		// Zero-based, as in fromMonth.
		this.fromMonth = fromMonth;
	}

	public int getFromYear()
	{
		return fromYear;
	}

	public void setFromYear(int fromYear)
	{
		this.fromYear = fromYear;
	}

	public int getWeekDays()
	{
		return weekDays;
	}

	public void setWeekDays(int weekDays)
	{
		// Bit mask with bit 0 = Sunday; 0 falls back to the start's weekday.
		this.weekDays = weekDays;
	}

	public boolean isRelative()
	{
		return relative;
	}

	public void setRelative(boolean relative)
	{
		this.relative = relative;
	}

	public boolean isLast()
	{
		return last;
	}

	public void setLast(boolean last)
	{
		this.last = last;
	}

	public int getLastDay()
	{
		return lastDay;
	}

	public void setLastDay(int lastDay)
	{
		// 0 for a calendar day, 1..7 for Sunday..Saturday.
		this.lastDay = lastDay;
	}

	public int getMonthDay()
	{
		return monthDay;
	}

	public void setMonthDay(int monthDay)
	{
		this.monthDay = monthDay;
	}
}
