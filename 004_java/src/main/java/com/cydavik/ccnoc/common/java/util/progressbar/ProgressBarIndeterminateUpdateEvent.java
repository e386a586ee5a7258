/*
 * Event holding whether progress is indeterminate; the flag is fixed at construction and reported
 * under the INDETERMINATE_UPDATE type code.
 */
package com.cydavik.ccnoc.common.java.util.progressbar;

public class ProgressBarIndeterminateUpdateEvent extends ProgressBarChangeEvent
{
	public ProgressBarIndeterminateUpdateEvent(boolean isIndeterminate)
	{
		m_isIndeterminate = isIndeterminate;
	}
	/* (non-Javadoc)
	 * @see com.cydavik.ccnoc.common.java.util.progressbar.ProgressBarChangeEvent#getType()
	 */
	@Override
	public int getType()
	{
		// Receivers of a ProgressBarChangeEvent can check this code before casting to read
		// isIndeterminate.
		return ProgressBarChangeEvent.INDETERMINATE_UPDATE;
	}
	public boolean isIndeterminate()
	{
		return m_isIndeterminate;
	}
	private final boolean m_isIndeterminate;
}
