package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

/**
 * The SchedulerProxy is an interface that can be implemented by a class
 * that accepts tasks on behalf of a scheduler.
 */
public interface SchedulerProxy
{
    /**
     * Schedules the provided task for later execution.
     *
     * @param schedulableTask the task to schedule
     */
    public void addToScheduler( SchedulableTask schedulableTask )
        throws SchedulerNotReadyException, IllegalTaskException;
}
