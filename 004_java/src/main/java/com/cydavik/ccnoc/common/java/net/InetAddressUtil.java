package com.cydavik.ccnoc.common.java.net;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Class contains small utility functions for using InetAddress objects
 * and IPv4 address strings.  This class is stateless.
 */
public abstract class InetAddressUtil {
    /**
     * The String to tokenize on when interpreting an IP address.
     */
    private static final String IP_SEPARATOR_TOKEN = ".";

    /**
     * The number of octets in an IP address.
     */
    private static final int    NUMBER_OF_OCTETS   = 4;

    /**
     * Maps a signed byte to its unsigned value in [0, 255]. For example, the byte -64 (0xC0)
     * becomes 192.
     */
    public static final long byteToLong(byte b) {
    	long l = b;
    	if (l < 0) {
    		l += 256;
    	}
    	return l;
    }

    private static final long convertInet4AddressToLong(Inet4Address addr) {
    	byte[] baddr = addr.getAddress();
    	return (
    			( byteToLong(baddr[0]) << 24 ) |
    			( byteToLong(baddr[1]) << 16 ) |
    			( byteToLong(baddr[2]) << 8  ) |
    			  byteToLong(baddr[3])
    	);
    }

    /**
     * Only IPv4 addresses convert. IPv6, any other subtype and null all throw
     * IllegalArgumentException, because null matches neither instanceof test.
     */
    public static final long convertToLong(InetAddress addr) {
    	if (addr instanceof Inet4Address) {
    		return convertInet4AddressToLong((Inet4Address) addr);
    	} else if (addr instanceof Inet6Address) {
    		throw new IllegalArgumentException("Cannot convert IPv6 address to long integer");
    	} else {
    		throw new IllegalArgumentException("Cannot convert unknown network address type to long integer");
    	}
    }

    /**
     * Same as convertToLong(InetAddress), with the same exceptions.
     */
    public static final long toLong(InetAddress addr) {
        return convertToLong(addr);
    }

    /**
     * Parses a dotted-quad string into the same 32-bit value as convertToLong(InetAddress). Every
     * failure, including null, surfaces as IllegalArgumentException.
     */
    public static final long convertToLong(String ipAddressString)
    throws IllegalArgumentException {
    	if (ipAddressString == null) {
            throw new IllegalArgumentException("Cannot convert null IP address to long");
    	}

    	// Empty tokens are not returned, so leading, trailing or doubled dots are skipped rather
    	// than counted.
    	StringTokenizer octets = new StringTokenizer(ipAddressString,
				                                     IP_SEPARATOR_TOKEN,
				                                     false);

        // check if 4 parts, separated by "."
        long result = 0;

        // Exactly four tokens are required, so "10.0.0" and "1.2.3.4.5" are rejected before any
        // parsing.
        if (octets.countTokens() != NUMBER_OF_OCTETS) {
            throw new IllegalArgumentException
                ("Cannot convert invalid IP address to long: " + ipAddressString);
        }

    	for (int i = 0; i < NUMBER_OF_OCTETS; i++) {
    		// if insuffient number of tokens
    		// OR if number of tokens > 4 -> exception thrown
            // OR if any octet < 0 OR > 255
    		try {
    			if (!octets.hasMoreTokens()) {
    				throw new IllegalArgumentException
    					("Cannot convert invalid IP address to long: " + ipAddressString);
    			}

    			// Whitespace around each octet is trimmed, so " 10 . 0 . 0 . 1 " is accepted.
    			String currentToken = octets.nextToken().trim();
    			if (currentToken == null) {
    				 throw new IllegalArgumentException
    				 	("Cannot convert invalid IP address to long: " + ipAddressString);
    			}

    			// A non-numeric token throws NumberFormatException, which is caught below and
    			// rethrown as IllegalArgumentException. Negative values parse but fail the range
    			// test.
    			int currentOctet    = Integer.parseInt(currentToken);
    			if ((currentOctet >= 0) && (currentOctet < 256)) {
    				result = (result << 8) | currentOctet;
    			} else {
    				throw new IllegalArgumentException
    					("Cannot convert invalid IP address to long: " + ipAddressString);
    			}
    		} catch (NoSuchElementException ex) {
                throw new IllegalArgumentException
                    ("Cannot convert invalid IP address to long: " + ipAddressString);
    		} catch (NumberFormatException ex){
                throw new IllegalArgumentException
                    ("Cannot convert invalid IP address to long: " + ipAddressString);
            }
    	}
    	return result;
    }

