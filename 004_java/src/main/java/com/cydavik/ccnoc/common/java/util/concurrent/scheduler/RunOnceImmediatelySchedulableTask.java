package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.sql.Timestamp;

/**
 * The first run is due as soon as it is checked; after that the task runs every interval
 * milliseconds.
 */
public abstract class RunOnceImmediatelySchedulableTask extends SchedulableTask implements Runnable
{
    public RunOnceImmediatelySchedulableTask(Timestamp lastExecution, long interval)
    {
        super( lastExecution, 0 );      //  interval 0 so that the first run is due immediately; the real interval is set after that run
            ThreadLogger.getLogger( this.getClass() ).debug("RunOnceImmediatelySchedulableTask<ctor>");
        m_regularInterval = interval;
    }

    public void run()
    {
            ThreadLogger.getLogger( this.getClass() ).debug("RunOnceImmediatelySchedulableTask: _run: running task! Interval= "+super.getInterval());
        // The interval is switched before super.run(), so the next due time is the start of this
        // first run plus the regular interval.
        if( m_hasRunOnce == false ) {
            ThreadLogger.getLogger( this.getClass() ).debug("RunOnceImmediatelySchedulableTask: _run: first run complete! Setting interval to: "+m_regularInterval );
            super.setInterval( m_regularInterval );     //  need to set real interval
            m_hasRunOnce = true;                        //  take the branch below in the future
        }
        else {
            ThreadLogger.getLogger( this.getClass() ).debug("RunOnceImmediatelySchedulableTask: _run: not first run!!! interval=" + super.getInterval() );
        }
        super.run();
    }

    private long m_regularInterval;
    private boolean m_hasRunOnce = false;
}
