/*
 * Checks that a thread waiting on a BarrierSignaler's monitor, built with a count of 3, stays
 * blocked until enough signals arrive.
 */
package com.cydavik.ccnoc.common.java.util.concurrent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BarrierSignalerTest {

    @Test
    public void waiterWakesWhenTheBarrierIsReached() throws Exception {
        final BarrierSignaler signaler = new BarrierSignaler(3);
        Thread waiter = new Thread() {
            public void run() {
                synchronized (signaler) {
                    try {
                        signaler.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        waiter.start();
        // The pause lets the waiter enter wait first, since a notify sent before that would be
        // lost.
        Thread.sleep(100);
        signaler.signal();
        signaler.signalAll();
        // After one signal and one signalAll the waiter must still block; the next signal releases
        // it.
        waiter.join(300);
        assertTrue(waiter.isAlive());
        signaler.signal();
        waiter.join(2000);
        assertFalse(waiter.isAlive());
    }
}
