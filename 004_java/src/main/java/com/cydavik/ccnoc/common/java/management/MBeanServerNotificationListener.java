package com.cydavik.ccnoc.common.java.management;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * MBeanServerNotification listener collects the data associated with MBeanServerNotifications
 * and makes that data available via this JMX interface.  Currently, this class only lists
 * the most recently received MBeanRegistation / MBeanUnregistration events.  The history
 * length can be controlled to limit the number of old event details kept in memory.
 * 
 *
 */
public class MBeanServerNotificationListener implements
        MBeanServerNotificationListenerMBean,
        NotificationListener {

   /**
    * Stores the names and registration timestamps of registration events
    */
   private final List<RegistrationNotification> m_registeredObjects = new ArrayList<RegistrationNotification>();

   /**
    * Stores the names and deregistration timestamps of deregistration events
    */
   private final List<RegistrationNotification> m_unregisteredObjects = new ArrayList<RegistrationNotification>();

   /**
    * The length of history to keep for registration and deregistration events
    */
   private final int m_objectNameCount;
        
   /**
    * Makes an MBeanServerNotificationListener instance that keeps the given 
    * number of registration and deregistration events.  To make the this listener keep count
    * of an unlimited number of events, specify <code>Integer.MAX_VALUE</code> in the 
    * parameter to this constructor.  However, this could cause an OutOfMemoryError if
    * too many object registrations and deregistrations occur.
    * 
    * @param objectNameCount the number of registration and deregistration events to make available via the getRegisteredObjects and getUnregisteredObjects methods, respectively.
    */
   public MBeanServerNotificationListener (int objectNameCount) {
      if (objectNameCount < 0) {
         throw new IllegalArgumentException("objectNameCount must be greater than or equal to zero");
      }
      // Zero is accepted and keeps no history. Every event is trimmed as soon as it is added, so
      // the getters return null or empty arrays.
      m_objectNameCount = objectNameCount;
   }
   
   /**
    * Immutable container class for event details 
    */
   private static class RegistrationNotification {
      public final String objectName;
      public final Date timestamp;
      public RegistrationNotification(String objectName, Date timestamp) {
         this.objectName = objectName;
         this.timestamp = timestamp;
      }
   }
   
   /**
    * Handles notifications from the MBeanServer by updating the internally stored
    * registered and unregistered object quees for the appropriate notification types.
    * 
    * @param notification the notification passed through the <code>NotificationListener</code>
    * @param handback an handback for stateful notification handling (whatever you pass as the handback during addition of the notification
    * @see javax.management.NotificationListener#handleNotification(javax.management.Notification, java.lang.Object)
    */
   public void handleNotification(Notification notification, Object handback) {
      // The timestamp is taken on receipt, before the list lock is acquired, so waiting for the
      // lock does not shift it.
      Date timestamp = new Date();
      if (notification instanceof MBeanServerNotification) {
         MBeanServerNotification serverNotification = (MBeanServerNotification) notification;
         // Only registration and unregistration types are recorded. Anything else is logged at
         // warn and dropped.
         if (MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(serverNotification.getType())) {
            synchronized (m_registeredObjects) {
               // New entries are appended, so index 0 always holds the oldest retained event and
               // the last index the newest.
               m_registeredObjects.add(new RegistrationNotification(serverNotification.getMBeanName().toString(), timestamp));
               
               // Enforce the history length constraint if needed
               while (m_registeredObjects.size () > m_objectNameCount) {
                  // Removing the front of an ArrayList shifts the remaining entries, so each trim
                  // costs time proportional to the history length.
                  m_registeredObjects.remove(0);
               }
               
               // Let any waiting threads know there was an update to the object name queue
               m_registeredObjects.notifyAll();
            }
         } else if (MBeanServerNotification.UNREGISTRATION_NOTIFICATION.equals(serverNotification.getType())) {
            synchronized (m_unregisteredObjects) {
               m_unregisteredObjects.add (new RegistrationNotification (serverNotification.getMBeanName().toString(), timestamp));
               
               // Enforce the history length constraint if needed
               while (m_unregisteredObjects.size () > m_objectNameCount) {
                  m_unregisteredObjects.remove(0);
               }
               
               // Let any waiting threads know there was an update to the object name queue
               m_unregisteredObjects.notifyAll();
            }
         } else {
            ThreadLogger.getLogger(getClass()).warn("Unexpected notification type in MBeanServerNotificationListener: " + serverNotification.getType());
            return;
         }
      } else {
         ThreadLogger.getLogger(getClass()).warn("Unexpected notification classtype in MBeanServerNotificationListener: " + notification.getClass().getName());
         return;
      }
   }

   /**
    * Waits up to timeoutMillis milliseconds for a registration notification, then gets the full
    * ObjectName of the most recently registered object.  If no registered object is stored,
    * null will be the return value.
    * 
    * @param timeoutMillis the timeout period in milliseconds.
    * @return the full ObjectName of the most recently registered MBean, or null if none is stored.
    */
   public String getNextRegisteredObjectName(long timeoutMillis) {
      // Object.wait requires holding this monitor. The monitor is released while blocked, which
      // lets handleNotification add entries and call notifyAll.
      synchronized (m_registeredObjects) {
         // A timeout of 0 waits until a notification arrives. A negative timeout makes wait throw
         // IllegalArgumentException, which is not caught here. After waking by notify, timeout or
         // spuriously, the newest stored entry is returned even if it was recorded before this
         // call.
         try {
            // Block until notified of an update or until the timeout elapses
            m_registeredObjects.wait(timeoutMillis);

            // Return the most recently added event, or null if none is stored
            if (m_registeredObjects.size() > 0) {
               return m_registeredObjects.get(m_registeredObjects.size() - 1).objectName;
            } else {
               ThreadLogger.getLogger (getClass()).debug ("No registered object returned during timeout: " + timeoutMillis + "ms");
               return null;
            }
         } catch (InterruptedException e) {
            // The interrupt status is set again, so the caller can tell this null from a timeout.
            ThreadLogger.getLogger (getClass()).error ("Exception while waiting for next progress bar event", e);
            Thread.currentThread().interrupt();
            return null;
         }
      }
   }
   
   /**
    * Gets the full ObjectNames of the registered objects for which notification occurred.
    * If no objects are stored in the registration queue, an empty array is returned.
    * 
    * @return the full ObjectNames of the registered MBeans, oldest first.
    */
   public String[] getRegisteredObjectNames() {
      List<String> retval = new ArrayList<String>();
      synchronized (m_registeredObjects) {
         // Names are copied under the lock, so the returned array does not change with later
         // events. Order is oldest first.
         for (RegistrationNotification notification : m_registeredObjects) {
            retval.add(notification.objectName);
         }
      }
      return retval.toArray(new String [0]);
   }
   
   /**
    * Gets the Date value of the registration time for an MBean that was registered with the given object name.
    * 
    * @param objectName the name of the MBean for which the date of registration will be returned 
    * @return the Date on which the MBean was registered.  Returns null if the MBean wasn't found in the registration queue
    */
   public Date getRegistrationTime(String objectName) {
      Date retval = null;
      synchronized (m_registeredObjects) {
         // The scan runs oldest first, so a name registered more than once returns its earliest
         // retained time. A null objectName matches nothing and gives null.
         for (RegistrationNotification notification : m_registeredObjects) {
            if (notification.objectName.equals(objectName)) {
               retval = notification.timestamp;
               break;
            }
         }
         return retval;
      }
   }

   /**
    * Waits up to timeoutMillis milliseconds for an unregistration notification, then gets the full
    * ObjectName of the most recently unregistered object.  If no unregistered object is stored,
    * null will be the return value.
    * 
    * @param timeoutMillis the timeout period in milliseconds
    * @return the full ObjectName of the most recently unregistered MBean, or null if none is stored.
    */
   public String getNextUnregisteredObjectName(long timeoutMillis) {
      // Same waiting rules as getNextRegisteredObjectName: 0 waits for a notification, a negative
      // value throws, and the newest entry is returned whether or not it is new.
      synchronized (m_unregisteredObjects) {
         try {
            // Block until notified of an update or until the timeout elapses
            m_unregisteredObjects.wait(timeoutMillis);

            // Return the most recently added event, or null if none is stored
            if (m_unregisteredObjects.size() > 0) {
               return m_unregisteredObjects.get(m_unregisteredObjects.size() - 1).objectName;
            } else {
               ThreadLogger.getLogger (getClass()).debug ("No unregistered object returned during timeout: " + timeoutMillis + "ms");
               return null;
            }
         } catch (InterruptedException e) {
            // The interrupt status is set again here as well.
            ThreadLogger.getLogger (getClass()).error ("Exception while waiting for next progress bar event", e);
            Thread.currentThread().interrupt();
            return null;
         }
      }
   }
   
   /**
    * Gets the full ObjectNames of the unregistered objects for which notification occurred.
    * If no objects are stored in the unregistration queue, an empty array is returned.
    * 
    * @return the full ObjectNames of the unregistered MBeans, oldest first.
    */
   public String[] getUnregisteredObjectNames() {
      List<String> retval = new ArrayList<String>();
      synchronized (m_unregisteredObjects) {
         // The copy is taken under the lock, oldest first.
         for (RegistrationNotification notification : m_unregisteredObjects) {
            retval.add(notification.objectName);
         }
      }
      return retval.toArray(new String [0]);
   }
   
   /**
    * Gets the Date value of the deregistration time for an MBean that was unregistered with the given object name.
    * 
    * @param objectName the name of the MBean for which the date of deregistration will be returned 
    * @return the Date on which the MBean was unregistered.  Returns null if the MBean wasn't found in the unregistration queue
    */
   public Date getUnregistrationTime(String objectName) {
      Date retval = null;
      synchronized (m_unregisteredObjects) {
         // The earliest retained match wins when a name was unregistered more than once.
         for (RegistrationNotification notification : m_unregisteredObjects) {
            if (notification.objectName.equals(objectName)) {
               retval = notification.timestamp;
               break;
            }
         }
         return retval;
      }
   }
}
