/*
 * Extends ProgressBar with update methods for percent complete and indeterminate mode.
 */
package com.cydavik.ccnoc.common.java.util.progressbar;

public interface ProgressBarDelegateMBean extends ProgressBar
{
	public void updatePercentComplete(double percentage);
	public void updateIndeterminate(boolean isIndeterminate);
}
