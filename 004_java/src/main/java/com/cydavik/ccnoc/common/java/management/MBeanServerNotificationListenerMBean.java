package com.cydavik.ccnoc.common.java.management;

import java.util.Date;

import javax.management.NotificationListener;

/**
 * Management interface to the MBeanServerNotificationListener.  Specifies the 
 * interface for viewing data associated with MBeanServerNotifications, including
 * most recent Registration and Unregistration events.
 *
 */
public interface MBeanServerNotificationListenerMBean extends NotificationListener {

   /**
    * Waits up to timeoutMillis milliseconds for a registration notification, then gets the full
    * ObjectName of the most recently registered object.  If no registered object is stored,
    * null will be the return value.
    * 
    * @param timeoutMillis the timeout period in milliseconds.
    * @return the full ObjectName of the most recently registered MBean, or null if none is stored.
    */
   public String getNextRegisteredObjectName(long timeoutMillis);
   
   /**
    * Gets the full ObjectNames of the registered objects for which notification occurred.
    * If no objects are stored in the registration queue, an empty array is returned.
    * 
    * @return the full ObjectNames of the registered MBeans, oldest first.
    */
   public String[] getRegisteredObjectNames();
   
   /**
    * Gets the Date value of the registration time for an MBean that was registered with the given object name.
    * 
    * @param objectName the name of the MBean for which the date of registration will be returned 
    * @return the Date on which the MBean was registered.  Returns null if the MBean wasn't found in the registration queue
    */
   public Date getRegistrationTime(String objectName);

   /**
    * Waits up to timeoutMillis milliseconds for an unregistration notification, then gets the full
    * ObjectName of the most recently unregistered object.  If no unregistered object is stored,
    * null will be the return value.
    * 
    * @param timeoutMillis the timeout period in milliseconds
    * @return the full ObjectName of the most recently unregistered MBean, or null if none is stored.
    */
   public String getNextUnregisteredObjectName(long timeoutMillis);
   
   /**
    * Gets the full ObjectNames of the unregistered objects for which notification occurred.
    * If no objects are stored in the unregistration queue, an empty array is returned.
    * 
    * @return the full ObjectNames of the unregistered MBeans, oldest first.
    */
   public String[] getUnregisteredObjectNames();
   
   /**
    * Gets the Date value of the deregistration time for an MBean that was unregistered with the given object name.
    * 
    * @param objectName the name of the MBean for which the date of deregistration will be returned 
    * @return the Date on which the MBean was unregistered.  Returns null if the MBean wasn't found in the unregistration queue
    */
   public Date getUnregistrationTime(String objectName);

}