    /**
     * Returns true iff ipAddressString contains a string that can be
     * converted to a long.
     * @param ipAddressString the ip address string to test
     * @return true iff ipAddressString contains a valid string
     *         form of an IP address
     */
    public static final boolean isValidIpAddress(String ipAddressString) {
        // Null and malformed input both return false, and every rejection is logged at info level.
        try {
            convertToLong(ipAddressString);
            return true;
        } catch (IllegalArgumentException ex) {
            ThreadLogger.getLogger().info("The following IP address was rejected because it was an invalid ip number: " + ipAddressString);
            return false;
        }
    }

    /**
	 * Returns the IPv4 address represented by the long value.
	 * @param address The long value for the inet address
	 * @return The corresponding Inet4Address
	 * @throws UnknownHostException If the inet address could not be created
	 */
	public static final Inet4Address toInetAddress(long address) throws UnknownHostException {
		// Going through the dotted string means getByName parses a literal and needs no name
		// lookup. Only the low 32 bits of address are used.
		return (Inet4Address) Inet4Address.getByName(toInetAddressString(address));
	}

    public static final String toInetAddressString(long address) {
        StringBuffer buf = new StringBuffer();

        buf.append((int)((address >>> 24) & 0xFF)).append('.');
        buf.append((int)((address >>> 16) & 0xFF)).append('.');
        buf.append((int)((address >>>  8) & 0xFF)).append('.');
        buf.append((int)( address         & 0xFF));

        return buf.toString();
    }

    public static final String convertRangeToSubnet(String begin, String end) throws IllegalArgumentException {
    	long nBegin;
    	long nEnd;
    	try {
    		// these will throw if they aren't valid addresses
    		nBegin = convertToLong(begin);
    		nEnd = convertToLong(end);
    	} catch (IllegalArgumentException e) {
    		throw e;
    	}
    	// let 1 = same, set 0 = differ
    	long nSameBits = ~(nBegin ^ nEnd);
    	int nCidrMaskValue = 32;
    	boolean endOfMask = false;
    	for (int i=0; i<32; i++) {
    		if ((nSameBits & 0x1) == 0x1) {
    			endOfMask = true;
    		} else {
    			if (endOfMask) {
    				// cannot have a non-consecutive number of bits
    				return "";
    			}
    			nCidrMaskValue--;
    		}
    		nSameBits >>>= 1;
    	}
    	// one end must be the network address, and so the other the broadcast address
    	long nHostBits = ~cidrToLong(nCidrMaskValue) & 0xFFFFFFFFL;
    	if ((nBegin & nHostBits) != 0 && (nEnd & nHostBits) != 0) {
    		return "";
    	}
    	// The begin address is masked down to the network address, so swapping begin and end gives
    	// the same result.
    	return toInetAddressString(nBegin & cidrToLong(nCidrMaskValue)) + "/" + nCidrMaskValue;
    }

    /**
     * Builds a mask with the top cidrMask of 32 bits set. For example, 24 gives 0xFFFFFF00
     * (4294967040); values at or below 0 give 0, and values above 32 give all ones.
     */
    public static final long cidrToLong(int cidrMask) {
    	long cidrLong = 0;
    	for (int i = 0; i < 32; i++) {
    		cidrLong <<= 1;
    		if (cidrMask > i) {
    			cidrLong |= 1;
    		}
    	}
    	return cidrLong;
    }

