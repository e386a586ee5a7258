package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Task started by matching the wall-clock time in a chosen time zone against a schedule, not by a
 * timer. Null fields match any value. The minute is always set, so at most one start per matching
 * minute.
 */
public abstract class TimeZoneAwareChronologicallySchedulableTask extends SchedulableTask
{
	/* (non-Javadoc)
	 * @see com.cydavik.ccnoc.common.java.util.concurrent.scheduler.SchedulableTask#run()
	 */
	public final void run()
	{
		/* notify that we're starting */
		for(Object currentObject : m_listeners)
			try
			{
				// Entries that are not listeners are logged and skipped, so one bad entry does not
				// stop the others from being notified.
				SchedulableTaskStateChangeListener currentListener = (SchedulableTaskStateChangeListener)currentObject;
				// This event is built before setInProgress(true), so it carries the previous
				// in-progress value, normally false.
				currentListener.handleStateChangeEvent(new SchedulableTaskStateChangeEventObject(this, isInProgress(), true));
			}
			catch(ClassCastException e)
			{
				ThreadLogger.getLogger(getClass()).warn("run: Strange listener found in list: " +
														currentObject.getClass().getName());
			}
		
		// The flag is set before _run so a concurrent isTimeForExec sees the task as busy and
		// returns false.
		setInProgress(true);
		setLastExec(new Date());
		// If _run throws, the run still ends below, and the exception is thrown after that.
		RuntimeException failure = null;
		try
		{
			_run();
		}
		catch(RuntimeException e)
		{
			failure = e;
		}
		m_justRan = true; /* for next check, make sure t is less than same minute */
		
		/* notify that we're done */
		for(Object currentObject : m_listeners)
			try
			{
				SchedulableTaskStateChangeListener currentListener = (SchedulableTaskStateChangeListener)currentObject;
				currentListener.handleStateChangeEvent(new SchedulableTaskStateChangeEventObject(this, isInProgress(), false));
			}
			catch(ClassCastException e)
			{
				ThreadLogger.getLogger(getClass()).warn("run: Strange listener found in list: " +
														currentObject.getClass().getName());
			}
		
		// Cleared only after the done notifications, so listeners still see the task as in
		// progress while handling them.
		setInProgress(false);
		if(failure != null)
			throw failure;
	}
	/* 
	 * (non-Javadoc)
	 * @see com.cydavik.ccnoc.common.java.util.concurrent.scheduler.SchedulableTask#isTimeForExec()
	 */
	public final boolean isTimeForExec()
	{
		// After a run, the rest of that minute is blocked. For example, a run from 09:15:03 to
		// 09:15:40 followed by a check at 09:15:50 sees minute 15 and returns false. The block is
		// lifted at the first check in any other minute.
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		boolean result = true;
		
		if(isInProgress())
			log.warn("UNEXPECTED CONDITION: Checked isTimeForExec() on running task");
		
		/* get current time */
		Calendar currentTime = null;
		// A null zone means the JVM default time zone.
		if(m_timezone == null)
			currentTime = new GregorianCalendar();
		else
			currentTime = new GregorianCalendar(m_timezone);
		
		/* if we just ran, make sure we're in a different minute */
		if(m_justRan)
			if(currentTime.get(Calendar.MINUTE) == m_minute)
				return false;
			else
				m_justRan = false;
		
		/* check schedule */
		result = isTimeForExec(currentTime, isInProgress());
		
		return result;
	}
	/**
	 * Every non-null field must equal the matching Calendar field, and a running task never
	 * matches. Calendar.MONTH is zero-based, so 5 means June. DAY_OF_WEEK runs from 1 (Sunday) to
	 * 7.
	 */
	public boolean isTimeForExec(Calendar currentTime, boolean isInProgress)
	{
		boolean result = true;
		
		/* build the scheduled hour and minute on top of the current time */
		Calendar ourTime = (Calendar)currentTime.clone();
		// Hour and minute are set on a clone and read back. A lenient calendar therefore
		// normalizes them, so hour 9 with minute 75 matches 10:15. The other fields are compared
		// raw, so an out-of-range value never matches.
		if(m_hourOfDay != null)
			ourTime.set(Calendar.HOUR_OF_DAY, m_hourOfDay.intValue());
		if(m_minute != null)
			ourTime.set(Calendar.MINUTE, m_minute.intValue());
		
		/* every specified field must match the current time */
		if((m_year != null && currentTime.get(Calendar.YEAR) != m_year.intValue()) ||
		   (m_month != null && currentTime.get(Calendar.MONTH) != m_month.intValue()) ||
		   (m_weekOfMonth != null && currentTime.get(Calendar.WEEK_OF_MONTH) != m_weekOfMonth.intValue()) ||
		   (m_dayOfMonth != null && currentTime.get(Calendar.DAY_OF_MONTH) != m_dayOfMonth.intValue()) ||
		   (m_dayOfWeek != null && currentTime.get(Calendar.DAY_OF_WEEK) != m_dayOfWeek.intValue()) ||
		   (m_dayOfWeekInMonth != null && currentTime.get(Calendar.DAY_OF_WEEK_IN_MONTH) != m_dayOfWeekInMonth.intValue()) ||
		   (m_hourOfDay != null && currentTime.get(Calendar.HOUR_OF_DAY) != ourTime.get(Calendar.HOUR_OF_DAY)) ||
		   (m_minute != null && currentTime.get(Calendar.MINUTE) != ourTime.get(Calendar.MINUTE)) ||
		   isInProgress)
			result = false;
		
		/* done with stuff, tell them what they wanted to know */
		return result;
	}
	/* instance members */
	protected final Integer m_year;
	protected final Integer m_month;
	protected final Integer m_weekOfMonth;
	protected final Integer m_dayOfMonth;
	protected final Integer m_dayOfWeek;
	protected final Integer m_dayOfWeekInMonth;
	protected final Integer m_hourOfDay;
	protected final Integer m_minute;
	/**
	 * True from the end of a run until the first check in a different minute.
	 */
	private boolean m_justRan;
	
