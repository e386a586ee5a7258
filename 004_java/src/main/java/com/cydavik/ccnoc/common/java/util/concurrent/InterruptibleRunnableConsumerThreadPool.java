package com.cydavik.ccnoc.common.java.util.concurrent;

import com.cydavik.ccnoc.common.java.util.concurrent.fiber.InterruptibleFiber;
import com.cydavik.ccnoc.common.java.util.concurrent.queue.FifoQueueException;

/**
 * An extension of <code>RunnableConsumerThreadPool</code> that allows thread
 * library client code to interrupt all threads blocking on the pool's enqueue
 * and dequeue operations.
 */
public final class InterruptibleRunnableConsumerThreadPool extends RunnableConsumerThreadPool implements 
        InterruptibleFiber, InterruptibleRunnableConsumerThreadPoolMBean {

    /**
     * Creates a new <code>InterruptibleRunnableConsumerThreadPool</code>.
     * 
     * @param name used for thread names in the pool.
     * @param loMark the low churn threshold of utilization used in determining
     * when to fire up a new thread or to remove an unused thread.
     * @param hiMark the high churn threshold of utilization used in determining
     * when to fire up a new thread or to remove an unused thread.
     * @param max the maxmimum number of threads to allocate in the pool.
     */
    public InterruptibleRunnableConsumerThreadPool(
            String name, 
            float loMark, 
            float hiMark, 
            int max) {
        // All behaviour apart from interrupt() comes from the superclass.
        super(name, loMark, hiMark, max);
    }

    /**
     * {@inheritDoc}
     */
    public final void interrupt() {
        // Do any interruptions before closing the queues since the threads
        // might try to reenqueue the task.
        synchronized(m_fibers) {
            // Empty slots in the array are null and are skipped.
            for(int i=0; i<m_fibers.length; i++) {
                if(m_fibers[i] != null) {
                    m_fibers[i].interrupt();
                }
            }
        }
        
        // Closing the queues should release all threads blocking on either
        // the input or output queues. 
        this.m_poolStatus = 3;
        try {
            // Closing the delegate queue happens last, after every fiber has been interrupted.
            m_delegateQ.close();
        } catch (FifoQueueException fe) {
            // The checked queue exception is rethrown unchecked and keeps only its message.
            throw new RuntimeException(fe.getMessage());
        }
    }
}
