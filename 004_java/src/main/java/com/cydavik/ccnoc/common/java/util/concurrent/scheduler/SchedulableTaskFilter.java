package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

/**
 * Decides whether a {@link SchedulableTask} is accepted.
 */
public interface SchedulableTaskFilter {
	/**
	 * Returns true to accept the task and false to reject it.
	 */
	boolean accept(final SchedulableTask/*!*/ task);
}
