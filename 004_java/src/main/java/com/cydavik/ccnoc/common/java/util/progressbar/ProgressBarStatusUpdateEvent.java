/*
 * Event holding a final reference to a localizable status message, reported under the
 * STATUS_UPDATE type code.
 */
package com.cydavik.ccnoc.common.java.util.progressbar;

import com.cydavik.ccnoc.common.java.util.I18nMessage;

public class ProgressBarStatusUpdateEvent extends ProgressBarChangeEvent
{
	public ProgressBarStatusUpdateEvent(I18nMessage status)
	{
		// The reference is stored without a null check, so getStatus returns null if null was
		// passed in.
		m_status = status;
	}
	/* (non-Javadoc)
	 * @see com.cydavik.ccnoc.common.java.util.progressbar.ProgressBarChangeEvent#getType()
	 */
	@Override
	public int getType()
	{
		return ProgressBarChangeEvent.STATUS_UPDATE;
	}
	/**
	 * Get status
	 * @return status
	 */
	public I18nMessage getStatus()
	{
		return m_status;
	}
	/* status */
	private final I18nMessage m_status;
}
