package com.cydavik.ccnoc.common.java.util.progressbar;

/**
 * The default delegate calls this on the updating thread, before the event is queued.
 */
public interface ProgressBarChangeListener
{
	/**
	 * Report a change in the progress bar's state
	 * @param event progress bar event
	 */
	public void stateChanged(ProgressBarChangeEvent event);
}
