package com.cydavik.ccnoc.common.java.util.concurrent;

/**
 * Allows creation and release of InterruptibleRunnableConsumerThreadPool instances.  Provides
 * a level of indirection to abstract the creation of these pools.
 */
public interface InterruptibleRunnableConsumerThreadPoolFactory {
    /**
     * Creates an instance of an InterruptibleRunnableConsumerThreadPool
     * @param name
     * @param loMark
     * @param hiMark
     * @param max
     * @return instance of InterruptibleRunnableConsumerThreadPool that was created and exposed
     */
    InterruptibleRunnableConsumerThreadPool createInstance(String name, float loMark, float hiMark, int max);

    /**
     * Release instance of InterruptibleRunnableConsumerThreadPool
     * @param instance
     */
    void release(InterruptibleRunnableConsumerThreadPool instance);

    /**
     * @return array of refs to all instances
     */
    InterruptibleRunnableConsumerThreadPool[] getAllInstances();
}
