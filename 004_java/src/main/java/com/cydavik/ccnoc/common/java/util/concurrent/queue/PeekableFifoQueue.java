/*
 * Lets a caller see the head of a FIFO queue without taking it.
 */
package com.cydavik.ccnoc.common.java.util.concurrent.queue;

import java.util.Iterator;

/**
 * A {@link FifoQueueImpl} whose oldest element can be looked at without removing it.
 *
 * @param <E> The type of object that this queue will hold.
 */
public class PeekableFifoQueue<E> extends FifoQueueImpl<E> {

   /**
    * Returns the oldest element in the queue without removing it.
    *
    * @return the oldest element, or null if the queue is empty.
    */
   public synchronized E peek() {
      // Only the first element the iterator yields is read, and hasNext guards the empty case in
      // which next would throw.
      Iterator<E> iter = iterator();
      return iter.hasNext() ? iter.next() : null;
   }
}
