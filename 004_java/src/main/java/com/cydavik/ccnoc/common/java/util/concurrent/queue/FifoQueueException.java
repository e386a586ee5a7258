/*
 * Checked exception with a message only; the thread pool's run queue throws it once closed, which
 * ends the workers waiting on it.
 */
package com.cydavik.ccnoc.common.java.util.concurrent.queue;

/**
 * Thrown when a FIFO queue operation fails.
 */
public class FifoQueueException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason the queue operation failed.
     */
    public FifoQueueException(String message) {
        super(message);
    }
}
