/*
 * Event holding a completion percentage that is fixed at construction and reported under the
 * PERCENTAGE_UPDATE type code.
 */
package com.cydavik.ccnoc.common.java.util.progressbar;

public class ProgressBarPercentageUpdateEvent extends ProgressBarChangeEvent
{
	public ProgressBarPercentageUpdateEvent(double percent)
	{
		// No range or NaN check is made here, so any double value is passed through unchanged.
		m_percent = percent;
	}
	/* (non-Javadoc)
	 * @see com.cydavik.ccnoc.common.java.util.progressbar.ProgressBarChangeEvent#getType()
	 */
	@Override
	public int getType()
	{
		return ProgressBarChangeEvent.PERCENTAGE_UPDATE;
	}
	/**
	 * Get percentage completed
	 * @return % complete
	 */
	public double getPercentComplete()
	{
		return m_percent;
	}
	/* percentages */
	private final double m_percent;
}
