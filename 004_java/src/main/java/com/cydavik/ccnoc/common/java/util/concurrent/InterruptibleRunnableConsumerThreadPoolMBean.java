/*
 * JMX management interface that exposes only the pool's interrupt operation.
 */
package com.cydavik.ccnoc.common.java.util.concurrent;

import com.cydavik.ccnoc.common.java.util.concurrent.fiber.InterruptibleFiber;

public interface InterruptibleRunnableConsumerThreadPoolMBean extends InterruptibleFiber {
    /**
     * {@inheritDoc}
     */
    public abstract void interrupt();
}
