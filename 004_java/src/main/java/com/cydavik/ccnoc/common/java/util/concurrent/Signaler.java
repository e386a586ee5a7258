package com.cydavik.ccnoc.common.java.util.concurrent;

/**
 * Something that threads waiting on it can be signalled through.
 */
public interface Signaler {
    /**
     * Signals one waiting thread.
     */
    void signal();

    /**
     * Signals every waiting thread.
     */
    void signalAll();
}
