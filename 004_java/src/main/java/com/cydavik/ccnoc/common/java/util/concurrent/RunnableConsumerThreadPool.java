/*
 * Runs queued Runnables on a pool of daemon worker threads that grows and shrinks with load, up to
 * a fixed number of slots. Callers add tasks to the queue from getRunQueue; each Worker blocks on
 * that queue, marks itself busy, runs the task and marks itself idle. The slot array m_fibers is
 * both the record of workers and the lock under which all growth, shrinking and busy counting
 * happen. start must run first, since it starts the only worker not started by another worker;
 * stop ends workers by status and interrupt.
 */
package com.cydavik.ccnoc.common.java.util.concurrent;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.util.concurrent.fiber.Fiber;
import com.cydavik.ccnoc.common.java.util.concurrent.queue.FifoQueue;
import com.cydavik.ccnoc.common.java.util.concurrent.queue.FifoQueueException;
import com.cydavik.ccnoc.common.java.util.concurrent.queue.FifoQueueImpl;

import java.util.Iterator;

/**
 * A pool of worker threads that take Runnables from a run queue and run them. Workers are
 * started as the work needs them, up to the maximum: another one when the share of busy workers
 * reaches the high mark. A worker that finishes a task ends when the share of busy workers is
 * below the low mark, as long as another worker stays that is idle.
 */
public class RunnableConsumerThreadPool implements Fiber {

    /**
     * The worker slots; an empty slot is null. Locked while used.
     */
    protected final Worker[] m_fibers;

    /**
     * The status of this pool, one of the indexes of {@link Fiber#STATUS_NAMES}.
     */
    protected volatile int m_poolStatus;

    /**
     * The queue that the workers take their Runnables from.
     */
    protected final RunQueue m_delegateQ;

    private final String m_name;

    /**
     * A lo mark of 0 or below means no worker ever leaves on its own, since a share is never
     * negative.
     */
    private final float m_loMark;

    /**
     * A hi mark of 1 or below makes a lone worker start a second one on its first task, since it
     * alone gives a share of 1.
     */
    private final float m_hiMark;

    /**
     * Creates a pool; no worker runs until {@link #start()}.
     *
     * @param name the name of this pool, also used for its thread names.
     * @param loMark below this share of busy workers, a worker that finishes a task ends.
     * @param hiMark at this share of busy workers, another worker is started.
     * @param max the maximum number of workers.
     */
    public RunnableConsumerThreadPool(String name, float loMark, float hiMark, int max) {
        m_name = name;
        m_loMark = loMark;
        m_hiMark = hiMark;
        // max sets the slot count; with 0, start() starts no worker and no task ever runs.
        m_fibers = new Worker[max];
        m_delegateQ = new RunQueue();
        m_poolStatus = 0;
    }

    /**
     * @return the queue that Runnables are added to for the workers to run.
     */
    public FifoQueue<Runnable> getRunQueue() {
        return m_delegateQ;
    }

