package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.util.concurrent.InterruptibleRunnableConsumerThreadPool;
import com.cydavik.ccnoc.common.java.util.concurrent.InterruptibleRunnableConsumerThreadPoolFactoryLocalJmxImpl;
import com.cydavik.ccnoc.common.java.util.concurrent.fiber.Fiber;
import com.cydavik.ccnoc.common.java.util.concurrent.fiber.InterruptibleFiber;
import com.cydavik.ccnoc.common.java.util.concurrent.queue.FifoQueueException;
import com.cydavik.ccnoc.common.java.util.concurrent.queue.PeekableFifoQueue;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs one worker thread that hands due tasks to a thread pool. Interval tasks sit in per-interval
 * FIFO queues, and one-shot tasks (interval -1) sit in a separate list. When a handed-off task
 * finishes, handleStateChangeEvent schedules it again.
 */
public class Scheduler implements Runnable, InterruptibleFiber,
					SchedulableTaskStateChangeListener
{

	private static final String FIBER_NAME = "Scheduler";

	/**
	 * Timeout in milliseconds for queue.remove in _run, and for the idle wait in the run loop.
	 */
	public static final int SLEEP_TIME_IF_NO_TASKS_READY_FOR_EXECUTION = 500;

	/** Contains queues of Schedulable objects that execute at specified
	 	intervals.
	 	<p>
	 	Keys: execution intervals <code>(Long)</code><br>
	 	Values: queues of <code>SchedulableTask</code> objects that execute with the
		execution interval specified by their associated key.
	 */
	private final Map<Long, PeekableFifoQueue<SchedulableTask>> m_queues;

	/** Contains one-shot SchedulableTask objects (interval -1); they are
		removed from this list when handed off for execution
	 */
	private final List<SchedulableTask> m_chronTasks;

	/** The runnable consumer kept by the scheduler
	 */
	private final InterruptibleRunnableConsumerThreadPool m_runner;

	/** The name of this scheduler
	 */
	private final String m_name;

	/** The fiber status of this scheduler
	 */
	private int m_status;

        /**
         * Null until start(); while it is null, stop() and interrupt() throw
         * IllegalStateException.
         */
        private Thread m_worker;
        
        /**
         * Matches by equals(). For interval tasks it only searches the queue for that task's own
         * interval, so an equal task with a different interval is not found. A null task returns
         * false.
         */
        private boolean isTaskEnqueued(SchedulableTask task)
        {
        	boolean found = false;
        	if(task != null)
        	{
	        	long interval = task.getInterval();
			if(interval == -1L)
			{
				synchronized(m_chronTasks)
				{
					Iterator<SchedulableTask> iterator = m_chronTasks.iterator();
					while (iterator.hasNext())
					{
						SchedulableTask ctask = iterator.next();
						if(ctask == null) continue;
						if (task.equals(ctask))
						{
							found = true;
							break;
						}
					}
				}				
			}
			else
			{
				Long key = new Long(interval);
				synchronized (m_queues)
				{
					PeekableFifoQueue<SchedulableTask> queue = m_queues.get(key);
					if (queue != null)
					{
						Iterator<SchedulableTask> iterator = queue.iterator();
						while (iterator.hasNext())
						{
							SchedulableTask ctask = iterator.next();
							if(ctask == null) continue;
							if(task.equals(ctask))
							{
								found = true;
								break;
							}
						}
					}
				}
			}
        	}
		return found;
        }

	/**
	 * Uses pool watermarks 0.6 and 1.0. With parent "Main" and maxSize 8, the name is "Main
	 * Scheduler-8". The pool is created here but not started until start().
	 */
	public Scheduler(String parent, int maxSize)
	{

		m_name = parent + " Scheduler-" + maxSize;
		m_status = 0;

		m_runner = (new InterruptibleRunnableConsumerThreadPoolFactoryLocalJmxImpl()
				.createInstance(m_name + " Pool", 0.6f, 1.0f, maxSize) );

		m_queues = Collections.synchronizedSortedMap(new TreeMap<Long, PeekableFifoQueue<SchedulableTask>>());

		m_chronTasks = Collections.synchronizedList(new ArrayList<SchedulableTask>());

		m_worker = null;
	}

	public Scheduler(String parent, int maxSize, float lowMark, float hiMark) {
	    
	        m_name = parent + " Scheduler-" + maxSize;
		m_status = 0;

		m_runner = (new InterruptibleRunnableConsumerThreadPoolFactoryLocalJmxImpl()
				.createInstance(m_name + " Pool", lowMark, hiMark, maxSize) );

		m_queues = Collections.synchronizedSortedMap(new TreeMap<Long, PeekableFifoQueue<SchedulableTask>>());

		m_chronTasks = Collections.synchronizedList(new ArrayList<SchedulableTask>());

		m_worker = null;
	}


        /**
         * notifyAll is sent only if the count taken before the add was 0. The run loop blocks in
         * an untimed wait() only when nothing is scheduled; otherwise it polls with wait(500) and
         * finds the task on its own.
         */
        public final synchronized void schedule(SchedulableTask runnable) {

		ThreadLogger log = ThreadLogger.getLogger(getClass());
    	long interval = runnable.getInterval();

		if(interval == -1L) {
		    if(log.isDebugEnabled()) {
			log.debug("schedule: Adding ready runnable to chronologically scheduled task list...");
		    }

		    int taskCount = countScheduledTasks();

		    synchronized(m_chronTasks) {
			m_chronTasks.add(runnable);
		    }

		    if(taskCount < 1) {
			if(log.isDebugEnabled()) {
			    log.debug("schedule: task list element added, calling notify all since none were scheduled");
			}
			notifyAll();
		    }
		    else {
			if(log.isDebugEnabled()) {
			    log.debug("schedule: task list element added, notification not performed");
			}
		    }

		}
		else {

		    if(log.isDebugEnabled()) {
			log.debug("schedule: Adding ready runnable at interval " + runnable.getInterval());
		    }

		    Long key = new Long(runnable.getInterval());

		    // if the given interval isn't currently being serviced, then create it
		    synchronized(m_queues) {

			// Queues are created on demand for each new interval and are never removed in this
			// class.
			if(!m_queues.containsKey(key)) {
			    // no queue -> schedule
			    if(log.isDebugEnabled()) {
				log.debug("schedule: interval queue did not exist, a new one has been created");
			    }

			    m_queues.put(key, new PeekableFifoQueue<SchedulableTask>());
			}
		    }

		    // Add the Schedulable to the queue associated with its specified interval
		    try
		    {

			int taskCount = countScheduledTasks();
			
			if(log.isDebugEnabled()) {
			    log.debug("schedule: adding runnable to queue, previous task count: " + taskCount);
			}

			synchronized(m_queues) {
			    PeekableFifoQueue<SchedulableTask> currentQueue = m_queues.get(key);
			    currentQueue.add(runnable);
			}

			if(taskCount < 1) {
			    if(log.isDebugEnabled()) {
				log.debug("schedule: queue element added, calling notify all since none were scheduled");
			    }

			    notifyAll();
			}
			else {
			    if(log.isDebugEnabled()) {
				log.debug("schedule: queue element added, notification not performed");
			    }
			}

		    }

		    catch(InterruptedException ie)
		    {
			if(log.isInfoEnabled()) {
			    log.info("schedule: failed to add new ready runnable instance to scheduler", ie);
			}

			// On interrupt the flag is restored for the caller and no exception propagates.
			Thread.currentThread().interrupt();
		    }
		    catch(FifoQueueException ex)
		    {
			if(log.isInfoEnabled()) {
			    log.info("schedule: failed to add new ready runnable instance to scheduler", ex);
			}
			// Queue failures reach the caller unchecked, because schedule declares no exceptions.
			throw new UndeclaredThrowableException(ex);
		    }
		}
    	}

    /**
     * Returns false without adding if an equal task is already queued here or is queued or running
     * in the pool. Otherwise this behaves like schedule() and returns true.
     */
    public final synchronized boolean scheduleUnique(SchedulableTask runnable) {

		ThreadLogger log = ThreadLogger.getLogger(getClass());
	    	
		if(isTaskEnqueued(runnable) || m_runner.isEnqueueOrActive(runnable))
		{
			log.debug("scheduleUnique: a matching task is already enqueued.");
		    	return false;
		}
		else
		{
	    		long interval = runnable.getInterval();

			if(interval == -1L) {
			    if(log.isDebugEnabled()) {
				log.debug("schedule: Adding ready runnable to chronologically scheduled task list...");
			    }
	
			    int taskCount = countScheduledTasks();
	
			    synchronized(m_chronTasks) {
				m_chronTasks.add(runnable);
			    }
	
			    if(taskCount < 1) {
				if(log.isDebugEnabled()) {
				    log.debug("schedule: task list element added, calling notify all since none were scheduled");
				}
				notifyAll();
			    }
			    else {
				if(log.isDebugEnabled()) {
				    log.debug("schedule: task list element added, notification not performed");
				}
			    }
	
			}
			else {
	
			    if(log.isDebugEnabled()) {
				log.debug("schedule: Adding ready runnable at interval " + runnable.getInterval());
			    }
	
			    Long key = new Long(runnable.getInterval());
	
			    // if the given interval isn't currently being serviced, then create it
			    synchronized(m_queues) {
	
				if(!m_queues.containsKey(key)) {
				    // no queue -> schedule
				    if(log.isDebugEnabled()) {
					log.debug("schedule: interval queue did not exist, a new one has been created");
				    }
	
				    m_queues.put(key, new PeekableFifoQueue<SchedulableTask>());
				}
			    }
	
			    // Add the Schedulable to the queue associated with its specified interval
			    try
			    {
	
				int taskCount = countScheduledTasks();
				
				if(log.isDebugEnabled()) {
				    log.debug("schedule: adding runnable to queue, previous task count: " + taskCount);
				}
	
				synchronized(m_queues) {
				    PeekableFifoQueue<SchedulableTask> currentQueue = m_queues.get(key);
				    currentQueue.add(runnable);
				}
	
				if(taskCount < 1) {
				    if(log.isDebugEnabled()) {
					log.debug("schedule: queue element added, calling notify all since none were scheduled");
				    }
	
				    notifyAll();
				}
				else {
				    if(log.isDebugEnabled()) {
					log.debug("schedule: queue element added, notification not performed");
				    }
				}
	
			    }
	
			    catch(InterruptedException ie)
			    {
				if(log.isInfoEnabled()) {
				    log.info("schedule: failed to add new ready runnable instance to scheduler", ie);
				}
	
				Thread.currentThread().interrupt();
				return false;
			    }
			    catch(FifoQueueException ex)
			    {
				if(log.isInfoEnabled()) {
				    log.info("schedule: failed to add new ready runnable instance to scheduler", ex);
				}
				throw new UndeclaredThrowableException(ex);
			    }
			}

			return true;
		}
    }
    
	/**
	 * Applies the filter to every one-shot and interval task and returns true if any were removed.
	 * A task that is already in the pool is not in either collection, so it is not removed here;
	 * once it finishes it is scheduled again through handleStateChangeEvent.
	 */
	public final synchronized boolean unschedule(
			SchedulableTaskFilter taskFilter) {
		
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		// The number of tasks removed.
		int removedTaskCount = 0;

		// Remove the matching one-shot tasks.
		synchronized (m_chronTasks) {
			Iterator<SchedulableTask> iter = m_chronTasks.iterator();
			while (iter.hasNext()) {
				SchedulableTask currentTask = iter.next();
				if (taskFilter.accept(currentTask)) {
					iter.remove();
					removedTaskCount++;
				}
			}
		}

		// Remove the matching interval tasks from the queues
		synchronized (m_queues) {
			Iterator<PeekableFifoQueue<SchedulableTask>> iter = m_queues.values().iterator();
			while (iter.hasNext()) {
				PeekableFifoQueue<SchedulableTask> queue = iter.next();
				// We iterate the task list on per-queue basis.
				Iterator<SchedulableTask> itr = queue.iterator();
				while (itr.hasNext()) {
					SchedulableTask currentTask = itr.next();
					if (taskFilter.accept(currentTask)) {
						itr.remove();
						removedTaskCount++;
					}
				}
			}
		}
		log.info("unschedule: Removed " + removedTaskCount
				+ " tasks from the execution queue");
		return removedTaskCount > 0;
	}

	
	/**
	 * The pool is started before the worker thread so the first handoff has a consumer. The whole
	 * method holds the lock on this, and run() must take the same lock to set status 2, so status
	 * 1 written here can never overwrite 2. A worker that has died does not block a second
	 * start().
	 */
	@Override
	public final synchronized void start()
	{
		if(m_worker != null && m_worker.isAlive()) {
			throw new IllegalStateException("The fiber has already run or is running");
		}

		ThreadLogger log = ThreadLogger.getLogger(getClass());

		m_runner.start();
		
		m_worker = new Thread(this, getName());
		m_worker.start();
	
		m_status = 1;

		log.info("start: scheduler started");
	}

	/**
	 * Not synchronized, so it can reach a worker that is blocked in wait(). Setting status 3 makes
	 * the loop exit on its next check, and the interrupt ends any wait().
	 */
	@Override
	public final void stop()
	{
		if(m_worker == null) {
			throw new IllegalStateException("The fiber has never been started");
		}

		ThreadLogger log = ThreadLogger.getLogger(getClass());

		m_status = 3;
		log.debug("stop: interrupting m_worker...");
		m_worker.interrupt();
		log.debug("stop: stopping m_runner...");
		m_runner.stop();
		log.info("stop: scheduler stopped");
	}

	/**
	 * Same as stop() for the worker, but the pool is interrupted rather than stopped.
	 */
	@Override
	public final void interrupt()
	{
		if(m_worker == null) {
			throw new IllegalStateException("The fiber has never been started");
		}

		ThreadLogger log = ThreadLogger.getLogger(getClass());

		m_status = 3;
		m_worker.interrupt();		
		m_runner.interrupt();
		log.debug("stop: scheduler stopped");
	}

    /**
     * A dead worker thread is reported as 4. While the worker is running (status 2), a pool status
     * of 8 is copied into this scheduler's status.
     */
    public final synchronized int getStatus()
    {
		if((m_worker != null) && (!m_worker.isAlive())) {
			m_status = 4;
		}

		if(m_status == 2) {

		    ThreadLogger log = ThreadLogger.getLogger(getClass());

		    if(log.isDebugEnabled()) {
			log.debug("getStatus: thread pool status: " + Fiber.STATUS_NAMES[m_runner.getStatus()]);
		    }

		    // propagate an error state of the thread pool
		    if(m_runner.getStatus() == 8) {
			m_status = 8;
		    }
		}

		return m_status;
	}

	public final String getName() {
		return m_runner.getName();
	}

    /** The main loop of the scheduler thread.
     */
    public void run() {
	_run(false);
    }

    /**
     * When keepTasksOnQueue is true, interval tasks stay on their queue after handoff, moved to its
     * back, instead of being removed.
     */
    protected final void _run(boolean keepTasksOnQueue) {

		ThreadLogger log = ThreadLogger.getLogger(getClass());
		int executedTaskCount;
		boolean foundRunnable;

		// signal the successful startup of the thead
		synchronized (this) {
			m_status = 2;
		}

		// debug
		if (log.isInfoEnabled()) {
			log.info("run: scheduler running");
		}

		while (true) {
			 executedTaskCount = 0;
			synchronized (this) {

				if (m_status != 2) {
					// externally stopped
					if (log.isInfoEnabled()) {
						log.info("run: status = "
								+ STATUS_NAMES[m_status] + ", time to exit");
					}
					break;
				}

				// wait() releases the lock on this, which lets schedule() enter and call
				// notifyAll.
				if (countScheduledTasks() == 0) {
					// no elements exist, so just wait until we're notified
					// of the first element being added.

					try {
						// wait indefinitely for a notify on this scheduler.
						// Notifications should be sent as elements are added to
						// the
						// queues...
						if (log.isDebugEnabled()) {
							log.debug("run: no tasks scheduled, waiting...");
						}

						wait();

						if (log.isDebugEnabled()) {
							log.debug("run: Awoke to process new task!");
						}
					}

					catch (InterruptedException ex) {
						log.info("run: caught InterruptedException, exiting...", ex);
						break;
					}

				}
			}

			// stop() may interrupt while the thread is outside wait(), so the flag is checked here
			// as well.
			if (Thread.currentThread().isInterrupted()) {
				// The runner was interrupted by someone. break the loop
				// gracefully.
				log.debug("run: Scheduler interrupted... exiting.");
				break;
			}

			synchronized (m_chronTasks) {
				ListIterator<SchedulableTask> iters = m_chronTasks.listIterator();
				foundRunnable = false;
				
				while (iters.hasNext()) {
					SchedulableTask readyRun = iters.next();
					// ready one-shot tasks are removed from the list and
					//   handed off for execution
					if (readyRun.isTimeForExec()) {
						// The listener is attached before handoff so that completion of the task
						// is seen.
						readyRun.addNewListener(this);
						foundRunnable = true;
						if (log.isDebugEnabled()) {
							log.debug("run: found ready runnable in chron task list");
						}
						iters.remove();

						// handoff for processing.  No need to sync, just
						//   add to the queue
						try {
							m_runner.getRunQueue().add(readyRun);
							++executedTaskCount;
						} catch (InterruptedException ex) {
							log.debug("run: Scheduler interrupted... exiting.");
							// Returning here skips the final exit log but still leaves status 4.
							m_status = 4;
							return;
						} catch (FifoQueueException qe) {
							log.debug("run: Uncaught FIFO exception... exiting",
									qe);
							m_status = 4;
							return;
						}
					}
				}
			} // synchronized(m_chronTasks)
			
			synchronized (m_queues) {
				SchedulableTask readyRun;

				Iterator<PeekableFifoQueue<SchedulableTask>> iter = m_queues.values().iterator();

				while (iter.hasNext()) {

					PeekableFifoQueue<SchedulableTask> queue = iter.next();
					readyRun = null;
					int queueLength = queue.size();
					foundRunnable = false;

					if (queueLength > 0) {

						// Each queue is peeked at most queueLength times and stops at the first
						// task that is not due. Tasks behind a head that is not due wait for the
						// next pass. For example, a queue of 3 that are all due hands off all 3.
						do {
							try {

								foundRunnable = false;

								readyRun = queue.peek();

								if (readyRun != null) {

									if (readyRun.isTimeForExec()) {

										// listen for state changes so the task
										// gets rescheduled once it has finished
										readyRun.addNewListener(this);

										foundRunnable = true;

										if (log.isDebugEnabled()) {
											log
													.debug("run: found ready runnable, task interval = "
															+ readyRun
																	.getInterval());
										}

										if (!keepTasksOnQueue) {
											queue
													.remove(SLEEP_TIME_IF_NO_TASKS_READY_FOR_EXECUTION);
										} else {
											// kept at the back, so the next task is looked at
											queue.add(queue.remove(SLEEP_TIME_IF_NO_TASKS_READY_FOR_EXECUTION));
										}

										// handoff for processing. No need to
										// sync, just add to the queue.
										m_runner.getRunQueue().add(readyRun);
										++executedTaskCount;
									}
								} else {
									log.warn("run: found null ready runnable!");
									foundRunnable = false;
								}
							} catch (InterruptedException ex) {
								log
										.debug("run: Scheduler interrupted... exiting.");
								m_status = 4;
								return;
							} catch (FifoQueueException qe) {
								log
										.debug("run: Uncaught FIFO exception... exiting",
												qe);
								m_status = 4;
								return;
							}
						} while (foundRunnable && (--queueLength > 0));
					}
				}
			} // sync

			// to avoid tight spin-locks in case we've added a bunch of runnables
			//   to the queue, but all of them err out (or for other reasons, such
			//   as another thread working with the queue), we'll wait a half-second
			//   before attempting to perform the next check on the queue to see if
			//   any schedulables execute
			if(executedTaskCount == 0) {
				synchronized (this) {
					try {
					    wait(SLEEP_TIME_IF_NO_TASKS_READY_FOR_EXECUTION);
					}
					catch (InterruptedException ex) {
					    	log.debug("run: Scheduler interrupted... exiting.");
					    break;
					}
				}
			}
		}

    		if (log.isInfoEnabled()) {
    			log.info("run: scheduler exiting, state = STOPPED");
    		}
    		m_status = 4;
    }

    /**
     * Sums the one-shot list and all interval queues, taking each collection's lock in turn. A
     * null queue entry is logged and counts as 0.
     */
    private int countScheduledTasks() {

		ThreadLogger log = ThreadLogger.getLogger(getClass());

		int retval = 0;

		synchronized (m_chronTasks) {
			retval += m_chronTasks.size();
		}

		synchronized (m_queues) {
			Iterator<Long> itr = m_queues.keySet().iterator();
			Long currentKey;
			PeekableFifoQueue<SchedulableTask> currentQueue;

			while (itr.hasNext()) {
				currentKey = itr.next();

				currentQueue = m_queues.get(currentKey);

				if (currentQueue != null) {
					retval += currentQueue.size();
				} else {
					log.warn("countScheduledTasks: Null execution queue found in scheduler");
				}
			}
		}

		if (retval == 0) {
			log.debug("countScheduledTasks: All task queues were empty during this check");
		}

		return retval;
    }

    /**
     * A running-to-idle transition (true to false) means the task finished, so it is put back
     * through schedule(). This runs on whichever thread reports the event and waits for the lock
     * on this.
     */
    public void handleStateChangeEvent(SchedulableTaskStateChangeEventObject event) {
		if(event.getOldState() == true && event.getNewState() == false) {

		    ThreadLogger.getLogger(getClass()).debug("handleStateChangeEvent: " + event.getSource().toString() + " finished execution, rescheduling...");

		    schedule((SchedulableTask)event.getSource());
		}
		else if(event.getOldState() == false && event.getNewState() == true) {
		    ThreadLogger.getLogger(getClass()).debug("handleStateChangeEvent: " + event.getSource().toString() + " starting execution!");
		}
		else {
		    // unknown state
		    ThreadLogger.getLogger(getClass()).error("handleStateChangeEvent: Weird state transition being reported by SchedulableTask: " + event.getOldState() + ", " + event.getNewState());
		}
    }

}
