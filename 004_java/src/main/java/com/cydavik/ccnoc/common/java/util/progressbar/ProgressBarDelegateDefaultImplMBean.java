/*
 * Adds no members and only carries ProgressBarDelegate's methods under an MBean interface name.
 */
package com.cydavik.ccnoc.common.java.util.progressbar;

public interface ProgressBarDelegateDefaultImplMBean extends ProgressBarDelegate
{
}
