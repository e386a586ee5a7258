/*
 * Checks the scheduler and its task kinds against real time: repeating interval tasks, refusal of
 * equal tasks by scheduleUnique, tasks kept on their queue, run-once scheduling, immediate first
 * runs, tasks bound to an hour and minute in the local or a given time zone, and the throttler
 * that spaces calls out. Each test builds its own scheduler and, after stopping it, waits for
 * status 4. The class first creates an MBean server when none exists yet. Timing checks poll
 * against deadlines and use wide margins.
 */
package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class SchedulerTest {

    @BeforeClass
    public static void createMBeanServer() {
        if (MBeanServerFactory.findMBeanServer(null).isEmpty()) {
            MBeanServerFactory.createMBeanServer();
        }
    }

    /** A task that counts its runs; tasks with the same id are equal. */
    static class CountingTask extends SchedulableTask {
        /**
         * Counts runs atomically, since _run is called on scheduler threads while the test reads
         * the count.
         */
        final AtomicInteger m_runs = new AtomicInteger();
        final String m_id;

        CountingTask(String id, long interval) {
            super(null, interval);
            m_id = id;
        }

        protected void _run() {
            m_runs.incrementAndGet();
        }

        public String toString() {
            return m_id;
        }

        /**
         * Equality by id alone makes a fresh instance with the same id equal to a scheduled task,
         * which the scheduleUnique checks below use.
         */
        public boolean equals(Object o) {
            return o instanceof CountingTask && ((CountingTask) o).m_id.equals(m_id);
        }

        public int hashCode() {
            return m_id.hashCode();
        }
    }

    /**
     * Polls every 20 ms until the counter reaches atLeast or the time runs out; it never fails by
     * itself, so callers assert afterwards.
     */
    static void waitFor(AtomicInteger counter, int atLeast, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (counter.get() < atLeast && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    static void stopAndCheck(Scheduler scheduler) throws InterruptedException {
        scheduler.stop();
        waitForStopped(scheduler);
    }

    /**
     * Gives a stopping scheduler up to three seconds to reach status 4 before asserting it.
     */
    static void waitForStopped(Scheduler scheduler) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (scheduler.getStatus() != 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(4, scheduler.getStatus());
    }

    @Test
    public void intervalTasksRunAgainAndUniqueTasksAreRefused() throws Exception {
        // The scheduler is expected to report status 0 before start and 2 while running.
        Scheduler scheduler = new BasicSchedulerFactory("Main", 4).getScheduler();
        assertEquals(0, scheduler.getStatus());
        scheduler.start();
        CountingTask repeating = new CountingTask("repeating", 200);
        scheduler.schedule(repeating);
        // With a 200 ms interval, three runs fit well inside the five second wait.
        waitFor(repeating.m_runs, 3, 5000);
        assertTrue(repeating.m_runs.get() >= 3);
        assertEquals(2, scheduler.getStatus());

        CountingTask later = new CountingTask("later", 60000);
        // The second call uses a new but equal task, so it is refused; after the filter
        // unschedules the task by its name, the same id is accepted again.
        assertTrue(scheduler.scheduleUnique(later));
        assertFalse(scheduler.scheduleUnique(new CountingTask("later", 60000)));
        assertTrue(scheduler.unschedule(new SchedulableTaskFilter() {
            public boolean accept(SchedulableTask task) {
                return "later".equals(task.toString());
            }
        }));
        assertTrue(scheduler.scheduleUnique(new CountingTask("later", 60000)));
        // With a 60 second interval the first run still waits, so later has not run yet.
        assertEquals(0, later.m_runs.get());
        stopAndCheck(scheduler);
    }

    @Test
    public void tasksKeptOnTheirQueueAllRun() throws Exception {
        // Overrides run to call _run(true), which keeps each task on its queue, and empties the
        // state change handler so ended runs are not scheduled a second time; both tasks must
        // still reach two runs.
        Scheduler scheduler = new Scheduler("Kept", 2) {
            public void run() {
                _run(true);
            }

            public void handleStateChangeEvent(SchedulableTaskStateChangeEventObject event) {
                // the tasks stay on their queue, so nothing is scheduled again
            }
        };
        scheduler.start();
        CountingTask first = new CountingTask("first", 200);
        CountingTask second = new CountingTask("second", 200);
        scheduler.schedule(first);
        scheduler.schedule(second);
        waitFor(second.m_runs, 2, 3000);
        stopAndCheck(scheduler);
        assertTrue(first.m_runs.get() >= 2 && second.m_runs.get() >= 2);
    }

    @Test
    public void aFailingRunStillEndsAndTellsItsListeners() {
        final AtomicInteger ended = new AtomicInteger();
        // Counts events whose new state is false, which the test treats as the end of a run.
        SchedulableTaskStateChangeListener listener = new SchedulableTaskStateChangeListener() {
            public void handleStateChangeEvent(SchedulableTaskStateChangeEventObject event) {
                if (!event.getNewState()) {
                    ended.incrementAndGet();
                }
            }
        };
        // Both chronological kinds are built with only hour and minute "0" set and run directly,
        // without a scheduler, so only run's own handling of a failing _run is tested.
        SchedulableTask[] tasks = {
            new ChronologicallySchedulableTask(null, null, null, null, null, null, "0", "0") {
                protected void _run() {
                    throw new IllegalStateException("failed");
                }

                public String toString() {
                    return "failing";
                }
            },
            new TimeZoneAwareChronologicallySchedulableTask(null, null, null, null, null, null, "0", "0", null) {
                protected void _run() {
                    throw new IllegalStateException("failed");
                }

                public String toString() {
                    return "failing";
                }
            }};
        for (SchedulableTask task : tasks) {
            task.addNewListener(listener);
            // run must pass the failure on, yet leave the task no longer in progress and send its
            // end event; two tasks give two events.
            try {
                task.run();
                fail("failure lost");
            } catch (IllegalStateException e) {
                assertFalse(task.isInProgress());
            }
        }
        assertEquals(2, ended.get());
    }

    @Test
    public void runOnceSchedulerRunsATaskOnce() throws Exception {
        RunOnceScheduler scheduler = new RunOnceSchedulerFactory("Once", 2).getScheduler();
        scheduler.start();
        CountingTask task = new CountingTask("once", 100);
        scheduler.schedule(task);
        waitFor(task.m_runs, 1, 3000);
        // After the first run, 1200 ms spans twelve 100 ms intervals, and still no second run may
        // happen.
        Thread.sleep(1200);
        assertEquals(1, task.m_runs.get());
        // This scheduler is stopped through interrupt rather than stop.
        scheduler.interrupt();
        waitForStopped(scheduler);
    }

    @Test
    public void runOnceImmediatelyTaskRunsAtOnceThenEveryInterval() throws Exception {
        final List<Long> times = new ArrayList<Long>();
        RunOnceImmediatelySchedulableTask task = new RunOnceImmediatelySchedulableTask(null, 1000) {
            protected void _run() {
                synchronized (times) {
                    times.add(System.currentTimeMillis());
                }
            }

            public String toString() {
                return "immediate";
            }
        };
        Scheduler scheduler = new Scheduler("Immediate", 2);
        long start = System.currentTimeMillis();
        scheduler.start();
        scheduler.schedule(task);
        long end = start + 5000;
        while (times.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        stopAndCheck(scheduler);
        assertTrue(times.size() >= 2);
        // The first run must come within 700 ms of start and the next at least 700 ms later, and
        // the immediate run must leave the 1000 ms interval unchanged.
        assertTrue(times.get(0) - start < 700);
        assertTrue(times.get(1) - times.get(0) >= 700);
        assertEquals(1000, task.getInterval());
    }

    @Test
    public void chronologicalTasksRunOnceInTheirMinute() throws Exception {
        // Past second 50 the test sleeps 11 s into the next minute, landing at second 2 to 10;
        // otherwise its waits of at most 3 + 3 + 1.5 s end by second 57.5, so the whole test stays
        // inside the scheduled minute.
        if (new GregorianCalendar().get(Calendar.SECOND) > 50) {
            Thread.sleep(11000);
        }
        Calendar now = new GregorianCalendar();
        final AtomicInteger runs = new AtomicInteger();
        // Targets the current hour and minute of the default zone; the zoned task does the same
        // for UTC.
        ChronologicallySchedulableTask local = new ChronologicallySchedulableTask(null, null, null,
                null, null, null, String.valueOf(now.get(Calendar.HOUR_OF_DAY)),
                String.valueOf(now.get(Calendar.MINUTE))) {
            protected void _run() {
                runs.incrementAndGet();
            }

            public String toString() {
                return "local";
            }
        };
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar utcNow = new GregorianCalendar(utc);
        final AtomicInteger utcRuns = new AtomicInteger();
        TimeZoneAwareChronologicallySchedulableTask zoned = new TimeZoneAwareChronologicallySchedulableTask(
                null, null, null, null, null, null, String.valueOf(utcNow.get(Calendar.HOUR_OF_DAY)),
                String.valueOf(utcNow.get(Calendar.MINUTE)), utc) {
            protected void _run() {
                utcRuns.incrementAndGet();
            }

            public String toString() {
                return "zoned";
            }
        };
        Scheduler scheduler = new Scheduler("Chron", 2);
        scheduler.start();
        scheduler.schedule(local);
        scheduler.schedule(zoned);
        waitFor(runs, 1, 3000);
        waitFor(utcRuns, 1, 3000);
        // The extra pause shows that neither task runs a second time in the same minute.
        Thread.sleep(1500);
        stopAndCheck(scheduler);
        assertEquals(1, runs.get());
        assertEquals(1, utcRuns.get());
    }

    @Test
    public void throttlerSpreadsTasksOverSubIntervals() throws InterruptedException {
        // Six calls are made in a row; the assertions accept the second returning no sooner than
        // 150 ms and the fourth no sooner than 350 ms, with the calls after each following within
        // 100 ms.
        IntervalBasedSchedulerThrottler throttler = new IntervalBasedSchedulerThrottler("t", true, 1, 600, 3, 6);
        long[] times = new long[6];
        long start = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            throttler.taskScheduled();
            times[i] = System.currentTimeMillis() - start;
        }
        // the call that fills a sub-interval waits for its end; the last one never waits
        assertTrue(times[0] < 150);
        assertTrue(times[1] >= 150 && times[2] - times[1] < 100);
        assertTrue(times[3] >= 350 && times[5] - times[3] < 100);

        // the caller overruns the first sub-interval: the next ones still wait for their start
        IntervalBasedSchedulerThrottler overrun = new IntervalBasedSchedulerThrottler("t", true, 1, 2000, 4, 12);
        times = new long[12];
        start = System.currentTimeMillis();
        for (int i = 0; i < 12; i++) {
            if (i == 2) {
                // Sleeping 600 ms before the third call overruns the first wait, yet later waits
                // must still leave gaps of at least 400 ms between calls 5 and 6 and between calls
                // 8 and 9.
                Thread.sleep(600);
            }
            overrun.taskScheduled();
            times[i] = System.currentTimeMillis() - start;
        }
        assertTrue(times[5] - times[4] >= 400 && times[8] - times[7] >= 400);

        // With these arguments all six calls are expected to pass without any wait.
        IntervalBasedSchedulerThrottler tooFew = new IntervalBasedSchedulerThrottler("t", true, 10, 600, 3, 6);
        start = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            tooFew.taskScheduled();
        }
        assertTrue(System.currentTimeMillis() - start < 150);

        // no tasks, one per sub-interval: nothing to throttle
        new IntervalBasedSchedulerThrottler("t", true, 0, 600, 0, 0).taskScheduled();
    }
}
