package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

import java.util.EventListener;

/**	Receives a notification when a {@link SchedulableTask} has
 * started running, or stopped.
 * @see SchedulableTask#addNewListener(SchedulableTaskStateChangeListener)
 */
public interface SchedulableTaskStateChangeListener extends EventListener
{
	/**
	 * @param event specifies whether a related {@link SchedulableTask} has started or stopped.
	 */
	public void handleStateChangeEvent(final SchedulableTaskStateChangeEventObject/*!*/ event); 
}
