package com.cydavik.ccnoc.common.java.util.concurrent.queue;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Simple FifoQueue that uses a List internally to hold its elements.<br>
 * The add, remove, size and isEmpty operations are synchronized on this queue
 * so that they happen atomically; the iterators returned by this class are not.
 *
 * @param <E> The type of object that this queue will hold.
 */
public class FifoQueueImpl<E> implements FifoQueue<E>, Iterable<E> {
    /**
     * Underlying list that holds the elements in this queue.
     */
   private final List<E> m_delegate;

   /**
    * Basic default constructor.  Builds a new internal list to use.
    */
   public FifoQueueImpl() {
      // Wrapped so each list call locks the list itself. Queue operations also lock this queue,
      // and wait and notifyAll use that lock.
      m_delegate = Collections.synchronizedList(new LinkedList<E>());
   }

   /**
    * Adds the specified element to the end of this queue.
    * @param element The element to add.
    * @throws FifoQueueException If this operation fails.
    * @throws InterruptedException If this thread was interrupted.
    * @see com.cydavik.ccnoc.common.java.util.concurrent.queue.FifoQueue#add(java.lang.Object)
    */
   public synchronized void add(E element) throws FifoQueueException, InterruptedException {
	  m_delegate.add(element);
	  // Wakes every thread blocked in remove. Each one re-checks the list under the lock, so only
	  // one of them takes this element.
	  this.notifyAll();
   }

   /**
    * Adds the specified element to the end of this queue.  The timeout parameter is
    * ignored as this queue has unlimited capacity.
    * @param element The element to add.
    * @throws FifoQueueException If this operation fails.
    * @throws InterruptedException If this thread was interrupted.
    * @see com.cydavik.ccnoc.common.java.util.concurrent.queue.FifoQueue#add(java.lang.Object, long)
    */
   public synchronized boolean add(E element, long timeout) throws FifoQueueException, InterruptedException {
	  m_delegate.add(element);
	  this.notifyAll();
	  return true;
   }
   
   /**
    * Add an element to the front of the queue, so it will be returned
    * before other elements in the queue.  
    * @param element
    * @return <code>true</code>
    * @throws FifoQueueException
    * @throws InterruptedException
    */
   protected synchronized boolean addFirst(E element) throws FifoQueueException, InterruptedException {
      // Index 0 makes this element the next one removed, ahead of older elements.
      m_delegate.add(0, element);
      this.notifyAll();
      return true;
   }

   /**
    * Removes the oldest element in the queue.
    * @return The oldest element in the queue.
    * @throws FifoQueueException If this operation fails.
    * @throws InterruptedException If this thread was interrupted.
    * @see com.cydavik.ccnoc.common.java.util.concurrent.queue.FifoQueue#remove()
    */
   public synchronized E remove() throws FifoQueueException, InterruptedException {
      // A loop rather than an if, because a woken thread can find the list already emptied by
      // another remover.
      while( m_delegate.isEmpty() ) {
         this.wait();
      }
      
     // add appends at the end, so index 0 always holds the oldest element.
     return m_delegate.remove(0);
   }

   /**
    * Removes the oldest element in the queue.  If no elements are inserted within
    * <code>timeout</code> milliseconds, then <code>null</code> will be returned.
    * @param timeout The timeout.  A timeout of 0 or less will not wait at all, but
    * rather will return null if no elements are in the queue.
    * @return The oldest element in the queue, or null if the operation timed out.
    * @throws FifoQueueException If this operation fails.
    * @throws InterruptedException If this thread was interrupted.
    * @see com.cydavik.ccnoc.common.java.util.concurrent.queue.FifoQueue#remove(long)
    */
   public synchronized E remove(long timeout) throws FifoQueueException, InterruptedException {
      E rval = null;

      // A timeout of 0 or less skips waiting entirely and falls through to a plain non-blocking
      // take.
      if( m_delegate.isEmpty() && timeout > 0 ) {
         long start = System.currentTimeMillis();
         long diff = 0;
         do {
            // Waits only for the time still left. For example, with a 1000 ms timeout and a wakeup
            // at 300 ms that finds the list empty, the next wait is 700 ms. The loop condition
            // keeps this argument positive, so it is never wait(0), which would block
            // indefinitely.
            this.wait(timeout - diff);
            diff = System.currentTimeMillis() - start;
         } while( diff < timeout && m_delegate.isEmpty() );
      }

      // Checked even after a timeout, because an element may have arrived just as the wait
      // expired.
      if( !m_delegate.isEmpty() ) {
         rval = m_delegate.remove(0);
      }

      return rval;
   }
   
   /**
    * Returns the number of elements in this collection.  If the queue
    * can hold more than <tt>Integer.MAX_VALUE</tt> elements, returns
    * <tt>Integer.MAX_VALUE</tt>.
    *
    * @return the number of elements in this collection
    */
   public synchronized int size() {
      return m_delegate.size();
   }

   /**
    * Returns <tt>true</tt> if this collection contains no elements.
    *
    * @return <tt>true</tt> if this collection contains no elements
    */
   public synchronized boolean isEmpty() {
      return m_delegate.isEmpty();
   }

   /**
    * Returns an iterator over the elements in this collection.  It
    * is not defined whether the elements will be returned in a FIFO
    * fashion.  The elements are not removed from this iterator.
    *
    * @return an <tt>Iterator</tt> over the elements in this collection
    */
   public Iterator<E> iterator() {
      // This traversal does not hold the queue lock, so concurrent add or remove calls can
      // interleave with it.
      return m_delegate.iterator();
   }

   /**
    * Get a list iterator.
    * @return an iterator
    */
   public ListIterator<E> listIterator () {
       return m_delegate.listIterator();
   }
}
