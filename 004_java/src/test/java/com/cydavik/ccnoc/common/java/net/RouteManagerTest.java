/*
 * Checks RouteManagerCentosImpl against the live output of /sbin/route -n on the test machine, and
 * RouteUtil's classing of destinations on hand-built Route objects.
 */
package com.cydavik.ccnoc.common.java.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydavik.ccnoc.common.java.CommandExecutor;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RouteManagerTest {

    @Test
    public void routesComeFromRouteDashN() throws Exception {
        String[] lines = new String(CommandExecutor.executeAndGetInputStream("/sbin/route -n", null).readAllBytes(),
                StandardCharsets.ISO_8859_1).split("\n");
        RouteManagerCentosImpl manager = new RouteManagerCentosImpl();
        Route[] routes = manager.getRoutes();
        // route -n prints a title and a column header before the routes, hence two lines fewer.
        assertEquals(lines.length - 2, routes.length);
        if (routes.length > 0) {
            // Columns are Destination, Gateway, Genmask, Flags, Metric, Ref, Use and Iface, so
            // index 7 is the interface.
            String[] first = lines[2].trim().split("\\s+");
            assertEquals(first[0], routes[0].getDestinationIpAddress());
            assertEquals(first[1], routes[0].getGatewayIpAddress());
            assertEquals(first[2], routes[0].getDestinationNetmask());
            assertEquals(first[7], routes[0].getInterface());
            Route found = manager.getRouteByDestination(first[0]);
            assertEquals(first[0], found.getDestinationIpAddress());
            assertEquals(RouteUtil.isDefaultGateway(found), "0.0.0.0".equals(first[0]));
        }
        // Lookup is by exact destination, so a documentation address gets null even when a default
        // route exists.
        assertNull(manager.getRouteByDestination("203.0.113.77"));
    }

    @Test
    public void routeUtilClassifiesDestinations() {
        Route loopback = new Route();
        loopback.setDestinationIpAddress("127.0.0.0");
        Route gateway = new Route();
        gateway.setDestinationIpAddress("0.0.0.0");
        assertTrue(RouteUtil.isLoopback(loopback));
        assertFalse(RouteUtil.isLoopback(gateway));
        assertTrue(RouteUtil.isDefaultGateway(gateway));
        assertFalse(RouteUtil.isDefaultGateway(loopback));
    }
}
