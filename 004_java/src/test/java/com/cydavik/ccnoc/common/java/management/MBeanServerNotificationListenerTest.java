/*
 * Checks that MBeanServerNotificationListener, listening to an MBeanServer's delegate, keeps a
 * bounded history of registered and unregistered names with their times.
 */
package com.cydavik.ccnoc.common.java.management;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydavik.ccnoc.common.java.util.mbeanserver.proxy.MBeanServerFactoryProxy;

import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class MBeanServerNotificationListenerTest {

    /**
     * Naming the interface after the class plus MBean makes Sample a standard MBean, which
     * registerMBean accepts.
     */
    public interface SampleMBean {
        int getValue();
    }

    public static class Sample implements SampleMBean {
        public int getValue() {
            return 1;
        }
    }

    @Test
    public void registrationsAndUnregistrationsAreRecordedWithinTheHistory() throws Exception {
        MBeanServer server = MBeanServerFactory.createMBeanServer("listener-test");
        try {
            // The new server is found through MBeanServerFactoryProxy; releasing it in finally
            // keeps it from being found by later tests.
            assertTrue(MBeanServerFactoryProxy.getInstance().findMBeanServer(null).contains(server));
            // A history of 2: after three registrations only Instance=2 and 3 are kept, and
            // Instance=1 no longer has a time.
            MBeanServerNotificationListener listener = new MBeanServerNotificationListener(2);
            server.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, listener, null, null);
            for (int i = 1; i <= 3; i++) {
                server.registerMBean(new Sample(), new ObjectName("Test:Instance=" + i));
            }
            assertArrayEquals(new String[] {"Test:Instance=2", "Test:Instance=3"}, listener.getRegisteredObjectNames());
            assertNotNull(listener.getRegistrationTime("Test:Instance=3"));
            assertNull(listener.getRegistrationTime("Test:Instance=1"));
            // The name handed out is Instance=3, the last registered, not the oldest kept.
            assertEquals("Test:Instance=3", listener.getNextRegisteredObjectName(50));

            server.unregisterMBean(new ObjectName("Test:Instance=2"));
            // Unregistrations have their own history, holding only Instance=2.
            assertArrayEquals(new String[] {"Test:Instance=2"}, listener.getUnregisteredObjectNames());
            assertNotNull(listener.getUnregistrationTime("Test:Instance=2"));
            assertEquals("Test:Instance=2", listener.getNextUnregisteredObjectName(50));
        } finally {
            MBeanServerFactory.releaseMBeanServer(server);
        }
    }
}
