package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

/**
 * Factory for producing new empty Scheduler objects.
 */
public class BasicSchedulerFactory implements SchedulerFactory {
   private final String m_parent;

   private final int m_maxSize;

   /**
    * Creates a new instance of a scheduler factory.
    *
    * @param parent The parent that all schedulers built by this factory will report to.
    * @param maxSize  The maximum number of threads that will be concurrently executed
    * by schedulers built by this factory.
    */
   public BasicSchedulerFactory( String parent, int maxSize ) {
      m_parent = parent;
      m_maxSize = maxSize;
   }

   /**
    * Returns a new instance of a scheduler, with the attributes specified when this
    * scheduler factory object was instantiated.
    *
    * @return Newly built instance of the scheduler.
    */
   public Scheduler getScheduler() {
      // Builds a separate Scheduler on every call, with nothing cached or shared. All of them get
      // the same parent and maxSize.
      return new Scheduler(m_parent, m_maxSize);
   }
}
