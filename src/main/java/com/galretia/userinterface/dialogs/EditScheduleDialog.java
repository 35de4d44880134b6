package com.galretia.userinterface.dialogs;

import com.galretia.basetype.Schedule;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Dialog for editing a schedule.
 */
public final class EditScheduleDialog extends OKCancelDialog {

	////////////////////////////////////////////////////////////////////////////////////////
	// BEGIN : Constants for scheduling

	/** Index of PM in the am/pm combo. */
	private static final int PM = 1;

	/** Maximum number of periods. */
	private static final int MAXNUM = 1000;

	/** Minimun Hour hour using am/pm. */
	private static final int MINHOURAMPM = 1;

	/** Maximun hour using am/pm. */
	private static final int MAXHOURAMPM = 12;

	/** Minimun Hour hour using 24h clock. */
	private static final int MINHOUR = 0;

	/** Maximun hour using 24h clock. */
	private static final int MAXHOUR = MAXHOURAMPM * 2 - 1;

	/** Maximun minute in hour. */
	private static final int MAXMINUTE = 59;

	/** Default hour (used to initialize UI). */
	private static final int DEFAULTHOUR = 6;

	/** Default minute (used to initialize UI). */
	private static final int DEFAULTMINUTE = MAXMINUTE - 14;

	/** Maximum number of day per month (used when scheduling on month). */
	private static final int MAXDAYPERMONTH = 31;

	/** Minimun selectable year (used when scheduling on day). */
	private static final int MINYEAR = 2005;

	/** Maximun selectable year (used when scheduling on day). */
	private static final int MAXYEAR = 3000;

	/** Index of the spinner for the number of periods (every n days, weeks,...). */
	private static final int SPINNERNUM = 1;

	/** Index of the combo for frequency grain (day, week, month). */
	private static final int COMBOFREQ = 2;

	/** Index of the spinner for hour of day. */
	private static final int SPINNERHOUR = 3;

	/** Index of the spinner for minute of hour. */
	private static final int SPINNERMIN = 4;

	/** Index of the spinner for hour of day 1-12 when using am/pm. */
	private static final int SPINNERHOURAMPM = 5;

	/** Index of the combo for AM/PM when using hour 1-12am/pm format. */
	private static final int COMBOAMPM = 6;

	/** Index of the spinner for day of month. */
	private static final int SPINNERDAY = 1;

	/** Index of the combo for month of year. */
	private static final int COMBOMONTH = 2;

	/** Index of the spinner for year of date. */
	private static final int SPINNERYEAR = 3;

	// Margins
	/** horizontal margins for week/month dates. */
	private static final int DAYHMARGIN = 15;

	/** vertical margins for week/month dates. */
	private static final int DAYVMARGIN = 5;

	// END : Constants for scheduling
	////////////////////////////////////////////////////////////////////////////////////////

	// Frequency
	/** spinner for frequency (every n days, every n weeks, ...). */
	private Spinner spinNum;

	/** combo for frequency grain (day, week, months). */
	private Combo grainCombo;

	// Hour
	/** spinner for hour in day. */
	private Spinner spinHour;

	/** spinner for minute in hour. */
	private Spinner spinMinute;

	/** spinner for hour in am/pm. */
	private Spinner spinHourAMPM;

	/** combo for am/pm. */
	private Combo ampmCombo;

	// Start Date
	/** spinner for day in month. */
	private Spinner spinDay;

	/** combo for month in year. */
	private Combo monthCombo;

	/** spinner for year. */
	private Spinner spinYear;

	// Weekly

	/** container for the weekly frequency UI. */
	private Composite dWeek;

	/** Vector of checkbox for days of week. */
	private Vector<Button> btDays = new Vector<Button>();

	// Monthly

	/** container for the monthly frequency UI. */
	private Composite dMonth;

	/** button for relative day (last wednesday,...). */
	private Button monthRelative;

	/** button for absolute day (10th,25th,...). */
	private Button monthAbsolute;

	/** combo for (1st/last). */
	private Combo c1;

	/** combo for (day,monday,...). */
	private Combo c2;

	/** spinner for absolute day (10, 25). */
	private Spinner s1;

	/** Stores the Schedule to show in the GUI and change. */
	private Schedule sched = null;

