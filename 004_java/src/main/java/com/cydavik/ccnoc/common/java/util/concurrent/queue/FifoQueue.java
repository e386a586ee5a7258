package com.cydavik.ccnoc.common.java.util.concurrent.queue;

import java.util.Iterator;

/**
 * Defines a FIFO queue interface, for use with Objects of type E.
 * @param <E> The type of object that this queue will hold.
 */
public interface FifoQueue<E> extends Iterable<E> {
   /**
    * Adds the specified element to this queue, waiting if necessary for 
    * space to become available.
    *
    * @param element the element to add
    * @exception FifoQueueException if some aspect of this element makes it
    *    unsuited for inclusion in this queue
    * @exception InterruptedException if interrupted while waiting
    */
   void add(E element) throws FifoQueueException, InterruptedException;
   
   /**
    * Adds the specified element to this queue, waiting up to the specified
    * wait time if necessary for space to become available.
    *
    * @param timeoutMillis how long to wait before giving up, in milliseconds
    * @param element the element to add
    * @return <tt>true</tt> if successful, or <tt>false</tt> if
    *         the specified waiting time elapses before space is available
    * @exception FifoQueueException if some aspect of this element makes it
    *    unsuited for inclusion in this queue
    * @exception InterruptedException if interrupted while waiting
    */
   boolean add(E element, long timeoutMillis) throws FifoQueueException, InterruptedException;

   /**
    * Retrieves and removes the head of this queue, waiting if necessary until an
    * element becomes available.
    *
    * @return the oldest element in the queue
    * @exception FifoQueueException if the operation fails
    * @exception InterruptedException if interrupted while waiting
    */
   E remove() throws FifoQueueException, InterruptedException;

   /**
    * Retrieves and removes the head of this queue, waiting up to the
    * specified wait time if necessary for an element to become available.
    *
    * @param timeoutMillis how long to wait before giving up, in milliseconds
    * @return the head of this queue, or null if the
    *         specified waiting time elapses before an element is available
    * @exception FifoQueueException if the operation fails
    * @exception InterruptedException if interrupted while waiting
    */
   E remove(long timeoutMillis) throws FifoQueueException, InterruptedException;   
   
   /**
    * Returns the number of elements in this collection.  If the queue
    * can hold more than <tt>Integer.MAX_VALUE</tt> elements, returns
    * <tt>Integer.MAX_VALUE</tt>.
    *
    * @return the number of elements in this collection
    */
   int size();

   /**
    * Returns <tt>true</tt> if this collection contains no elements.
    *
    * @return <tt>true</tt> if this collection contains no elements
    */
   boolean isEmpty();

   /**
    * Returns an iterator over the elements in this collection.  It
    * is not defined whether the elements will be returned in a FIFO
    * fashion.  The elements are not removed from this iterator.
    *
    * @return an <tt>Iterator</tt> over the elements in this collection
    */
   Iterator<E> iterator();
}
