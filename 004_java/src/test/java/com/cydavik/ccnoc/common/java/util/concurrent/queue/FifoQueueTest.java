/*
 * Checks the blocking queues: a plain FIFO queue with blocking and timed removal, a priority
 * variant that serves lower numbers first, and a peekable one whose head can be read without
 * taking it.
 */
package com.cydavik.ccnoc.common.java.util.concurrent.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class FifoQueueTest {

    @Test
    public void fifoQueueBlocksUntilAnElementArrivesAndTimesOut() throws Exception {
        final FifoQueueImpl<String> queue = new FifoQueueImpl<String>();
        final AtomicReference<String> taken = new AtomicReference<String>();
        Thread consumer = new Thread() {
            public void run() {
                try {
                    taken.set(queue.remove());
                } catch (Exception e) {
                    // The exception text is stored so a failed assertion shows it instead of a
                    // null.
                    taken.set(e.toString());
                }
            }
        };
        consumer.start();
        // The pause makes the consumer block in remove before the element arrives.
        Thread.sleep(100);
        queue.add("first");
        consumer.join(2000);
        assertEquals("first", taken.get());

        long start = System.currentTimeMillis();
        // A timed remove on an empty queue returns null after the wait; 190 allows for coarse
        // timer ticks.
        assertNull(queue.remove(200L));
        assertTrue(System.currentTimeMillis() - start >= 190);
        assertNull(queue.remove(0L));
        queue.add("a");
        // The two-argument add keeps arrival order here, so a comes out before b.
        queue.add("b", 10);
        assertEquals(2, queue.size());
        assertEquals("a", queue.remove(100L));
        assertEquals("b", queue.remove());
        assertTrue(queue.isEmpty());
    }

    @Test
    public void priorityQueueServesLowerNumbersFirst() throws Exception {
        PriorityFifoQueue<String> queue = new PriorityFifoQueueImpl<String>(5);
        queue.add("default");
        // Both priority 0 entries come before the one added without a number and keep their
        // arrival order among themselves.
        queue.add("urgent-1", 0);
        queue.add("urgent-2", 0);
        queue.add("low", 9, 9);
        assertEquals(4, queue.size());
        Iterator<String> iter = queue.iterator();
        assertEquals("urgent-1", iter.next());
        assertEquals("urgent-1", queue.remove());
        // Removing with 9 takes the entry added with 9 ahead of urgent-2; the timed remove at 9
        // then finds nothing and returns null after 50 ms.
        assertEquals("low", queue.remove(9));
        assertNull(queue.remove(50L, 9));
        assertEquals("urgent-2", queue.remove(50L));
        assertEquals("default", queue.remove());
        assertNull(queue.remove(50L));
        assertTrue(queue.isEmpty());
    }

    @Test
    public void peekableQueueShowsTheOldestWithoutRemovingIt() throws Exception {
        PeekableFifoQueue<String> queue = new PeekableFifoQueue<String>();
        assertNull(queue.peek());
        queue.add("old");
        queue.add("new");
        assertEquals("old", queue.peek());
        assertEquals(2, queue.size());
        // Removing through the iterator drops the oldest entry, so the peek moves on to the next.
        Iterator<String> iter = queue.iterator();
        iter.next();
        iter.remove();
        assertEquals("new", queue.peek());
    }
}
