package com.cydavik.ccnoc.common.java.util.progressbar;

/**
 * Interface to progress bar delegates on the CCNOC server. These methods
 * can be exposed publicly to the world via a number of mechanisms (Hessian,
 * JMX, etc.)
 *
 */
public interface ProgressBarDelegate extends ProgressBar {
    /**
     * @param percentage The percent complete
     */
    public abstract void updatePercentComplete(double percentage);

    /**
     * If it is not currently possible to determine how many total units of work
     * we must perform on all the hardware in the system, then set the
     * isIndeterminate bit to true.
     *
     * @param isIndeterminate True if this task is indeterminate, false otherwise.
     */
    public abstract void updateIndeterminate(boolean isIndeterminate);
}
