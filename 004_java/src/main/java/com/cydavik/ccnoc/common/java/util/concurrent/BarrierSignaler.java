package com.cydavik.ccnoc.common.java.util.concurrent;

/**
 * BarrierSignaler implements a barrier object which can be used to force
 * a fixed number of threads to wait up for a common event on this barrier object.
 */
public final class BarrierSignaler implements Signaler {
    private int m_barrier;
    private int m_counter;

    public BarrierSignaler(int barrier) {
        m_barrier = barrier;
        m_counter = 0;
    }

    public final synchronized void signal() {
        // Calls below the barrier only count. Decrementing holds the counter at barrier - 1, so
        // every call after the barrier is first reached notifies again.
        if (++m_counter == m_barrier) {
            m_counter--;
            notify();
        }
    }

    public final synchronized void signalAll() {
        if (++m_counter == m_barrier) {
            m_counter--;
            notifyAll();
        }
    }
}
