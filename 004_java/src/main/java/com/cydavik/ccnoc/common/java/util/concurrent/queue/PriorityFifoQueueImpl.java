package com.cydavik.ccnoc.common.java.util.concurrent.queue;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Holds one FIFO list per priority in a sorted map. Removal scans keys in ascending order, so a
 * lower number is served first. A level's list is kept once created, even when it becomes empty.
 */
public class PriorityFifoQueueImpl<E> implements PriorityFifoQueue<E> {
   private Map<Integer, List<E>> m_delegates;
   private int m_defaultLevel;

   /**
    * Constructor.  The default queue priority for this PriorityFifoQueue
    * will be 1.
    */
   public PriorityFifoQueueImpl() {
      m_defaultLevel = 1;
      // A TreeMap is needed because remove, size and iterator rely on entrySet visiting priorities
      // in ascending key order.
      m_delegates = new TreeMap<Integer, List<E>>();
   }
   
   /**
    * Constructor.
    * @param defPriority The default priority to use in the non prioritized method calls.
    */
   public PriorityFifoQueueImpl(int defPriority) {
      m_defaultLevel = defPriority;
      m_delegates = new TreeMap<Integer, List<E>>();      
   }
   
   /**
    *
    * @param element
    * @throws FifoQueueException
    * @throws InterruptedException
    */
   public synchronized void add(E element) throws FifoQueueException, InterruptedException {
      this.add(element, m_defaultLevel);
   }

   /**
    *
    * @param element
    * @param priority
    * @throws FifoQueueException
    * @throws InterruptedException
    */
   public synchronized void add(E element, int priority) throws FifoQueueException, InterruptedException {
      Integer p = Integer.valueOf(priority);
      List<E> delegate = m_delegates.get(p);
      if( delegate == null ) {
         // Created on first use of this priority and never removed afterwards.
         m_delegates.put(p, (delegate = new LinkedList<E>()));
      }
      
      delegate.add(element);
      // Wakes waiters on every priority level. Each one re-checks its own condition, so waking all
      // of them is required.
      this.notifyAll();
   }

   /**
    *
    * @param element
    * @param timeout
    * @return
    * @throws FifoQueueException
    * @throws InterruptedException
    */
   public synchronized boolean add(E element, long timeout) throws FifoQueueException, InterruptedException {
      // Never blocks, so the timeout is ignored and the result is always true.
      this.add(element, m_defaultLevel);
      return true;
   }

   /**
    *
    * @param element
    * @param timeout
    * @param priority
    * @return
    * @throws FifoQueueException
    * @throws InterruptedException
    */
   public synchronized boolean add(E element, long timeout, int priority) throws FifoQueueException, InterruptedException {
      this.add(element, priority);
      return true;
   }

   /**
    * Attempt to remove the oldest element with the highest priority (if priorities vary).
    *
    * @return The oldest element with the highest priority, if available.  This method will
    * wait until a previously inserted element can be removed.
    * @throws FifoQueueException
    * @throws InterruptedException
    */
   public synchronized E remove() throws FifoQueueException, InterruptedException {
      // Ascending scan: the first non-empty level wins. For example, an element at priority 0 is
      // returned before any element at priority 1, regardless of insertion time.
      while( true ) {
         Iterator<Map.Entry<Integer, List<E>>> iter = m_delegates.entrySet().iterator();
         while( iter.hasNext() ) {
            Map.Entry<Integer, List<E>> me = iter.next();
            List<E> delegate = me.getValue();
            if( !delegate.isEmpty() ) {
               return delegate.remove(0);
            }
         }
         
         // Any add wakes this thread, and the whole scan then repeats.
         this.wait();
      }
   }

   /**
    *
    * @param priority
    * @return
    * @throws FifoQueueException
    * @throws InterruptedException
    */
   public synchronized E remove(int priority) throws FifoQueueException, InterruptedException {
      while( true ) {
         List<E> delegate = m_delegates.get(Integer.valueOf(priority));
         if( delegate != null && !delegate.isEmpty() ) {
            return delegate.remove(0);
         }

         // Adds at other priorities also wake this thread. It loops until this level has an
         // element.
         this.wait();
      }
   }

