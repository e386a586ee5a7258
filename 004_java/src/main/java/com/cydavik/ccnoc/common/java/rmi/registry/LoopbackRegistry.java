/*
 * Starts an RMI registry on the given port, with server sockets from
 * LoopbackRMIServerSocketFactory and client sockets from the default RMI socket factory.
 * Construction then blocks about two seconds before returning.
 */
package com.cydavik.ccnoc.common.java.rmi.registry;

import com.cydavik.ccnoc.common.java.rmi.server.LoopbackRMIServerSocketFactory;

import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;

/**
 * Simple class which creates an RMI registry on the given port, using local
 * server sockets (only accessible from localhost clients).
 * 
 */
public class LoopbackRegistry {

    /**
     * createRegistry throws a RemoteException, which is an IOException, if the registry cannot be
     * exported, for example when the port is taken.
     */
    public LoopbackRegistry(int port) throws IOException {
        // create an RMI registry running on this computer
        LocateRegistry.createRegistry(port, 
                RMISocketFactory.getDefaultSocketFactory(),
                new LoopbackRMIServerSocketFactory());
        
        // wait a couple of seconds for the registry to become available
        try { Thread.sleep(2000); } catch (InterruptedException e) { }
    }
}