    /**
	 * Compares InetAddress pair.
	 */
	public static final class InetAddressComparator implements Comparator {
		/**
		 * The singleton instance of this comparator.
		 */
		public static final InetAddressComparator comparator = new InetAddressComparator();

		/**
		 * Compares two InetAddresses, returning a positive, negative, or 0 <code>int</code> value.
		 * @param a The first inet address of the pair to compare.
		 * @param b The second inet address of the pair to compare.
		 */
		public final int compare(Object a, Object b) {
			if (a == null || b == null) {
				throw new IllegalArgumentException("UNEXPECTED CONDITION: One or both InetAddresses passed to a InetAddressUtil$InetAddressComparator was null");
			}
			else if(a instanceof Inet4Address && b instanceof Inet4Address) {
				// Inet4Address pairs are ordered by their unsigned 32-bit value, not by toString.
				long longA = InetAddressUtil.toLong((Inet4Address)a);
				long longB = InetAddressUtil.toLong((Inet4Address)b);
				return longA < longB ? -1 : longA > longB ? 1 : 0;
			}
			else if(a instanceof String && b instanceof String) {
				long longA = -1;
				long longB = -1;
				try {
					// Strings go through getByName, so host names may be looked up. A string that
					// resolves to IPv6 makes toLong throw IllegalArgumentException.
					longA = InetAddressUtil.toLong( Inet4Address.getByName((String)a) );
					longB = InetAddressUtil.toLong( Inet4Address.getByName((String)b) );
				} catch(UnknownHostException e) {
					IllegalArgumentException ex = new IllegalArgumentException("Cannot fetch InetAddress for address");
					ex.initCause(e);
					throw ex;
				}
				return longA < longB ? -1 : longA > longB ? 1 : 0;
			}
			else {
				// Mixed pairs, such as an Inet4Address with a String, and any other types are
				// rejected rather than ordered.
				throw new IllegalArgumentException("Mismatched types in comparison");
			}

		}
	}

	/**
	 * Retrieves the subnet IPv4 address for the given IPv4 address and subnet
	 * mask.
	 *
	 * @param ipAddressString
	 *            A valid IPv4 String representation.
	 *
	 * @param subnetMaskString
	 *            A valid IPv4 subnet mask String representation.
	 *
	 * @return The subnet IPv4 address for the given IPv4 address and subnet
	 *         mask.
	 *
	 * @throws IllegalArgumentException
	 *             If ipAddressString or subnetMaskString don't contain a long
	 *             (via convertToLong), or if either is null.
	 */
	public static final String getSubnetAddressString(String ipAddressString,
            String subnetMaskString) {

        if ((ipAddressString == null) || (subnetMaskString == null)) {
            throw new IllegalArgumentException
                ("Cannot take null parameters.");
        }

        long ipAddressLong     = convertToLong(ipAddressString);
        long subnetMaskLong    = convertToLong(subnetMaskString);

        long subnetAddressLong = ipAddressLong & subnetMaskLong;

        return toInetAddressString(subnetAddressLong);
    }

    /**
	 * Retrieves the minimum and maximum IP address available in the subnet
	 * given the IP address and subnet mask.
	 * @param ipAddressString
	 *            A valid IPv4 String representation.
	 * @param subnetMaskString
	 *            A valid IPv4 subnet mask String representation.
	 * @return A String array of length 2, with array[0] being the minimum IP
	 *         address and a array[1] being the maximum IP address available in
	 *         the subnet.
	 * @throws IllegalArgumentException
	 *             If ipAddressString or subnetMaskString don't contain a long
	 *             (via convertToLong), or if either is null.
	 */
	public static final String[] getSubnetAddressRangeStrings(String ipAddressString,
            String subnetMaskString) {
        // Throws the same IllegalArgumentException as getSubnetAddressRange, including for
        // non-contiguous masks.
        long[] addresses = getSubnetAddressRange(ipAddressString, subnetMaskString);

        return new String[] {toInetAddressString(addresses[0]), toInetAddressString(addresses[1])};
    }