	/**
	 * Constructor of the schedule dialog.
	 * @param parent The shell this should integrated to.
	 */
	public EditScheduleDialog(Shell parent) {
		super(parent, LocaleMessageManager.getInstance().getMessage("$ui.EditSchedule"), "dialog.schedule"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** {@inheritDoc}. */
	@Override
	protected void createDialog(Composite cp) {

		cp.setLayout(new FillLayout());

		GroupDD frequencyGroup = new GroupDD(cp, SWT.NONE, null);
		frequencyGroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.Frequency")); //$NON-NLS-1$
		frequencyGroup.setLayout(new GridLayout(2, false));

		createScheduleChoice(frequencyGroup.getGroup());

		// setSchedule must be called before the contents are built for the schedule to show.
		// Otherwise the defaults from createScheduleChoice stay: every 1 day at 6:45, starting
		// today.
		if (sched != null) {
			updateUI();
		}

		// The dialog closes on OK only if validation passes, and validation also writes the
		// controls into sched.
		getOkButton().addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (validateSchedule()) {
					setAction(SWT.OK);
					close();
				}
			}
		});
	}

	/**
	 * Update the UI with the given Schedule.
	 */
	private void updateUI() {
		// number and grain of time
		spinNum.setSelection(sched.getNumPeriod());
		// Frequency indexes follow freqArray: 0 daily, 1 weekly, 2 monthly.
		grainCombo.select(sched.getFrequency());

		// time of day
		updateHourUI();

		spinMinute.setSelection(sched.getMinute());

		// from date
		spinDay.setSelection(sched.getFromDay());
		// The month is a 0-based index, the same as Calendar.MONTH and monthArray.
		monthCombo.select(sched.getFromMonth());
		spinYear.setSelection(sched.getFromYear());

		// day in week
		if (sched.getFrequency() == 1) {
			// Week days are a bit mask with bit i for btDays[i], Sunday being bit 0; Monday and
			// Friday give 2 + 32 = 34. Boxes are only ever checked here, never cleared.
			int days = sched.getWeekDays();
			for (int i = 0; i < btDays.size(); i++) {
				if ((days & (1 << i)) != 0) {
					btDays.get(i).setSelection(true);
				}

			}
		} else if (sched.getFrequency() == 2) {

			if (sched.isRelative()) {
				monthRelative.setSelection(true);
				monthAbsolute.setSelection(false);

				if (sched.isLast()) {
					// c1 lists Last at index 0 and First at index 1.
					c1.select(0);
				} else {
					c1.select(1);
				}
				// The stored value is the c2 index: 0 is any day, and 1 to 7 are Sunday to
				// Saturday.
				c2.select(sched.getLastDay());

			} else {
				monthRelative.setSelection(false);
				monthAbsolute.setSelection(true);

				s1.setSelection(sched.getMonthDay());

			}
		}

		// A programmatic select() on a Combo sends no selection event, so the weekly or monthly
		// pane has to be shown here.
		updateFrequency();
	}

	private void updateHourUI() {
		// The 12-hour controls are used whenever the am/pm combo exists; otherwise the 24-hour
		// spinner is used.
		if (ampmCombo != null) {
			int hourAMPM = sched.getHour();

			// Maps 0-23 to 1-12 with AM/PM: 0 becomes 12 AM, 12 stays 12 PM, and 15 becomes 3 PM.
			// Hours 1 to 11 keep the combo's current item, which is AM unless changed.
			if (hourAMPM >= MAXHOURAMPM) {
				ampmCombo.select(PM);
				if (hourAMPM > MAXHOURAMPM) {
					hourAMPM -= MAXHOURAMPM;
				}
			} else if (hourAMPM == 0) {
				hourAMPM = MAXHOURAMPM;
			}

			spinHourAMPM.setSelection(hourAMPM);
		} else {
			spinHour.setSelection(sched.getHour());
		}
	}

	/**
	 * Returns false and leaves sched untouched when weekly is chosen with no day checked.
	 * Otherwise it creates sched if needed and writes the fields into it. Fields belonging to a
	 * grain not chosen keep their old values.
	 */
	private boolean validateSchedule() {

		// collect the UI data

		// weekly
		int weekDaysVal = 0;
		if (grainCombo.getSelectionIndex() == 1) {
			for (int i = 0; i < btDays.size(); i++) {
				if (btDays.get(i).getSelection()) {
					// Uses the same bit layout as updateUI.
					weekDaysVal += (1 << i);
				}
			}

			if (weekDaysVal == 0) {
				MessageBox mb = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK | SWT.APPLICATION_MODAL);
				mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.Warning")); //$NON-NLS-1$
				mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.NoWeekDaySelection")); //$NON-NLS-1$
				mb.open();

				return false;
			}
		}

		if (sched == null) {
			sched = new Schedule();
		}

		sched.setNumPeriod(spinNum.getSelection());
		sched.setFrequency(grainCombo.getSelectionIndex());
		sched.setHour(getHourFromUI());

		sched.setMinute(spinMinute.getSelection());

		sched.setFromDay(spinDay.getSelection());
		sched.setFromMonth(monthCombo.getSelectionIndex());
		sched.setFromYear(spinYear.getSelection());

		if (grainCombo.getSelectionIndex() == 1) {
			sched.setWeekDays(weekDaysVal);
		} else if (grainCombo.getSelectionIndex() == 2) {
			if (monthRelative.getSelection()) {
				sched.setRelative(true);
				sched.setLast(c1.getSelectionIndex() == 0);
				sched.setLastDay(c2.getSelectionIndex());
			} else {
				sched.setRelative(false);
				sched.setMonthDay(s1.getSelection());
			}
		}

		return true;
	}

	/**
	 * Inverse of updateHourUI: 12 AM gives 0 and 12 PM gives 12. Any other hour adds 12 for PM, so
	 * 3 PM is 1 * 12 + 3 = 15.
	 */
	private int getHourFromUI() {
		int hour = 0;
		if (ampmCombo != null) {
			if (spinHourAMPM.getSelection() == MAXHOURAMPM) {
				if (ampmCombo.getSelectionIndex() == PM) {
					hour = MAXHOURAMPM;
				}
			} else {
				hour = ampmCombo.getSelectionIndex() * MAXHOURAMPM + spinHourAMPM.getSelection();
			}

		} else {
			hour = spinHour.getSelection();
		}
		return hour;
	}

	private void updateFrequency() {

		// Both panes share one layout area, so at most one is shown; daily shows neither.
		dWeek.setVisible(false);
		dMonth.setVisible(false);

		if (grainCombo.getSelectionIndex() == 1) {
			dWeek.setVisible(true);
		}
		if (grainCombo.getSelectionIndex() == 2) {
			dMonth.setVisible(true);
		}
	}

	private Composite createScheduleChoice(Composite p) {

		Composite main = new Composite(p, SWT.NONE);
		Skinner.getInstance().skinThis(null, main);
		main.setLayout(new FormLayout());

		// The order must keep PM at index 1, matching the PM constant.
		String[] array = new String[] {
				LocaleMessageManager.getInstance().getMessage("$ui.AM"), LocaleMessageManager.getInstance().getMessage("$ui.PM") }; //$NON-NLS-1$ //$NON-NLS-2$

		// This order fixes the 0/1/2 frequency indexes used in updateUI, validateSchedule and
		// updateFrequency.
		String[] freqArray = new String[] {
				LocaleMessageManager.getInstance().getMessage("$ui.Daily"), LocaleMessageManager.getInstance().getMessage("$ui.Weekly"), LocaleMessageManager.getInstance().getMessage("$ui.Monthly") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		String[] monthArray = new String[] {
				LocaleMessageManager.getInstance().getMessage("$ui.January"), LocaleMessageManager.getInstance().getMessage("$ui.Febuary"), LocaleMessageManager.getInstance().getMessage("$ui.March"), LocaleMessageManager.getInstance().getMessage("$ui.April"), LocaleMessageManager.getInstance().getMessage("$ui.May"), LocaleMessageManager.getInstance().getMessage("$ui.June"), LocaleMessageManager.getInstance().getMessage("$ui.July"), LocaleMessageManager.getInstance().getMessage("$ui.August"), LocaleMessageManager.getInstance().getMessage("$ui.September"), LocaleMessageManager.getInstance().getMessage("$ui.October"), LocaleMessageManager.getInstance().getMessage("$ui.November"), LocaleMessageManager.getInstance().getMessage("$ui.December") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$

		// frequency
		HashMap hm = new HashMap();
		// createCompositeLabel fills the map with controls keyed by index. Each lookup below
		// checks the type, so a control missing from the map leaves its field null.
		Composite buildScheduleFreq =
				UIUtil.createCompositeLabel(main, LocaleMessageManager.getInstance().getMessage("$ui.GenericFrequency"), hm); //$NON-NLS-1$

		HashMap hm2 = new HashMap();
		Composite buildScheduleDate =
				UIUtil.createCompositeLabel(main, LocaleMessageManager.getInstance().getMessage("$ui.FromDate"), hm2); //$NON-NLS-1$

		dWeek = createDaysofWeek(main);
		dWeek.setVisible(false);

		dMonth = createDaysofMonth(main);
		dMonth.setVisible(false);

		// number of the frequency

		// every n day/week/month
		if ((hm.get(SPINNERNUM)) instanceof Spinner) {
			spinNum = (Spinner) (hm.get(SPINNERNUM));

			spinNum.setMaximum(MAXNUM);
			spinNum.setMinimum(1);
			spinNum.setSelection(1);
		}

		// choice of the grain : day, week, ...
		if ((hm.get(COMBOFREQ)) instanceof Combo) {
			grainCombo = (Combo) (hm.get(COMBOFREQ));

			grainCombo.setItems(freqArray);
			grainCombo.select(0);
			grainCombo.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					updateFrequency();
				}
			});
		}

		// hour of day
		if ((hm.get(SPINNERHOUR)) instanceof Spinner) {
			spinHour = (Spinner) (hm.get(SPINNERHOUR));

			spinHour.setMinimum(MINHOUR);
			spinHour.setMaximum(MAXHOUR);

			spinHour.setSelection(DEFAULTHOUR);
		}

		// minute inside hour
		if ((hm.get(SPINNERMIN)) instanceof Spinner) {
			spinMinute = (Spinner) (hm.get(SPINNERMIN));

			spinMinute.setMinimum(0);
			spinMinute.setMaximum(MAXMINUTE);

			spinMinute.setSelection(DEFAULTMINUTE);
		}

		// hour (used in case of am/pm)
		if ((hm.get(SPINNERHOURAMPM)) instanceof Spinner) {
			spinHourAMPM = (Spinner) (hm.get(SPINNERHOURAMPM));

			spinHourAMPM.setMinimum(MINHOURAMPM);
			spinHourAMPM.setMaximum(MAXHOURAMPM);

			spinHourAMPM.setSelection(DEFAULTHOUR);
		}

		// am/pm
		if ((hm.get(COMBOAMPM)) instanceof Combo) {
			// A non-null ampmCombo is what switches updateHourUI and getHourFromUI to 12-hour
			// mode.
			ampmCombo = (Combo) (hm.get(COMBOAMPM));

			ampmCombo.setItems(array);
			ampmCombo.select(0);
		}

		// date

		// now
		Date now = new Date();
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(now);

		// day of month
		if ((hm2.get(SPINNERDAY)) instanceof Spinner) {
			spinDay = (Spinner) (hm2.get(SPINNERDAY));

			spinDay.setMinimum(1);
			spinDay.setMaximum(MAXDAYPERMONTH);

			// The start date defaults to today. The day range is 1 to 31 for every month.
			spinDay.setSelection(gc.get(Calendar.DAY_OF_MONTH));
		}

		// month of year
		if ((hm2.get(COMBOMONTH)) instanceof Combo) {
			monthCombo = (Combo) (hm2.get(COMBOMONTH));

			monthCombo.setItems(monthArray);
			// Calendar.MONTH is 0-based, matching the monthArray order.
			monthCombo.select(gc.get(Calendar.MONTH));
		}

		// year
		if ((hm2.get(SPINNERYEAR)) instanceof Spinner) {
			spinYear = (Spinner) (hm2.get(SPINNERYEAR));

			spinYear.setMinimum(MINYEAR);
			spinYear.setMaximum(MAXYEAR);

			spinYear.setSelection(gc.get(Calendar.YEAR));
		}

		// The frequency row sits on top, with the start date row below it. The weekly or monthly
		// pane goes under that, indented 15 px and 5 px lower.
		FormData fd = new FormData();
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		fd.top = new FormAttachment(0, 0);
		buildScheduleFreq.setLayoutData(fd);

		FormData fd2 = new FormData();
		fd2.left = new FormAttachment(0, 0);
		fd2.right = new FormAttachment(100, 0);
		fd2.top = new FormAttachment(buildScheduleFreq, 0);
		buildScheduleDate.setLayoutData(fd2);

		FormData fd3 = new FormData();
		fd3.left = new FormAttachment(0, DAYHMARGIN);
		fd3.right = new FormAttachment(100, 0);
		fd3.top = new FormAttachment(buildScheduleDate, DAYVMARGIN);
		fd3.bottom = new FormAttachment(100, 0);
		dWeek.setLayoutData(fd3);

		// Sharing one FormData places both panes over each other, and updateFrequency keeps only
		// one visible.
		dMonth.setLayoutData(fd3);

		return main;
	}

	private Composite createDaysofWeek(Composite p) {

		Composite weekComposite = new Composite(p, SWT.NONE);
		Skinner.getInstance().skinThis(null, weekComposite);
		weekComposite.setLayout(new GridLayout(2, false));

		// The Sunday to Saturday order makes each button's index its bit in the week-day mask.
		String[] days = new String[] {
				"$ui.Sunday", "$ui.Monday", "$ui.Tuesday", "$ui.Wednesday", "$ui.Thursday", "$ui.Friday", "$ui.Saturday" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

		for (String d : days) {
			Button bt = new Button(weekComposite, SWT.CHECK);
			Skinner.getInstance().skinThis(null, bt);
			bt.setText(LocaleMessageManager.getInstance().getMessage(d));

			btDays.add(bt);
		}

		return weekComposite;
	}

	private Composite createDaysofMonth(Composite p) {

		Composite monthComposite = new Composite(p, SWT.NONE);
		monthComposite.setLayout(new GridLayout(2, false));

		monthRelative = new Button(monthComposite, SWT.RADIO);
		Skinner.getInstance().skinThis(null, monthRelative);
		// Relative is the default monthly choice.
		monthRelative.setSelection(true);

		HashMap hm = new HashMap();
		UIUtil.createCompositeLabel(
				monthComposite, LocaleMessageManager.getInstance().getMessage("$ui.RelativeDayMonth"), hm); //$NON-NLS-1$

		// Keys 1 and 2 are the two combos of the relative line.
		if ((hm.get(1)) instanceof Combo) {

			String[] monthRel1 = new String[] {
					LocaleMessageManager.getInstance().getMessage("$ui.Last"), LocaleMessageManager.getInstance().getMessage("$ui.First") }; //$NON-NLS-1$ //$NON-NLS-2$

			c1 = (Combo) (hm.get(1));
			c1.setItems(monthRel1);
			c1.select(0);
		}

		if ((hm.get(2)) instanceof Combo) {

			String[] monthRel2 = new String[] {
					LocaleMessageManager.getInstance().getMessage("$ui.day"), LocaleMessageManager.getInstance().getMessage("$ui.Sunday"), LocaleMessageManager.getInstance().getMessage("$ui.Monday"), LocaleMessageManager.getInstance().getMessage("$ui.Tuesday"), LocaleMessageManager.getInstance().getMessage("$ui.Wednesday"), LocaleMessageManager.getInstance().getMessage("$ui.Thursday"), LocaleMessageManager.getInstance().getMessage("$ui.Friday"), LocaleMessageManager.getInstance().getMessage("$ui.Saturday") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

			c2 = (Combo) (hm.get(2));
			c2.setItems(monthRel2);
			c2.select(0);
		}

		// absolute
		monthAbsolute = new Button(monthComposite, SWT.RADIO);
		Skinner.getInstance().skinThis(null, monthAbsolute);
		monthAbsolute.setSelection(false);

		HashMap hm2 = new HashMap();
		UIUtil.createCompositeLabel(monthComposite, LocaleMessageManager.getInstance().getMessage("$ui.AbsoluteMonth"), hm2); //$NON-NLS-1$

		// Key 1 is the day spinner of the absolute line.
		if ((hm2.get(1)) instanceof Spinner) {
			s1 = (Spinner) (hm2.get(1));
			s1.setMinimum(1);
			s1.setMaximum(MAXDAYPERMONTH);
		}

		return monthComposite;
	}

	/**
	 * Get the schedule edited by this dialog.
	 * @return the resulting Schedule.
	 */
	public Schedule getSchedule() {
		// Null until a schedule is set or OK is accepted. When one was set, this is that same
		// object, changed in place only if OK validated.
		return sched;
	}

	/**
	 * Sets the schedule to show in this dialog.
	 * @param _sched the Schedule to set to this dialog.
	 */
	public void setSchedule(Schedule _sched) {

		// Read only when the contents are built, so this must be called before opening. The given
		// object itself is edited on OK.
		sched = _sched;
	}
}
