package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

/**
 * The SchedulerNotReadyException is thrown when no scheduler is
 * available to accept a task.
 */
public final class SchedulerNotReadyException extends Exception
{
    /**
     * Constructor.
     *
     * @param explanation the detail message
     */
    public SchedulerNotReadyException(String explanation)
    {
        // The explanation becomes the message that getMessage returns.
        super(explanation);
    }
}