    /**
     * Retrieves the minimum and maximum IP address available in the subnet given the IP address and subnet mask.
     *
     * @param ipAddressString A valid IPv4 String representation.
     *
     * @param subnetMaskString A valid IPv4 subnet mask String representation.
     *
     * @return A long array of length 2, with array[0] being the minimum IP address and a array[1] being the maximum
     *         IP address available in the subnet.
     *
     * @throws IllegalArgumentException If ipAddressString or subnetMaskString don't contain a long (via convertToLong),
     *         or if either is null.
     */
    public static final long[] getSubnetAddressRange(String ipAddressString,
                                                     String subnetMaskString) {
        if ((ipAddressString == null) || (subnetMaskString == null)) {
            throw new IllegalArgumentException("Cannot take null parameters.");
        }

        long ipAddressLong = convertToLong(ipAddressString);
        long subnetMaskLong = convertToLong(subnetMaskString);
        long subnetAddressLong = ipAddressLong & subnetMaskLong;
        // Only contiguous masks pass this point, since getCidrFromSubnetMask throws for anything
        // else.
        int cidr = getCidrFromSubnetMask(subnetMaskLong);
        long subnetSize = (long)Math.pow(2, 32 - cidr);
        long subnetMaxAddressLong = subnetAddressLong + subnetSize - 1;

        return new long[]{subnetAddressLong, subnetMaxAddressLong};
    }

    /**
     * Method to determine whether or not ipAddress lies strictly between the first
     * and last addresses of the subnet range identified by subnetAddress and subnetMask
     *
     * @param ipAddress ip address
     * @param subnetAddress  subnet address
     * @param subnetMask subnet mask
     *
     * @return  True if ipAddress is in the range. Otherwise false.
     */
    public static final boolean ipAddressInSubnet(String ipAddress,
                                                  String subnetAddress,
                                                  String subnetMask) {
        long ipAddressLong = convertToLong(ipAddress);
        long[] subnetRange = getSubnetAddressRange(subnetAddress, subnetMask);
        // Both bounds are excluded, so the network and broadcast addresses report false, and a /31
        // or /32 never contains any address.
        if (ipAddressLong > subnetRange[0]  && ipAddressLong < subnetRange[1])
            return true;
        return false;
    }

    /**
     * Method converts subnet mask string to its corresponding CIDR mask.
     *
     * @param subnetMaskString Subnet mask string.
     *
     * @return  Returns CIDR mask associated with param subnetMaskString
     */
    public static final int getCidrFromSubnetMaskString(String subnetMaskString) {
        if(subnetMaskString == null) {
            throw new IllegalArgumentException("Cannot take null parameters.");
        }
        
        // Null is rejected above, and a malformed string or non-contiguous mask throws
        // IllegalArgumentException.
        long subnetMaskLong = convertToLong(subnetMaskString);
        return getCidrFromSubnetMask(subnetMaskLong);
    }

    /**
     * Given a subnet mask, return the corresponding CIDR mask (e.g. 255.0.0.0 would
     * return 8)
     *
     * @param subnetMaskLong Subnet mask as long
     *
     * @return  Returns CIDR mask in range [0, 32].
     */
    public static final int getCidrFromSubnetMask(long subnetMaskLong) {
        for (int i = 32; i >= 0; i--) {
            if (cidrToLong(i) == subnetMaskLong) {
                return i;
            }
        }

        throw new IllegalArgumentException("Unknown IPv4 Subnet Mask: " + toInetAddressString(subnetMaskLong));
    }


	/**
	 * Converts subnet CIDR string to its corresponding subnet mask.
	 *
	 * @param subnetCidrStr
	 *            A value to be converted to an integer, and set as a CIDR mask.
	 *
	 * @return IPv4 representation of the subnet mask, in string format.
	 */
	public static final String convertCidrStringToSubnetMask(String subnetCidrStr) {
		int cidr = 0;
		long maskLong = 0l;

		try {
			cidr = Integer.parseInt(subnetCidrStr);
		}
		catch (NumberFormatException e) {
			return null;
		}

		maskLong = cidrToLong(cidr);

		return toInetAddressString(maskLong);
	}

