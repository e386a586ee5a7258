package com.cydavik.ccnoc.common.java.rmi.registry;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LoopbackRegistryTest {

    @Test
    public void registryAnswersOnLoopbackOnly() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        new LoopbackRegistry(port);
        assertEquals(0, LocateRegistry.getRegistry("127.0.0.1", port).list().length);

        // every listening socket on the port is bound to 127.0.0.1 (0100007F in /proc/net/tcp,
        // ending an IPv4-mapped address in /proc/net/tcp6)
        String localPort = String.format(":%04X", port);
        List<String> listeners = new ArrayList<String>();
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : Files.readAllLines(Paths.get(table))) {
                String[] fields = line.trim().split("\\s+");
                if (fields[1].endsWith(localPort) && "0A".equals(fields[3])) {
                    listeners.add(fields[1].substring(fields[1].length() - localPort.length() - 8));
                }
            }
        }
        assertEquals("[0100007F" + localPort + "]", listeners.toString());
    }
}
