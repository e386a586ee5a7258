package com.cydavik.ccnoc.common.java.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class TrafficEntryTest {

    @Test
    public void entriesSurviveAByteBufferAndCompareAndAccumulate() {
        ByteBuffer buffer = ByteBuffer.allocate(256);
        PopularEntry popular = new PopularEntry("www.example.com", 12);
        TopTalkerNodeEntry node = new TopTalkerNodeEntry("200.1.2.250", 1000L, (short) 3);
        TopTalkerSessionEntry session = new TopTalkerSessionEntry("10.0.0.1", "192.168.255.2", 77L, (short) 5);
        popular.write(buffer);
        node.write(buffer);
        assertEquals(8 + 2 + 2 * 15 + TopTalkerNodeEntry.RECORD_SIZE, buffer.position());
        session.write(buffer);
        buffer.flip();

        PopularEntry popularRead = new PopularEntry(buffer);
        TopTalkerNodeEntry nodeRead = new TopTalkerNodeEntry(buffer);
        TopTalkerSessionEntry sessionRead = new TopTalkerSessionEntry(buffer);
        assertEquals(0, buffer.remaining());
        assertEquals("www.example.com", popularRead.getHost());
        assertEquals(12, popularRead.getCounts());
        assertEquals("200.1.2.250", nodeRead.getHost());
        assertEquals(1000L, nodeRead.getBytes());
        assertEquals(3, nodeRead.getCategory());
        assertEquals("10.0.0.1", sessionRead.getHostOne());
        assertEquals("192.168.255.2", sessionRead.getHostTwo());
        assertEquals(77L, sessionRead.getBytes());

        popularRead.accumulate(popular);
        popularRead.accumulate(1);
        assertEquals(25, popularRead.getCounts());
        nodeRead.accumulate(node);
        assertEquals(2000L, nodeRead.getBytes());
        assertEquals(0, node.compareTo(nodeRead));
        assertTrue(new TopTalkerNodeEntry("10.0.0.2", 1, (short) 3).compareTo(node) < 0);
        assertTrue(new TopTalkerNodeEntry("250.0.0.2", 1, (short) 2).compareTo(node) < 0);
        assertTrue(new TopTalkerSessionEntry("10.0.0.1", "192.168.255.3", 1, (short) 5).compareTo(sessionRead) > 0);
        assertTrue(new PopularEntry("a.example", 1).compareTo(popular) < 0);
        assertTrue(TopTalkerSessionEntry.compareIpAddr("10.0.0.9", "10.0.0.10") < 0);
    }
}
