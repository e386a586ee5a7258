package com.cydavik.ccnoc.common.java.util.concurrent.queue;

/**
 * A FIFO queue whose elements carry a priority; a lower number is served first.
 *
 * @param <E> The type of object that this queue will hold.
 */
public interface PriorityFifoQueue<E> extends FifoQueue<E> {
   /**
    * Adds the element at the given priority.
    */
   void add(E element, int priority) throws FifoQueueException, InterruptedException;

   /**
    * Adds the element at the given priority; the timeout is the longest wait for space.
    */
   boolean add(E element, long timeoutMillis, int priority) throws FifoQueueException, InterruptedException;

   /**
    * Removes the oldest element of the given priority, waiting until there is one.
    */
   E remove(int priority) throws FifoQueueException, InterruptedException;

   /**
    * Removes the oldest element of the given priority, or returns null when none arrives
    * within the timeout.
    */
   E remove(long timeoutMillis, int priority) throws FifoQueueException, InterruptedException;
}
