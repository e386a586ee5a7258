package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

/**
 * Used to signal that a {@link Scheduler} cannot accept a {@link SchedulableTask} that has
 * been proffered.
 */
public final class IllegalTaskException extends Exception
{
	/**
	 *
	 * @param explanation a textual description of the condition that invalidates the {@link SchedulableTask}.
	 */
	public IllegalTaskException(final String/*!*/ explanation)
	{
		// The explanation becomes the message that getMessage() returns.
		super(explanation);
	}
}