    public static final String getSubnetIpLikeString(String ipAddressString,
                                                     String subnetMaskString) {

        if ((ipAddressString == null) || (subnetMaskString == null)) {
            throw new IllegalArgumentException
                ("Cannot take null parameters.");
        }

        String[] minMax = getSubnetAddressRangeStrings(ipAddressString,
                                          subnetMaskString);

        StringTokenizer minOctets = new StringTokenizer(minMax[0],
                                          IP_SEPARATOR_TOKEN,
                                          false);

        StringTokenizer maxOctets = new StringTokenizer(minMax[1],
                                          IP_SEPARATOR_TOKEN,
                                          false);

        if (minOctets.countTokens() != NUMBER_OF_OCTETS ||
            maxOctets.countTokens() != NUMBER_OF_OCTETS) {

            StringBuffer buffer = new StringBuffer();

            buffer.append
                ("The minimum and maximum addresses did not have the same number of octets.");
            buffer.append(" ipAddress=" + ipAddressString);
            buffer.append(" subnetMask=" + subnetMaskString);
            buffer.append(" min=" + minMax[0]);
            buffer.append(" max=" + minMax[1]);

            throw new IllegalStateException(buffer.toString());
        }

        StringBuffer iplike = new StringBuffer();

        while(minOctets.hasMoreTokens()){

            String minOctet = minOctets.nextToken();
            String maxOctet = maxOctets.nextToken();

            // add original literal octet if they are the same
            if ( minOctet.equals(maxOctet)) {
                iplike.append(minOctet);

            // if mask range is zero to max append asterisk.
            } else if ( minOctet.equals("0") &&
                        maxOctet.equals("255")) {

                 iplike.append("*");

            // if mask range is wider, provide a range( using "-" )
            }else {
                iplike.append(minOctet);
                iplike.append("-");
                iplike.append(maxOctet);
            }

            iplike.append(".");
        }

        // remove trailing octet separator
        iplike.setLength(iplike.length()-1);

        return iplike.toString();
    }

    /**
     * Method to delimit a twelve character mac address with colons and upper-case it.
     * A mac address of any other length is returned upper-cased without delimiters.
     *
     * @param mac mac address.
     *
     * @return delimited string
     */
    public static final String getPrettyMacAddress(String mac){

        String pretty = mac;

        // Only exactly twelve characters are split into six pairs. For example, "001122aabbcc"
        // becomes "00:11:22:AA:BB:CC".
        if(mac != null && mac.length() == 12){

            StringBuffer buffer = new StringBuffer();

            for(int i = 0; i < 6; i++){
                buffer.append(mac.charAt(i*2));
                buffer.append(mac.charAt(i*2+1));
                buffer.append(":");
            }

            // remove trailing delimiter
            buffer.setLength(buffer.length() -1);

            pretty = buffer.toString();
        }

        // A null input is logged as a warning and shown as the empty string.
        if (pretty == null) {
            ThreadLogger.getLogger().warn("UNEXPECTED CONDITION: Null MAC address displayed in web UI");
            pretty = "";
        }

        return pretty.toUpperCase();
    }

    /**
     * Null or blank input yields four empty strings. Otherwise the array has as many elements as
     * there are non-empty tokens, so "10.0.0" gives three and "1.2.3.4.5" gives five.
     */
    public static final String[] tokenizeIp(String address){
        String[] ipArray = null;
        if (address == null || address.trim().equals("")) {
            ipArray = new String[NUMBER_OF_OCTETS];
            Arrays.fill(ipArray, "");
            return ipArray;
        }
        StringTokenizer tokens = new StringTokenizer(address, IP_SEPARATOR_TOKEN);
        ipArray = new String[tokens.countTokens()];
        for(int i = 0; i < ipArray.length; i++){
            ipArray[i] = tokens.nextToken();
        }
        return ipArray;
    }
}
