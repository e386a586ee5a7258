package com.cydavik.ccnoc.common.java.util.concurrent.fiber;

/**
 * A {@link Fiber} whose threads can be interrupted.
 */
public interface InterruptibleFiber extends Fiber {
    /**
     * Interrupts the threads of this fiber.
     */
    void interrupt();
}
