/*
 * Builds RunOnceScheduler instances that all share the parent name and maximum size fixed when
 * this factory is constructed.
 */
package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

public class RunOnceSchedulerFactory implements SchedulerFactory<RunOnceScheduler>
{
    private final String/*!*/ m_parent;
    private final int/*!*/    m_maxSize;

    public RunOnceSchedulerFactory(final String/*!*/ parent, final int/*!*/ maxSize)
    {
        m_parent = parent;
        m_maxSize = maxSize;
    }

    @Override
    public/*@*/ RunOnceScheduler/*@*/ getScheduler()
    {
        // Each call returns a new scheduler rather than a cached one, and passes no size
        // multipliers.
        return new RunOnceScheduler(m_parent, m_maxSize);
    }
}