    /**
     * @return true while a task equal to the given one waits in the run queue or is running.
     */
    public boolean isEnqueueOrActive(Runnable task) {
        // RunQueue's add and remove lock the queue object, so they cannot change it during this
        // scan; equals is called on task, so it must not be null.
        synchronized (m_delegateQ) {
            Iterator<Runnable> iter = m_delegateQ.iterator();
            while (iter.hasNext()) {
                if (task.equals(iter.next())) {
                    return true;
                }
            }
        }
        synchronized (m_fibers) {
            for (int i = 0; i < m_fibers.length; i++) {
                if (m_fibers[i] != null && task.equals(m_fibers[i].m_task)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void start() {
        m_poolStatus = 1;
        synchronized (m_fibers) {
            startWorker();
        }
        m_poolStatus = 2;
        ThreadLogger.getLogger(getClass()).info("start: thread pool " + m_name + " started");
    }

    /**
     * Ends the workers: each finishes the task it is running, if any, and takes no other.
     */
    public void stop() {
        // Status 3 is set first so a worker finishing its task leaves at its loop check; the
        // interrupt wakes workers blocked in remove.
        m_poolStatus = 3;
        synchronized (m_fibers) {
            for (int i = 0; i < m_fibers.length; i++) {
                if (m_fibers[i] != null) {
                    m_fibers[i].interrupt();
                }
            }
        }
        m_poolStatus = 4;
        ThreadLogger.getLogger(getClass()).info("stop: thread pool " + m_name + " stopped");
    }

    public int getStatus() {
        return m_poolStatus;
    }

    public String getName() {
        return m_name;
    }

    /**
     * Starts a worker in the first empty slot, if there is one. Called with m_fibers locked.
     */
    private void startWorker() {
        // A full slot array starts nothing, which is how max caps the pool.
        for (int i = 0; i < m_fibers.length; i++) {
            if (m_fibers[i] == null) {
                m_fibers[i] = new Worker(m_name + "-" + i, i);
                m_fibers[i].start();
                return;
            }
        }
    }

    /**
     * The share of live workers that are running a task. Called with m_fibers locked.
     */
    private float busyShare() {
        int live = countWorkers();
        // No live worker counts as fully busy; 3 busy of 4 live gives 0.75.
        return live == 0 ? 1.0f : (float) countBusyWorkers() / live;
    }

    /**
     * The number of live workers that are running a task. Called with m_fibers locked.
     */
    private int countBusyWorkers() {
        int busy = 0;
        for (int i = 0; i < m_fibers.length; i++) {
            if (m_fibers[i] != null && m_fibers[i].m_task != null) {
                busy++;
            }
        }
        return busy;
    }

    /**
     * A worker thread of this pool.
     */
    protected final class Worker extends Thread {
        private final int m_slot;

        /**
         * The task this worker is running, or null while it waits.
         */
        private volatile Runnable m_task;

        Worker(String name, int slot) {
            super(name);
            m_slot = slot;
            // Daemon workers do not keep the JVM from exiting.
            setDaemon(true);
        }

        @Override
        public void run() {
            ThreadLogger log = ThreadLogger.getLogger(RunnableConsumerThreadPool.class);
            try {
                while (m_poolStatus < 3) {
                    // Blocks for a task; an interrupt while waiting or a closed queue throws here
                    // and ends this worker.
                    Runnable task = m_delegateQ.remove();
                    synchronized (m_fibers) {
                        // Set before measuring, so this worker counts as busy: 2 of 2 busy gives
                        // 1.0, and a hi mark of 0.75 starts a third if a slot is free.
                        m_task = task;
                        if (busyShare() >= m_hiMark) {
                            startWorker();
                        }
                    }
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        log.error("run: task failed: " + e.getMessage(), e);
                    }
                    synchronized (m_fibers) {
                        m_task = null;
                        // this worker is idle now; it ends only if another idle one stays
                        if (busyShare() < m_loMark && countWorkers() - countBusyWorkers() > 1) {
                            // Example with a lo mark of 0.5: 4 live and 1 busy gives 0.25 with 3
                            // idle, so this one leaves; 2 live and 1 busy gives 0.5, so it stays.
                            break;
                        }
                    }
                }
            } catch (InterruptedException e) {
                log.debug("run: worker " + getName() + " interrupted, exiting");
            } catch (FifoQueueException e) {
                log.debug("run: worker " + getName() + " exiting: " + e.getMessage());
            } finally {
                // Runs on every exit, break included, clearing the slot this worker was given so
                // startWorker can reuse it.
                synchronized (m_fibers) {
                    m_task = null;
                    if (m_fibers[m_slot] == this) {
                        m_fibers[m_slot] = null;
                    }
                }
            }
        }
    }

    /**
     * The number of live workers. Called with m_fibers locked.
     */
    private int countWorkers() {
        int live = 0;
        for (int i = 0; i < m_fibers.length; i++) {
            if (m_fibers[i] != null) {
                live++;
            }
        }
        return live;
    }

    /**
     * The run queue; once closed, every thread waiting on it is released with a
     * FifoQueueException, and it takes no more elements.
     */
    protected static final class RunQueue extends FifoQueueImpl<Runnable> {
        private boolean m_closed = false;

        @Override
        public synchronized void add(Runnable element) throws FifoQueueException, InterruptedException {
            checkOpen();
            super.add(element);
        }

        @Override
        public synchronized Runnable remove() throws FifoQueueException, InterruptedException {
            // Looping rechecks after every wake-up; close's notifyAll ends the wait of every
            // remover.
            while (!m_closed && isEmpty()) {
                wait();
            }
            // Once closed, remove throws even when tasks remain queued, so those tasks never run.
            checkOpen();
            return super.remove();
        }

        /**
         * Closes the queue and wakes every thread waiting on it.
         */
        public synchronized void close() throws FifoQueueException {
            m_closed = true;
            notifyAll();
        }

        private void checkOpen() throws FifoQueueException {
            if (m_closed) {
                throw new FifoQueueException("The run queue is closed");
            }
        }
    }
}
