package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

import com.cydavik.ccnoc.common.java.ThreadLogger;

/**
 * This class is used to throttle the number of tasks executed in a
 * given interval and spread the tasks over the interval. 
 *
 */
public class IntervalBasedSchedulerThrottler {
    // Name of the scheduler
    String m_schedulerName;

    // True if throttling is to be enabled
    boolean m_throttlingEnabled;

    // Minimum number of tasks to enable throttling
    int m_minTasksRequired;

    // True if this object has already enabled throttling mechanism.
    boolean m_performThrottling;

    // The interval over which tasks are executed
    long m_interval;

    // Number of subintervals
    int m_numberOfSubIntervals;

    // Total number of tasks to schedule in the interval
    int m_numberOfTasks;
    
    // Number of tasks to execute in each subinterval
    int m_numberOfTasksPerSubInterval;
    
    // The subinterval that we are currently processing. Value 1 => running first subinterval
    int m_currentSubInterval;

    // The duration of each subinterval
    long m_subIntervalDuration;
    
    // Internal variables that are used as counters during processing
    // These are initialized and incremented each time a task is scheduled
    int m_subintervalScheduledCount;
    int m_totalScheduledCount;
    long m_startMillis;

    /**
     * Constructor
     * @param schedulerName - name of the scheduler.  
     * @param enabled - set to true to enable schedule throttling
     * @param minTasksRequired - job throttling enabled only when number of tasks scheduled is at least this value
     * @param interval - tasks executed within the interval duration (milliseconds)
     * @param numberOfSubIntervals - number of subintervals to spread the tasks. Set to 0 is same as numberOfTasks (one task per subinterval)
     * @param numberOfTasks - number of tasks scheduled
     * 
     * The interval [now, now + interval] is divided into equal numberOfSubIntervals sub-intervals. 
     * For instance if the interval 60 seconds and numberoOfSubIntervals is 10, this is divided into 10 sub-intervals of 6 seconds.
     * If numberOfTasks is 100 then 10 will be scheduled per subinterval. 
     */
    public IntervalBasedSchedulerThrottler(String schedulerName, boolean enabled, int minTasksRequired, long interval, int numberOfSubIntervals, int numberOfTasks) {
        m_schedulerName = schedulerName;
        m_throttlingEnabled = enabled;
        m_minTasksRequired = minTasksRequired;
        m_interval = interval;

        // 0 means one task per subinterval. For example, 50 tasks gives 50 subintervals.
        if (numberOfSubIntervals == 0) {
            m_numberOfSubIntervals = numberOfTasks;  // 1 task per subinterval
        } else {
            m_numberOfSubIntervals = numberOfSubIntervals;  // n tasks per subinterval
        }
        m_numberOfTasks = numberOfTasks;

        m_subintervalScheduledCount = 0;
        m_totalScheduledCount = 0;
        m_currentSubInterval = 1;
        m_startMillis = System.currentTimeMillis();
        
        m_performThrottling = false;
        if (m_throttlingEnabled) {
            // Throttling needs at least minTasksRequired tasks and at least one task per
            // subinterval. Otherwise taskScheduled returns at once.
            if ((m_numberOfSubIntervals > 0) && (m_numberOfTasks >= m_minTasksRequired) && (m_numberOfTasks >= m_numberOfSubIntervals)) {
                m_performThrottling = true;
                // Integer division. For example, 105 tasks over 10 subintervals gives 10 per
                // subinterval. The leftover 5 run in the last subinterval, which never pauses.
                m_numberOfTasksPerSubInterval = m_numberOfTasks / m_numberOfSubIntervals;
            }
            // Computed whenever throttling is enabled. For example, a 60000 ms interval over 10
            // subintervals gives 6000 ms each. With no tasks there are no subintervals.
            m_subIntervalDuration = (m_numberOfSubIntervals > 0) ? m_interval / m_numberOfSubIntervals : 0;
        }
    }

    /**
     * Call this when a task is scheduled
     */
    public void taskScheduled() {
        if (!m_throttlingEnabled || !m_performThrottling) {
           return;
        }
        
        m_totalScheduledCount++;
        m_subintervalScheduledCount ++;
        
        ThreadLogger log = ThreadLogger.getLogger(this.getClass());
        
        // The last subinterval never sleeps, so all remaining tasks go through it without delay.
        if ((m_subintervalScheduledCount >= m_numberOfTasksPerSubInterval) &&
            (m_currentSubInterval != m_numberOfSubIntervals)) {
            // We are not at the last subinterval and we have scheduled all tasks 
            // scheduled for this subinterval.
            
            if (log.isDebugEnabled()) {
                log.debug("taskScheduled: " + m_schedulerName + " scheduled " +
                    m_subintervalScheduledCount + " tasks this subinterval, calculating" +
                    " time to sleep...");
            }
            
            // Measured from the start of the current subinterval. For example, 6000 ms per
            // subinterval with 2500 ms elapsed gives a 3500 ms sleep.
            long timeToSleep = m_subIntervalDuration - (System.currentTimeMillis()-m_startMillis);
            if (timeToSleep > 0) {
                try {
                    log.info("Throttling scheduler task " + m_schedulerName + 
                        " (total scheduled " + m_totalScheduledCount + " of " + m_numberOfTasks +
                        "), sleeping for " + timeToSleep + "ms");
                    // Blocks the caller, which is what spreads the tasks out over the interval.
                    Thread.sleep(timeToSleep);
                } catch (InterruptedException e) {
                    log.error("InterruptedException while waiting for end of sub-interval.");
                    Thread.currentThread().interrupt();
                }
            }
            // Moves on to the next subinterval whether or not a sleep was needed, and also after
            // an interrupted sleep.
            m_subintervalScheduledCount = 0;
            m_startMillis = System.currentTimeMillis();
            m_currentSubInterval++;
        }
    }
}
