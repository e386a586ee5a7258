/*
 * Declares the start and stop life cycle that the thread pool implements; getStatus returns an
 * index into STATUS_NAMES, whose UNKNOWN entries at 5 to 7 make index 8 read BROKEN.
 */
package com.cydavik.ccnoc.common.java.util.concurrent.fiber;

/**
 * A named service that can be started and stopped, and that reports its status as one of the
 * indexes of {@link #STATUS_NAMES}.
 */
public interface Fiber {
    /**
     * The status names, indexed by status: 0 not started, 1 starting, 2 running, 3 stop pending,
     * 4 stopped, 8 broken.
     */
    String[] STATUS_NAMES = {
        "NOT_STARTED", "START_PENDING", "RUNNING", "STOP_PENDING", "STOPPED",
        "UNKNOWN", "UNKNOWN", "UNKNOWN", "BROKEN"
    };

    void start();

    void stop();

    int getStatus();

    String getName();
}
