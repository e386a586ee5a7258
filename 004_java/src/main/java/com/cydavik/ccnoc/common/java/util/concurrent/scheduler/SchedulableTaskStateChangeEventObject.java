package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

import java.util.EventObject;

/**	This class provides a notification to a {@link SchedulableTaskStateChangeListener} that a
 * {@link SchedulableTask} has started running, or stopped.
 */
public final class SchedulableTaskStateChangeEventObject extends EventObject
{
	/**
	 * SchedulableTask.run() sends (false, true) when a task starts and (true, false) when it
	 * finishes.
	 */
	private final boolean m_oldState;
	private final boolean m_newState;

	/**
	 *
	 * @param source the object whose run state changed.
	 * @param oldState whether the object was previously executing.
	 * @param newState whether the object is now executing.
	 */
	public SchedulableTaskStateChangeEventObject(final Object/*!*/ source, final boolean oldState, final boolean newState)
	{
		// EventObject throws IllegalArgumentException for a null source.
		super(source);

		m_oldState = oldState;
		m_newState = newState;
	}

	/**
	 *
	 * @return the old run state.
	 */
	public final boolean getOldState()
	{
		return m_oldState;
	}

	/**
	 *
	 * @return the new run state - 'true' if the object has started, 'false' if it has stopped.
	 */
	public final boolean getNewState()
	{
		return m_newState;
	}
}