	/**
	 * Null means the default zone at each check.
	 */
	protected TimeZone m_timezone = null;
	
	/** specify an interval of -1 because we should not be executed based on a timer */
	public static final long SCHEDULE_INTERVAL = -1;
	/**
	 * Create a new chronological task that is checked against the current time instead of a timer
	 * Values that are null or not integers are ignored, except for the minute which is required
	 * @param year integer string value of year to execute (compared to specific Java fields in Calendar), null to ignore. i.e. 1991
	 * @param month integer string value of month to execute (compared to specific Java fields in Calendar), null to ignore. i.e. 5
	 * @param weekOfMonth which week of month to execute, null to ignore 
	 * @param dayOfMonth integer string value of which day of the month to execute (compared to specific Java fields in Calendar), null to ignore. i.e. 15
	 * @param dayOfWeek integer string value of which day of the week to execute (Calendar.DAY_OF_WEEK value), null to ignore. i.e. 2
	 * @param dayOfWeekInMonth which day num of week of month to execute, null to ignore
	 * @param hour integer string value of which hour of the day to execute (compared to specific Java fields in Calendar), null to ignore. i.e. 9
	 * @param minute integer string value of which minute of hour to execute (compared to specific Java fields in Calendar). i.e. 15
	 * @param timezone timezone of the current time checked against the schedule, null for the default timezone
	 */
	public TimeZoneAwareChronologicallySchedulableTask(String year,
													   String month,
													   String weekOfMonth,
													   String dayOfMonth,
													   String dayOfWeek,
													   String dayOfWeekInMonth,
													   String hour,
													   String minute,
													   TimeZone timezone)
	{
		super(null, TimeZoneAwareChronologicallySchedulableTask.SCHEDULE_INTERVAL);
		
		m_justRan = false;
		Integer currentValue = null;
		
		try
		{
			// new Integer throws NumberFormatException for null or non-numeric text, so either one
			// turns the field into a wildcard. "05" parses as 5.
			currentValue = new Integer(year);
		}
		catch(NumberFormatException e)
		{
			currentValue = null;
		}
		m_year = currentValue;
		
		try
		{
			currentValue = new Integer(month);
		}
		catch(NumberFormatException e)
		{
			currentValue = null;
		}
		m_month = currentValue;
		
		try
		{
			currentValue = new Integer(weekOfMonth);
		}
		catch(NumberFormatException e)
		{
			currentValue = null;
		}
		m_weekOfMonth = currentValue;
		
		try
		{
			currentValue = new Integer(dayOfMonth);
		}
		catch(NumberFormatException e)
		{
			currentValue = null;
		}
		m_dayOfMonth = currentValue;
		
		try
		{
			currentValue = new Integer(dayOfWeek);
			// Only 1 to 7 is accepted. Unlike the other optional fields, a numeric value out of
			// range throws instead of being ignored.
			if(currentValue.intValue() != Calendar.SUNDAY &&
			   currentValue.intValue() != Calendar.MONDAY &&
			   currentValue.intValue() != Calendar.TUESDAY &&
			   currentValue.intValue() != Calendar.WEDNESDAY &&
			   currentValue.intValue() != Calendar.THURSDAY &&
			   currentValue.intValue() != Calendar.FRIDAY &&
			   currentValue.intValue() != Calendar.SATURDAY)
			   throw new IllegalArgumentException("Integer value for day of week is not valid Calendar.DAY_OF_WEEK value: " + currentValue);
		}
		catch(NumberFormatException e)
		{
			currentValue = null;
		}
		m_dayOfWeek = currentValue;
		
		try
		{
			currentValue = new Integer(dayOfWeekInMonth);
		}
		catch(NumberFormatException e)
		{
			currentValue = null;
		}
		m_dayOfWeekInMonth = currentValue;
		
		try
		{
			currentValue = new Integer(hour);
		}
		catch(NumberFormatException e)
		{
			currentValue = null;
		}
		m_hourOfDay = currentValue;
		
		try
		{
			currentValue = new Integer(minute);
		}
		catch(NumberFormatException e)
		{
			// Only parse failure is checked here, so values such as 60 are accepted.
			throw new IllegalArgumentException("Cannot have null minute field since it is the most precise identifier");
		}
		m_minute = currentValue;
		
		m_timezone = timezone;
	}
}
