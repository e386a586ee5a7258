/*
 * Checks InetAddressUtil's conversions between dotted, numeric and InetAddress forms, its subnet
 * and mask arithmetic, MAC formatting and address ordering, and that malformed or unsupported
 * input is refused.
 */
package com.cydavik.ccnoc.common.java.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;

import org.junit.Test;

public class InetAddressUtilTest {

    @Test
    public void conversionsSubnetsAndRanges() throws Exception {
        // 192*2^24 + 168*2^16 + 1*2^8 + 1 = 3232235777, the address as an unsigned 32-bit value in
        // a long.
        assertEquals(3232235777L, InetAddressUtil.convertToLong("192.168.1.1"));
        assertEquals(3232235777L, InetAddressUtil.toLong(InetAddress.getByName("192.168.1.1")));
        assertEquals("192.168.1.1", InetAddressUtil.toInetAddressString(3232235777L));
        assertEquals(InetAddress.getByName("10.1.2.3"), InetAddressUtil.toInetAddress(InetAddressUtil.convertToLong("10.1.2.3")));
        // Byte -64 is 0xC0, read as unsigned 192.
        assertEquals(192L, InetAddressUtil.byteToLong((byte) -64));
        // The ends may come in either order; they differ only in the low 8 bits, giving 32 - 8 =
        // 24.
        assertEquals("10.0.0.0/24", InetAddressUtil.convertRangeToSubnet("10.0.0.255", "10.0.0.0"));
        // 4 and 7 differ in the low 2 bits and 4 starts that block, so /30.
        assertEquals("10.0.0.4/30", InetAddressUtil.convertRangeToSubnet("10.0.0.4", "10.0.0.7"));
        // the differing bits are the low ones, but neither end is the network address
        assertEquals("", InetAddressUtil.convertRangeToSubnet("10.0.0.1", "10.0.0.2"));
        assertEquals("", InetAddressUtil.convertRangeToSubnet("10.0.0.0", "10.0.1.1"));
        assertEquals(0xFFFFFF00L, InetAddressUtil.cidrToLong(24));
        assertEquals("192.168.1.0", InetAddressUtil.getSubnetAddressString("192.168.1.77", "255.255.255.0"));
        assertArrayEquals(new String[] {"10.1.0.0", "10.1.255.255"},
                InetAddressUtil.getSubnetAddressRangeStrings("10.1.2.3", "255.255.0.0"));
        assertTrue(InetAddressUtil.ipAddressInSubnet("10.1.2.3", "10.1.0.0", "255.255.0.0"));
        // The network address itself counts as outside its subnet.
        assertFalse(InetAddressUtil.ipAddressInSubnet("10.1.0.0", "10.1.0.0", "255.255.0.0"));
        assertFalse(InetAddressUtil.ipAddressInSubnet("10.2.0.1", "10.1.0.0", "255.255.0.0"));
        // 240 is 11110000, so 8 + 8 + 4 = 20 leading ones.
        assertEquals(20, InetAddressUtil.getCidrFromSubnetMaskString("255.255.240.0"));
        assertEquals("255.255.240.0", InetAddressUtil.convertCidrStringToSubnetMask("20"));
        assertNull(InetAddressUtil.convertCidrStringToSubnetMask("twenty"));
        // 254 leaves the low bit of the second octet free, so it spans 0-1; octets masked by 0
        // become *.
        assertEquals("10.0-1.*.*", InetAddressUtil.getSubnetIpLikeString("10.1.2.3", "255.254.0.0"));
        assertEquals("00:11:22:AA:BB:CC", InetAddressUtil.getPrettyMacAddress("001122aabbcc"));
        // Only a 12-digit string is split into pairs; other input is upper-cased as is, and null
        // gives an empty string.
        assertEquals("ABC", InetAddressUtil.getPrettyMacAddress("abc"));
        assertEquals("", InetAddressUtil.getPrettyMacAddress(null));
        // tokenizeIp does not check the octet count.
        assertArrayEquals(new String[] {"10", "0", "0"}, InetAddressUtil.tokenizeIp("10.0.0"));
        assertArrayEquals(new String[] {"", "", "", ""}, InetAddressUtil.tokenizeIp(" "));

        InetAddressUtil.InetAddressComparator comparator = InetAddressUtil.InetAddressComparator.comparator;
        assertTrue(comparator.compare(InetAddress.getByName("10.0.0.2"), InetAddress.getByName("9.255.255.255")) > 0);
        assertTrue(comparator.compare("10.0.0.2", "10.0.0.10") < 0);
        assertEquals(0, comparator.compare("10.0.0.2", "10.0.0.2"));
    }

    @Test
    public void malformedInputIsRefused() throws Exception {
        // Refused: null, three or five octets, an octet above 255, a non-digit and a negative
        // octet; spaces around octets are accepted.
        for (String bad : new String[] {null, "10.0.0", "1.2.3.4.5", "1.2.3.256", "1.2.x.4", "-1.2.3.4"}) {
            assertFalse(bad, InetAddressUtil.isValidIpAddress(bad));
        }
        assertTrue(InetAddressUtil.isValidIpAddress(" 10 . 0 . 0 . 1 "));
        try {
            // The mask's ones are not contiguous, so no prefix length exists.
            InetAddressUtil.getCidrFromSubnetMaskString("255.0.255.0");
            fail("non-contiguous mask accepted");
        } catch (IllegalArgumentException e) {
            // refused
        }
        try {
            InetAddressUtil.toLong(InetAddress.getByName("::1"));
            fail("IPv6 address converted");
        } catch (IllegalArgumentException e) {
            // refused
        }
        try {
            // The comparator takes Strings or InetAddresses, but both sides must be of one type.
            InetAddressUtil.InetAddressComparator.comparator.compare("10.0.0.1", InetAddress.getByName("10.0.0.1"));
            fail("mixed types compared");
        } catch (IllegalArgumentException e) {
            // refused
        }
    }
}
