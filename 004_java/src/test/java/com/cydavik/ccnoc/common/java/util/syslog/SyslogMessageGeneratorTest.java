/*
 * Checks the two syslog senders, a UDP datagram caught on local port 514 and a run of the logger
 * command, and that both refuse empty or missing parts. The class swaps the default time zone for
 * one where it is just after midnight and restores the old zone afterwards, so the hour in the
 * message is 00.
 */
package com.cydavik.ccnoc.common.java.util.syslog;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydavik.ccnoc.common.java.util.syslog.SyslogMessageGenerator.LOGGER_FACILITY;
import com.cydavik.ccnoc.common.java.util.syslog.SyslogMessageGenerator.LOGGER_LEVEL;
import com.cydavik.ccnoc.common.java.util.syslog.SyslogMessageGenerator.SYSLOG_FACILITY;
import com.cydavik.ccnoc.common.java.util.syslog.SyslogMessageGenerator.SYSLOG_SEVERITY;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SyslogMessageGeneratorTest {

    private static TimeZone s_defaultZone;

    /** A default zone where it is now half past midnight, set before the generator's format is made. */
    @BeforeClass
    public static void halfPastMidnight() {
        s_defaultZone = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Sets the offset to 30 minutes minus the UTC time of day: at 14:00:00 UTC that is 1800000
        // − 50400000 = −48600000 ms, so local time reads 00:30 and then advances with the seconds
        // the tests take.
        int millisOfDay = ((utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)) * 60
                + utc.get(Calendar.SECOND)) * 1000;
        TimeZone.setDefault(new SimpleTimeZone(1800000 - millisOfDay, "HalfPastMidnight"));
    }

    @AfterClass
    public static void restoreZone() {
        TimeZone.setDefault(s_defaultZone);
    }

    @Test
    public void udpMessageCarriesThePriorityHeader() throws Exception {
        // Binding the port on localhost first lets the test receive the datagram the generator
        // sends there.
        try (DatagramSocket receiver = new DatagramSocket(514, InetAddress.getByName("localhost"))) {
            receiver.setSoTimeout(5000);
            SyslogMessageGenerator.sendViaUdpPacket(SYSLOG_FACILITY.LocalUse0, SYSLOG_SEVERITY.Warning, "disk almost full");
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            receiver.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
            // The priority is facility times 8 plus severity: local use 0 is 16 and warning is 4,
            // so 16 × 8 + 4 = 132; month, two-digit day and time follow, with the hour pinned to
            // 00 by the zone set above.
            assertTrue(message, message.matches("<132>[A-Z][a-z]{2} \\d\\d 00:\\d\\d:\\d\\d disk almost full"));
        }
        try {
            // An empty body must be refused with IllegalArgumentException.
            SyslogMessageGenerator.sendViaUdpPacket(SYSLOG_FACILITY.User, SYSLOG_SEVERITY.Notice, "");
            fail("empty body accepted");
        } catch (IllegalArgumentException e) {
            // refused
        }
    }

    @Test
    public void loggerExecRunsLoggerAndRefusesMissingParts() {
        // The body here starts with a dash; the test only requires that no exception escapes.
        SyslogMessageGenerator.sendViaLoggerExec(LOGGER_FACILITY.local0, LOGGER_LEVEL.info, "ccnoc-test", "-a message from the tests");
        try {
            // An empty tag and a null body must both be refused.
            SyslogMessageGenerator.sendViaLoggerExec(LOGGER_FACILITY.user, LOGGER_LEVEL.info, "", "body");
            fail("empty tag accepted");
        } catch (IllegalArgumentException e) {
            // refused
        }
        try {
            SyslogMessageGenerator.sendViaLoggerExec(LOGGER_FACILITY.user, LOGGER_LEVEL.info, "tag", null);
            fail("missing body accepted");
        } catch (IllegalArgumentException e) {
            // refused
        }
    }
}
