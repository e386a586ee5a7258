package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Base class for all tasks that run by the Scheduler. New tasks that wish to
 * be run by the Scheduler should extend this class and implement _run() with
 * the business logic of the task. run() alerts the registered
 * SchedulableTaskStateChangeListener objects before and after the task runs,
 * and keeps the in-progress flag and the last execution time up to date.
 * isTimeForExec() checks that the current time is at least one interval
 * period past lastExec.
 */
public abstract class SchedulableTask
      implements Runnable {
	/**
	 * This task's last execution time, as derived by calling new Date().getTime
	 * ()
	 */
	protected Timestamp m_lastExec;

	/**
	 * The interval between this task's executions, in milliseconds.
	 */
	protected long m_interval;

	/**
	 * True while this task is running.
	 */
	protected boolean m_inProgress;

	/**
	 * A set, so registering the same listener twice notifies it once. Notification order is
	 * unspecified.
	 */
	protected final HashSet<SchedulableTaskStateChangeListener> m_listeners = new HashSet<SchedulableTaskStateChangeListener>();

	public SchedulableTask(Timestamp lastExec, long interval) {
		if (lastExec == null) {
			// A null lastExec counts as a run at construction, so the first run is due one
			// interval later.
			this.m_lastExec = new Timestamp(System.currentTimeMillis());
		} else {
			this.m_lastExec = lastExec;
		}
		this.m_interval = interval;
		this.m_inProgress = false;
	}

	public void run() {
		// Captured before listeners run, so the lag check and lastExec use the moment run was
		// entered.
		long run_time = System.currentTimeMillis();
		
		// Alert all the listeners for this object that
		// its state is about to change
		Iterator<SchedulableTaskStateChangeListener> itr = m_listeners
		      .iterator();
		while (itr.hasNext()) {
			Object currentObject = itr.next();

			try {
				SchedulableTaskStateChangeListener currentListener = (SchedulableTaskStateChangeListener) currentObject;
				currentListener
				      .handleStateChangeEvent(new SchedulableTaskStateChangeEventObject(
				            this, isInProgress(), true));
			} catch (ClassCastException e) {
				ThreadLogger
				      .getLogger()
				      .warn(
				            "SchedulableTask.run: Strange listener found in list: "
				                  + currentObject.getClass().getName());
			}
		}

		try {
			// Signal that this object is starting its run and set the
			// last exec to right now.
			setInProgress(true);

			// How far past the planned time this run started. For example, lastExec at 12:00:00
			// with a 60000 ms interval and a start at 12:01:15 gives a lag of 15000 ms, which is
			// over 10 s and triggers the warning.
			long lag = (run_time-((getLastExec().getTime())+getInterval()));
			if (getLastExec().getTime() != 0 && lag>10000)
				ThreadLogger.getLogger().warn("this schedulable task is lagging behind interval, latest lag: "+lag);

			// lastExec records the start, so the next interval counts from the start of a run, not
			// its end.
			setLastExec(new java.util.Date(run_time));
			
			_run();
	
			// Now that the task has been run and completed (without any
			// exceptions), alert listeners that it has been run.
			itr = m_listeners.iterator();
			// After-run notices go out only if _run returns normally. The finally block clears the
			// in-progress flag either way.
			while (itr.hasNext()) {
				Object currentObject = itr.next();
	
				try {
					SchedulableTaskStateChangeListener currentListener = (SchedulableTaskStateChangeListener) currentObject;
					currentListener
					      .handleStateChangeEvent(new SchedulableTaskStateChangeEventObject(
					            this, isInProgress(), false));
				} catch (ClassCastException e) {
					ThreadLogger
					      .getLogger()
					      .warn(
					            "SchedulableTask.run: Strange listener found in list: "
					                  + currentObject.getClass().getName());
				}
			}
		} finally {
			// Finally, after alerting the listeners, set the in progress flag to
			// false.
			setInProgress(false);
		}
	}

	/**
	 * This should be implemented for the business logic of the task. This
	 * method is protected as it should never be called directly. run() should
	 * be called in that case.
	 */
	protected abstract void _run();

	@Override
	public abstract String toString();

	public final boolean isInProgress() {
		return this.m_inProgress;
	}

	public final java.sql.Timestamp getLastExec() {
		return this.m_lastExec;
	}

	public final long getInterval() {
		return this.m_interval;
	}

	/**
	 * Set the interval in milliseconds for the task 
	 *
	 */
	public final void setInterval(long newInterval) {
		this.m_interval = newInterval;
	}

	protected final void setInProgress(boolean inProgress) {
		this.m_inProgress = inProgress;
	}

	protected final void setLastExec(Date lastExec) {
		// Only the millisecond value is kept.
		this.m_lastExec = new java.sql.Timestamp(lastExec.getTime());
	}

	protected final void setLastExec(java.sql.Timestamp lastExec) {
		this.m_lastExec = lastExec;
	}

	/**
	 * Subclasses should override this if they do not use the run method.
	 */
	public boolean isTimeForExec() {
		if (isInProgress()) {
			ThreadLogger
			      .getLogger()
			      .warn(
			            "UNEXPECTED CONDITION: Checked isTimeForExec() on running task, task="
			                  + this.toString());
			return false;
		}
		// Only reachable after setLastExec was given a null Timestamp, since the constructor never
		// stores null.
		if (this.m_lastExec == null) {
			return true;
		}

		// Sleep adjustment is just to make sure our scheduled might be off as
		// well as the start of our scheduler...since if either is even a few
		// milliseconds off we may catch something about 5 or so milliseconds
		// before its scheduled time, and we should only be trusting our
		// execution time to be accurate.
		long sleepAdjustment = 250;

		// Allows a 250 ms early start. For example, lastExec 10:00:00.000 with a 60000 ms interval
		// is due from 10:00:59.750.
		if (System.currentTimeMillis() >= this.m_lastExec.getTime()
		      + this.m_interval - sleepAdjustment) {
			return true;
		}

		return false;
	}

	/**
	 * Registers a listener that is alerted when this task starts and
	 * finishes running.
	 */
	public final void addNewListener(SchedulableTaskStateChangeListener newListener) {
		this.m_listeners.add(newListener);
	}
}