   /**
    *
    * @param timeout
    * @return
    * @throws FifoQueueException
    * @throws InterruptedException
    */
   public synchronized E remove(long timeout) throws FifoQueueException, InterruptedException {
      while( true ) {
         Iterator<Map.Entry<Integer, List<E>>> iter = m_delegates.entrySet().iterator();
         while( iter.hasNext() ) {
            Map.Entry<Integer, List<E>> me = iter.next();
            List<E> delegate = me.getValue();
            if( !delegate.isEmpty() ) {
               return delegate.remove(0);
            }
         }

         // timeout holds the time remaining, so a wakeup that finds nothing after the budget is
         // spent returns null.
         if( timeout <= 0 ) {
            return null;
         }
         else {
            long start = System.currentTimeMillis();
            long diff = 0;
            // timeout is always positive here. For example, a 1000 ms budget with a wakeup at 400
            // ms and no element leaves 600 ms for the next pass.
            this.wait(timeout);           
            diff = System.currentTimeMillis() - start;
            timeout -= diff;
         }
      }
   }

   /**
    *
    * @param timeout
    * @param priority
    * @return
    * @throws FifoQueueException
    * @throws InterruptedException
    */
   public synchronized E remove(long timeout, int priority) throws FifoQueueException, InterruptedException {
      while( true ) {
         List<E> delegate = m_delegates.get(Integer.valueOf(priority));
         if( delegate != null && !delegate.isEmpty() ) {
            return delegate.remove(0);
         }
         else if( timeout <= 0 ) {
            return null;
         }
         else {
            long start = System.currentTimeMillis();
            long diff = 0;
            // Same remaining-time accounting as remove(long), but only this priority's list
            // satisfies the wait.
            this.wait(timeout);
            diff = System.currentTimeMillis() - start;
            timeout -= diff;
         }
      }
   }

   /**
    *
    * @return
    */
   public synchronized int size() {
      // Counts elements across all levels, including lists left empty.
      int sz = 0;
      
      Iterator<Map.Entry<Integer, List<E>>> iter = m_delegates.entrySet().iterator();
      while( iter.hasNext() ) {
         Map.Entry<Integer, List<E>> me = iter.next();
         sz += me.getValue().size();
      }

      return sz;
   }

   public synchronized boolean isEmpty() {
      Iterator<Map.Entry<Integer, List<E>>> iter = m_delegates.entrySet().iterator();
      while( iter.hasNext() ) {
         Map.Entry<Integer, List<E>> me = iter.next();
         if( !me.getValue().isEmpty() ) {
            return false;
         }
      }

      return true;
   }

   public synchronized Iterator<E> iterator() {
      // Visits levels in ascending priority, then each list in insertion order. The lock is held
      // only while the iterator is created, not during traversal.
      return new Iterator<E>() {
         private Iterator<Map.Entry<Integer, List<E>>> mapIterator =
            m_delegates.entrySet().iterator();
         private Iterator<E> listIterator = null;
         // the list iterator that returned the last element, which remove() removes
         private Iterator<E> lastIterator = null;

         private boolean advance() {
            // Skips empty levels, so hasNext is false only after every list is exhausted.
            while (listIterator == null || !listIterator.hasNext()) {
               if (!mapIterator.hasNext()) {
                  return false;
               }
               try {
                  listIterator = mapIterator.next().getValue().iterator();
               }
               catch (NoSuchElementException nsex) {
                  return false;
               }
            }
            return true;
         }

         public boolean hasNext() {
            return advance();
         }

         public E next() {
            if (!advance() || listIterator == null) {
               throw new NoSuchElementException("No more elements are present");
            }
            lastIterator = listIterator;
            return listIterator.next();
         }

         public void remove() {
             // Removes through the list iterator that returned the last element. That field is
             // null only until the first next call.
             if (lastIterator != null) {
                 lastIterator.remove();
             } else {
                 throw new IllegalStateException("The iterator was in an illegal " +
                    "state, next() has not been called");
             }
         }
      };
   }
}
