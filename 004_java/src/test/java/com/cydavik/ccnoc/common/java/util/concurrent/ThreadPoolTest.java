/*
 * Drives the consumer thread pool through its life: a factory creates it and registers it with an
 * MBean server, its workers run tasks added to its run queue, a JMX interrupt frees a thread
 * blocked on that queue, and release unregisters it. The second test checks that a free worker
 * keeps taking short tasks while another is held by a long one. Status values 0 and 2 are compared
 * as plain numbers.
 */
package com.cydavik.ccnoc.common.java.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydavik.ccnoc.common.java.util.concurrent.queue.FifoQueueException;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class ThreadPoolTest {

    @Test
    public void poolIsExposedOverJmxRunsItsQueueAndIsReleased() throws Exception {
        // Reuses the first MBean server already created in this JVM, or creates one when none
        // exists.
        MBeanServer server = MBeanServerFactory.findMBeanServer(null).isEmpty()
                ? MBeanServerFactory.createMBeanServer()
                : (MBeanServer) MBeanServerFactory.findMBeanServer(null).get(0);
        InterruptibleRunnableConsumerThreadPoolFactoryLocalJmxImpl factory =
                new InterruptibleRunnableConsumerThreadPoolFactoryLocalJmxImpl();
        final InterruptibleRunnableConsumerThreadPool pool = factory.createInstance("TestPool", 0.6f, 1.0f, 3);
        // The factory is expected to register each pool under this name, built from its instance
        // name.
        ObjectName name = new ObjectName("ThreadPool:Instance=TestPool");
        assertTrue(server.isRegistered(name));
        assertEquals(0, server.getAttribute(name, "Status"));
        assertTrue(Arrays.asList(factory.getAllInstances()).contains(pool));

        pool.start();
        assertEquals(2, server.getAttribute(name, "Status"));
        final CountDownLatch blocker = new CountDownLatch(1);
        final CountDownLatch ran = new CountDownLatch(4);
        // The slow task holds a worker until the blocker opens and still counts down afterwards,
        // so ran reaches zero only when all four tasks ran.
        Runnable slow = new Runnable() {
            public void run() {
                try {
                    blocker.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ran.countDown();
            }
        };
        pool.getRunQueue().add(slow);
        for (int i = 0; i < 3; i++) {
            pool.getRunQueue().add(new Runnable() {
                public void run() {
                    ran.countDown();
                }
            });
        }
        // the slow task holds one worker; another is started for the rest
        long end = System.currentTimeMillis() + 5000;
        // Polls until the three quick tasks have counted down, leaving 1 for the blocked one,
        // giving up after five seconds.
        while (ran.getCount() > 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(pool.isEnqueueOrActive(slow));
        assertEquals(1, ran.getCount());
        blocker.countDown();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The pause gives the worker time to drop the finished task before it is checked again.
        Thread.sleep(100);
        assertFalse(pool.isEnqueueOrActive(slow));

        final AtomicReference<Exception> released = new AtomicReference<Exception>();
        // Blocks on the now empty run queue; since the exception is thrown on another thread, it
        // is handed back through released.
        Thread waiter = new Thread() {
            public void run() {
                try {
                    pool.getRunQueue().remove();
                } catch (Exception e) {
                    released.set(e);
                }
            }
        };
        waiter.start();
        Thread.sleep(200);
        // The JMX interrupt operation is expected to make the blocked remove throw
        // FifoQueueException.
        server.invoke(name, "interrupt", null, null);
        waiter.join(3000);
        assertFalse(waiter.isAlive());
        assertTrue(released.get() instanceof FifoQueueException);

        // Releasing unregisters the MBean and drops the pool from the factory's list.
        factory.release(pool);
        assertFalse(server.isRegistered(name));
        assertEquals(0, factory.getAllInstances().length);
    }

    @Test
    public void idleWorkerStaysWhileTheOtherIsBusy() throws Exception {
        InterruptibleRunnableConsumerThreadPool pool = new InterruptibleRunnableConsumerThreadPool("Starve", 0.6f, 1.0f, 2);
        pool.start();
        final CountDownLatch blocker = new CountDownLatch(1);
        final CountDownLatch ran = new CountDownLatch(2);
        Runnable shortTask = new Runnable() {
            public void run() {
                ran.countDown();
            }
        };
        pool.getRunQueue().add(new Runnable() {
            public void run() {
                try {
                    // The bounded wait frees the worker after three seconds even if the test fails
                    // early.
                    blocker.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        pool.getRunQueue().add(shortTask);
        // Waits up to two seconds for the first short task to count down.
        long end = System.currentTimeMillis() + 2000;
        while (ran.getCount() > 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // the long task still runs; the idle worker must take the next short one
        pool.getRunQueue().add(shortTask);
        // ran started at 2, so reaching zero within a second shows the second short task ran while
        // the long one was still blocked.
        assertTrue(ran.await(1, TimeUnit.SECONDS));
        blocker.countDown();
        // Ends the test by interrupting the pool once the long task is released.
        pool.interrupt();
    }
}
