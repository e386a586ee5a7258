/*
 * Creates ProgressBarDelegateDefaultImpl delegates and registers each one as an MBean on the first
 * MBean server found in the JVM. Each name is built from the task type and a JVM-wide counter. The
 * factory records every registered delegate with its object name, so that release can unregister
 * and forget it and getAllInstances can list what remains. All public methods synchronize on the
 * factory, so the map is touched only under that lock. JMX errors during registration or
 * unregistration are logged as warnings and not thrown. A missing MBean server, or a delegate that
 * release does not know, raises an unchecked exception to the caller.
 */
package com.cydavik.ccnoc.common.java.util.progressbar;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.util.I18nMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * This factory creates locally callable, exposed via local JMX, implementations
 * of the ProgressBarDelegate interface.  It creates instances of the
 * ProgressBarDelegateDefaultImpl class, exposes it to the local JMX server for
 * the JVM, and returns that object for callers to make local calls on.
 *
 */
public class ProgressBarDelegateFactoryLocalJmxImpl implements ProgressBarDelegateFactory {
    private static final String NAMESPACE = "ProgressBar:";
    /**
     * Static, so numbering is shared by every factory in the JVM, and taken under the class lock.
     * It is incremented before registration, so a failed registration still consumes its number.
     * Example name: "ProgressBar:ScanSensorsInstance=3".
     */
    private static int m_instanceId = 0;

    /**
     * Keyed by the delegate object itself. ProgressBarDelegateDefaultImpl does not override equals
     * or hashCode, so lookups go by identity. The map holds only delegates whose registration
     * succeeded.
     */
    private final Map<ProgressBarDelegate, String> m_instanceToObjectName =
            new HashMap<ProgressBarDelegate, String>();

    @Override
    public synchronized ProgressBarDelegate createInstance(I18nMessage label)
    {
        // Generic, determinate task with no device details.
        return createInstance(ProgressBar.TaskType.Generic, label, false);
    }

    @Override
    public synchronized ProgressBarDelegate createInstance(
            ProgressBar.TaskType type,
            I18nMessage label)
    {
        return createInstance(type, label, false);
    }

    @Override
    public synchronized ProgressBarDelegate createInstance(
            ProgressBar.TaskType type,
            I18nMessage label,
            boolean isIndeterminate)
    {
        return createInstance(type, label, null, null, isIndeterminate);
    }


    @Override
    public synchronized ProgressBarDelegate createInstance(
            ProgressBar.TaskType type,
            I18nMessage label,
            Integer deviceId,
            String deviceIpAddress,
            boolean isIndeterminate)
    {
        int instanceId;
        // The method lock covers only this factory object, so the static counter needs the class
        // lock to stay unique across factories.
        synchronized (ProgressBarDelegateFactoryLocalJmxImpl.class) {
            instanceId = m_instanceId++;
        }
        String objectName = NAMESPACE + type.toString() + "Instance=" +
                instanceId;

        ProgressBarDelegate instance = null;
        try {
            MBeanServer server = null;
            // A null agent id asks for every MBean server registered with MBeanServerFactory in
            // this JVM.
            List<MBeanServer> list = MBeanServerFactory.findMBeanServer(null);
            // This exception is not among those caught below, so it reaches the caller and no
            // delegate is built, though the counter has already advanced.
            if (list.size() < 1) {
                throw new IllegalStateException("No MBeanServers have been created yet, " +
                "cannot start");
            }

            if (list.size() > 1) {
                ThreadLogger.getLogger().warn("More than one MBeanServer found in this JVM, only exposing the first one via Hessian");
            }
            // release also uses the first server in the list, so it must see the same server that
            // this registration used.
            server = list.get(0);

            instance = new ProgressBarDelegateDefaultImpl(type,
                    label,
                    deviceId,
                    deviceIpAddress,
                    isIndeterminate);

            // ObjectName.getInstance runs before registration and may throw
            // MalformedObjectNameException. Either failure leaves the new delegate unregistered.
            server.registerMBean(instance, ObjectName.getInstance(objectName));

            // Recorded only after registerMBean returns, so a failed registration never appears in
            // getAllInstances.
            m_instanceToObjectName.put(instance, objectName);
        } catch (MalformedObjectNameException e) {
            ThreadLogger.getLogger(this.getClass()).warn(
                    "UNEXPECTED CONDITION: Exception while creating progress bar",
                    e);
        } catch (InstanceAlreadyExistsException e) {
            ThreadLogger.getLogger(this.getClass()).warn(
                    "UNEXPECTED CONDITION: Specified object already exists in " +
                            "JMX server: " + objectName,
                    e);
        } catch (MBeanRegistrationException e) {
            ThreadLogger.getLogger(this.getClass()).warn(
                    "Exception while creating progress bar",
                    e);
        } catch (MBeanException e) {
            ThreadLogger.getLogger(this.getClass()).warn(
                    "Exception while creating progress bar",
                    e);
        } catch (NotCompliantMBeanException e) {
            ThreadLogger.getLogger(this.getClass()).warn(
                    "Exception while creating progress bar",
                    e);
        }


        // After a caught JMX exception, the delegate built above is still returned even though it
        // is unregistered and absent from the map, so a later release of it throws
        // IllegalArgumentException.
        return instance;
    }


    @Override
    public synchronized void release(ProgressBarDelegate instance){
        // Null for a delegate that this factory never registered or has already released.
        String objectName = m_instanceToObjectName.get(instance);

        try {
            MBeanServer server = null;
            List<MBeanServer> list = MBeanServerFactory.findMBeanServer(null);
            if (list.size() < 1) {
                throw new IllegalStateException("No MBeanServers have been created yet, " +
                "cannot start");
            }

            if (list.size() > 1) {
                ThreadLogger.getLogger().warn("More than one MBeanServer found in this JVM, only exposing the first one via Hessian");
            }

            // Checked after the server lookup, so a missing server is reported before an unknown
            // delegate. Neither exception is caught below.
            if (objectName == null) {
                throw new IllegalArgumentException("Could not find object instance in " +
                "JMX server");
            }

            server = list.get(0);

            server.unregisterMBean(ObjectName.getInstance(objectName));

            // Removed only after unregistration succeeds. If unregisterMBean throws, for example
            // InstanceNotFoundException, the entry stays and getAllInstances still lists the
            // delegate.
            m_instanceToObjectName.remove(instance);
        } catch (MalformedObjectNameException e) {
            ThreadLogger.getLogger(this.getClass()).warn(
                    "UNEXPECTED CONDITION: Exception while releasing progress bar",
                    e);
        } catch (InstanceNotFoundException e) {
            ThreadLogger.getLogger(this.getClass()).warn(
                    "Specified object not found in " +
                            "JMX server: " + objectName,
                    e);
        } catch (MBeanRegistrationException e) {
            ThreadLogger.getLogger(this.getClass()).warn(
                    "Exception while releasing progress bar",
                    e);
        } catch (MBeanException e) {
            ThreadLogger.getLogger(this.getClass()).warn(
                    "Exception while releasing progress bar",
                    e);
        }
    }


    @Override
    public synchronized ProgressBarDelegate[] getAllInstances() {
        // Returns a new array of the delegates held at this moment, in HashMap order rather than
        // creation order.
        return m_instanceToObjectName.keySet().toArray(new ProgressBarDelegate[0]);
    }

}
