package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

import com.cydavik.ccnoc.common.java.ThreadLogger;

/**
 * A {@link Scheduler} whose handling of {@link SchedulableTask} state changes only logs
 * when a task starts or finishes execution.
 */
public final class RunOnceScheduler extends Scheduler
{
    public RunOnceScheduler(
            final String/*!*/ parent,
            final int/*!*/ maxSize
    )
    {
        super(parent, maxSize);
    }

    public RunOnceScheduler(
            final String/*!*/ parent,
            final int/*!*/ maxSize,
            final float/*!*/ minSizeMultiplier,
            final float/*!*/ maxSizeMultiplier
    )
    {
        super(parent, maxSize, minSizeMultiplier, maxSizeMultiplier);
    }

    /**
     * Logs whether a {@link SchedulableTask} started or finished execution.
     * @param event specifies whether a {@link SchedulableTask} in this {@link Scheduler}
     * has started or stopped.
     */
    @Override
    public final synchronized void handleStateChangeEvent(final SchedulableTaskStateChangeEventObject/*!*/ event)
    {
        // A start is false to true and a finish is true to false. Any pair with equal states is
        // logged as an error.
        if( event.getOldState() == true && event.getNewState() == false )
        {
            ThreadLogger.getLogger(getClass()).debug("Scheduler.handleStateChangeEvent: " + event.getSource().toString() + " finished execution");
        }
        else if( event.getOldState() == false && event.getNewState() == true )
        {
            ThreadLogger.getLogger(getClass()).debug("Scheduler.handleStateChangeEvent: " + event.getSource().toString() + " starting execution!");
        }
        else
        {
            ThreadLogger.getLogger(getClass()).error("Scheduler.handleStateChangeEvent: Weird state transition being reported by SchedulableTask: " + event.getOldState() + ", " + event.getNewState() );
        }
    }
}
