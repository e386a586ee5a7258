package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Generalized class for any task that has a hard execution policy that cares
 * about wall clock time (i.e., it runs at a certain time on the 15th of every
 * month, and should not run at any other time or on any other day). A task that
 * should execute at 2:30pm on the 15th of every month would have the following
 * argument values in the constructor: year: null month: null dayOfMonth: 15
 * DayOfWeek: null DayOfWeekInMonth: null hour: 14 minute: 30
 *
 * The subclass would be responsible for implementing the _run() method.
 * The run() method makes sure that the SchedulableTaskStateChangeListener
 * objects are alerted, so subclasses need not worry about this.
 */
public abstract class ChronologicallySchedulableTask extends SchedulableTask {
	// Since this task never runs "at an interval", the superclass just has it
	// described as a negative number
	public static final long SCHEDULE_INTERVAL = -1;

	protected final Integer m_year;

	protected final Integer m_month;

	protected final Integer m_weekOfMonth;

	protected final Integer m_dayOfMonth;

	protected final Integer m_dayOfWeek;

	protected final Integer m_dayOfWeekInMonth;

	protected final Integer m_hourOfDay;

	protected final Integer m_minute;
	
	// Prevents re-running more than once per minute
	private boolean m_justRan = false;

	/**
	 * The list of acceptable values for each argument is given in the Java doc
	 * for the java.util.Calendar object. Any argument that isn't needed for
	 * execution policy can be passed as a null String.
	 * 
	 * @throws IllegalArgumentException
	 *             if dayOfWeek is an invalid Calendar.DAY_OF_WEEK value, or
	 *             if minute is not a number.
	 */
	public ChronologicallySchedulableTask( String year,
			String month,
			String weekOfMonth,
			String dayOfMonth,
			String dayOfWeek,
			String dayOfWeekInMonth,
			String hour,
			String minute ) {
		// A null lastExec makes the base class use the construction time. The negative interval
		// marks the task as not interval-driven.
		super( null, SCHEDULE_INTERVAL );
		Integer currentValue = null;
		try {
			// new Integer throws NumberFormatException for null as well as for non-numeric text,
			// so either one leaves the field null, meaning any value matches.
			currentValue = new Integer( year );
		} catch ( NumberFormatException e ) {
			currentValue = null;
		}
		m_year = currentValue;
		try {
			currentValue = new Integer( month );
		} catch ( NumberFormatException e ) {
			currentValue = null;
		}
		m_month = currentValue;
		try {
			currentValue = new Integer( weekOfMonth );
		} catch ( NumberFormatException e ) {
			currentValue = null;
		}
		m_weekOfMonth = currentValue;
		try {
			currentValue = new Integer( dayOfMonth );
		} catch ( NumberFormatException e ) {
			currentValue = null;
		}
		m_dayOfMonth = currentValue;
		try {
			currentValue = new Integer( dayOfWeek );
			// Anything other than the Calendar day constants throws IllegalArgumentException. The
			// catch below only handles NumberFormatException, so that exception is not caught.
			if ( currentValue.intValue() != Calendar.MONDAY
					&& currentValue.intValue() != Calendar.TUESDAY
					&& currentValue.intValue() != Calendar.WEDNESDAY
					&& currentValue.intValue() != Calendar.THURSDAY
					&& currentValue.intValue() != Calendar.FRIDAY
					&& currentValue.intValue() != Calendar.SATURDAY
					&& currentValue.intValue() != Calendar.SUNDAY ) {
				throw new IllegalArgumentException(
						"Integer value for day of week is not valid Calendar.DAY_OF_WEEK value: "
								+ currentValue );
			}
		} catch ( NumberFormatException e ) {
			// eat this exception, since it just means we don't care what day
			// of the week it is
			currentValue = null;
		}
		m_dayOfWeek = currentValue;
		try {
			currentValue = new Integer( dayOfWeekInMonth );
		} catch ( NumberFormatException e ) {
			currentValue = null;
		}
		m_dayOfWeekInMonth = currentValue;
		try {
			currentValue = new Integer( hour );
		} catch ( NumberFormatException e ) {
			currentValue = null;
		}
		m_hourOfDay = currentValue;
		try {
			// Minute is the only required field. A null or non-numeric minute makes construction
			// fail.
			currentValue = new Integer( minute );
		} catch ( NumberFormatException e ) {
			throw new IllegalArgumentException(
					"Cannot have null minute field since it is the most precise identifier" );
		}
		m_minute = currentValue;
	}

