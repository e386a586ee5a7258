/*
 * Builds interruptible thread pools, registers each with the first MBean server found in the JVM,
 * and remembers each pool's object name so release can unregister it and getAllInstances can list
 * it. All three public methods lock the factory, so the map and the server's registrations change
 * together. JMX failures are logged rather than thrown, but having no MBean server raises
 * IllegalStateException to the caller.
 */
package com.cydavik.ccnoc.common.java.util.concurrent;

import com.cydavik.ccnoc.common.java.ThreadLogger;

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

public class InterruptibleRunnableConsumerThreadPoolFactoryLocalJmxImpl implements
        InterruptibleRunnableConsumerThreadPoolFactory {

    private final static String NAMESPACE = "ThreadPool:";
    /**
     * Maps each pool to its object name; entries are added only after registration succeeds and
     * removed only after unregistration succeeds.
     */
    private final Map<InterruptibleRunnableConsumerThreadPool, String> m_instanceToObjectName = new HashMap<InterruptibleRunnableConsumerThreadPool, String>();
    
    public synchronized InterruptibleRunnableConsumerThreadPool createInstance(
            String name, 
            float loMark, 
            float hiMark, 
            int max) {
        // A pool named "io" gets "ThreadPool:Instance=io"; a name that is not a valid JMX key
        // value makes ObjectName.getInstance throw MalformedObjectNameException, which is logged.
        String objectName = NAMESPACE + "Instance=" + name;
        InterruptibleRunnableConsumerThreadPool instance = null;
        try {
            MBeanServer server = null;
            // A null query returns every MBean server in the JVM; the IllegalStateException for an
            // empty list is not caught below, so it reaches the caller.
            List<MBeanServer> list = MBeanServerFactory.findMBeanServer(null);
            if(list.size() < 1) {
                throw new IllegalStateException("No MBeanServers have been created yet, cannot start");
            } else if(list.size() > 1) {
                ThreadLogger.getLogger().warn("More than one MBeanServer found in this JVM, only exposing the first one via Hessian");
            }
            server = list.get(0);
            
            instance = new InterruptibleRunnableConsumerThreadPool(
                    name,
                    loMark,
                    hiMark,
                    max);
            
            server.registerMBean(instance, ObjectName.getInstance(objectName));
            
            // The put follows registerMBean, so a pool whose registration failed is still returned
            // but never appears in the map or getAllInstances.
            m_instanceToObjectName.put(instance, objectName);
        } catch(MalformedObjectNameException e) {
            ThreadLogger.getLogger(this.getClass()).warn("UNEXPECTED CONDITION: Exception while creating thread pool", e);
        } catch(InstanceAlreadyExistsException e) {
            ThreadLogger.getLogger(this.getClass()).warn("UNEXPECTED CONDITION: Specified object already exists in JMX server: "+objectName, e);
        } catch(MBeanRegistrationException e) {
            ThreadLogger.getLogger(this.getClass()).warn("Exception while creating thread pool", e);
        } catch(MBeanException e) {
            ThreadLogger.getLogger(this.getClass()).warn("Exception while creating thread pool", e);
        } catch(NotCompliantMBeanException e) {
            ThreadLogger.getLogger(this.getClass()).warn("Exception while creating thread pool", e);
        }
        
        // Each caught exception comes from registration after the constructor ran, so a normal
        // return always carries a constructed pool.
        return instance;
    }

    public synchronized void release(InterruptibleRunnableConsumerThreadPool instance) {
        String objectName = m_instanceToObjectName.get(instance);
        try {
            MBeanServer server = null;
            List<MBeanServer> list = MBeanServerFactory.findMBeanServer(null);
            if(list.size() < 1) {
                throw new IllegalStateException("No MBeanServers have been created yet, cannot start");
            } else if(list.size() > 1) {
                ThreadLogger.getLogger().warn("More than one MBeanServer found in this JVM, only exposing the first one via Hessian");
            }
            // This check comes after the server lookup, so with no server the caller sees
            // IllegalStateException even for an unknown pool.
            if(objectName == null) {
                throw new IllegalArgumentException("Could not find object instance in JMX server");
            }
            
            server = list.get(0);
            
            server.unregisterMBean(ObjectName.getInstance(objectName));
            
            // If unregistration throws, the entry stays in the map and a later release call can
            // try again.
            m_instanceToObjectName.remove(instance);
        } catch(MalformedObjectNameException e) {
            ThreadLogger.getLogger(this.getClass()).warn("UNEXPECTED CONDITION: Exception while releasing thread pool", e);
        } catch(InstanceNotFoundException e) {
            ThreadLogger.getLogger(this.getClass()).warn("Specified object not found in JMX server: "+objectName, e);
        } catch(MBeanRegistrationException e) {
            ThreadLogger.getLogger(this.getClass()).warn("Exception while releasing thread pool", e);
        } catch(MBeanException e) {
            ThreadLogger.getLogger(this.getClass()).warn("Exception while releasing thread pool", e);
        }
    }

    public synchronized InterruptibleRunnableConsumerThreadPool[] getAllInstances() {
        // Returns a copy, so later create or release calls do not change the array.
        return m_instanceToObjectName.keySet().toArray(new InterruptibleRunnableConsumerThreadPool[0]);
    }
}
