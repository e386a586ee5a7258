package com.cydavik.ccnoc.common.java.util.progressbar;

import java.io.Serializable;

/**
 * getType returns one of the constants below, which tells receivers which subclass to cast to.
 */
public abstract class ProgressBarChangeEvent implements Serializable
{
	public static final int PERCENTAGE_UPDATE = 0;
	public static final int INDETERMINATE_UPDATE = 1;
	public static final int STATUS_UPDATE = 2;
	
	/**
	 * Get the type of event this is
	 * @return type defined in this class
	 */
	public abstract int getType();
}