	/**
	 * Subclasses should not override this, but should override the _run()
	 * method.
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Alert all the listeners for this object that
		// its state is about to change
		Iterator<SchedulableTaskStateChangeListener> itr = m_listeners.iterator();
		// Before-run notice. It carries the in-progress state as it was before this run starts.
		while ( itr.hasNext() ) {
			Object currentObject = itr.next();
			try {
				SchedulableTaskStateChangeListener currentListener = (SchedulableTaskStateChangeListener) currentObject;
				currentListener
						.handleStateChangeEvent( new SchedulableTaskStateChangeEventObject(
								this, isInProgress(), true ) );
			} catch ( ClassCastException e ) {
				ThreadLogger
						.getLogger()
						.warn(
								"run: Strange listener found in list: "
										+ currentObject.getClass().getName() );
			}
		}

		// Signal that this object is starting its run and set the
		// last exec to right now.
		setInProgress( true );
		// Set to the start time of this run.
		setLastExec( new java.util.Date() );

		// A failing _run still ends the run below, and its exception is thrown after that.
		RuntimeException failure = null;
		try {
			_run();
		} catch ( RuntimeException e ) {
			failure = e;
		}
		
		// mark this task as just running.
		m_justRan = true;

		// Now that the task has been run, alert listeners that it
		// has been run.
		itr = m_listeners.iterator();
		while ( itr.hasNext() ) {
			Object currentObject = itr.next();
			try {
				SchedulableTaskStateChangeListener currentListener = (SchedulableTaskStateChangeListener) currentObject;
				currentListener
						.handleStateChangeEvent( new SchedulableTaskStateChangeEventObject(
								this, isInProgress(), false ) );
			} catch ( ClassCastException e ) {
				ThreadLogger
						.getLogger()
						.warn(
								"run: Strange listener found in list: "
										+ currentObject.getClass().getName() );
			}
		}

		// Finally, after alerting the listeners, set the in progress flag to
		// false.
		setInProgress( false );
		if ( failure != null ) {
			throw failure;
		}
	}

	/**
	 * Returns true when every configured calendar field matches the current
	 * time and the task is not in progress. After a run, the task is not
	 * executed again within the same minute.
	 */
	@Override
	public final boolean isTimeForExec() {
		ThreadLogger log = ThreadLogger.getLogger();
		if ( isInProgress() ) {
			log.warn( "UNEXPECTED CONDITION: Checked isTimeForExec() on running task" );
		}
		// Current time in the default time zone and locale. All field comparisons below use this
		// calendar.
		Calendar currentTime = new GregorianCalendar();
		
		// Prevent the task from re-running until the minute has passed.
		if (m_justRan) {
			int currentMinute = currentTime.get(Calendar.MINUTE);
			// Blocks re-runs while the clock still shows the scheduled minute. The flag clears on
			// the first check in any other minute, so a 14:30 task runs once during 14:30 however
			// often it is polled.
			if (currentMinute == m_minute) {
				return false;
			} else {
				// reset the flag once the minute has passed
				m_justRan = false;
			}
		} 

		// Every non-null field must equal the current value; null fields are wildcards.
		// Calendar.MONTH is zero-based, so January is 0. For example, dayOfMonth 15, hour 14 and
		// minute 30 match only 14:30 on the 15th.
		if ( ( m_year != null && currentTime.get( Calendar.YEAR ) != m_year.intValue() )
				|| ( m_month != null && currentTime.get( Calendar.MONTH ) != m_month
						.intValue() )
				|| ( m_weekOfMonth != null && currentTime
						.get( Calendar.WEEK_OF_MONTH ) != m_weekOfMonth.intValue() )
				|| ( m_dayOfMonth != null && currentTime
						.get( Calendar.DAY_OF_MONTH ) != m_dayOfMonth.intValue() )
				|| ( m_dayOfWeek != null && currentTime.get( Calendar.DAY_OF_WEEK ) != m_dayOfWeek
						.intValue() )
				|| ( m_dayOfWeekInMonth != null && currentTime
						.get( Calendar.DAY_OF_WEEK_IN_MONTH ) != m_dayOfWeekInMonth
						.intValue() )
				|| ( m_hourOfDay != null && currentTime.get( Calendar.HOUR_OF_DAY ) != m_hourOfDay
						.intValue() )
				|| ( m_minute != null && currentTime.get( Calendar.MINUTE ) != m_minute
						.intValue() ) ) {
			return false;
		}
		// A running task never reports itself due, even when all fields match.
		if ( isInProgress() ) {
			return false;
		}
		return true;
	}

}
