/*
 * Supplies RMI with server sockets that accept connections only on the loopback interface.
 */
package com.cydavik.ccnoc.common.java.rmi.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Creates RMI server sockets bound to the loopback address only, so that only clients on this
 * machine can connect.
 */
public class LoopbackRMIServerSocketFactory implements RMIServerSocketFactory {

    public ServerSocket createServerSocket(int port) throws IOException {
        // A backlog of 0 lets ServerSocket use its default queue length; port 0 picks a free port.
        return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
    }
}
