/*
 * Holds one traffic record: an IPv4 address kept as four int octets, a byte count and a category.
 * It is written to or read from a ByteBuffer as a fixed 14-byte record in the order category,
 * bytes, address. Entries order by category and then octet by octet, and accumulate adds byte
 * counts together.
 */
package com.cydavik.ccnoc.common.java.traffic;

import java.nio.ByteBuffer;

public class TopTalkerNodeEntry implements Comparable<TopTalkerNodeEntry> {
	private int[] ip;
	private long bytes;
	private short category;

	/**
	 * 2 bytes of short category, 8 of long byte count and 4 address octets, matching the order
	 * used by write and read.
	 */
	public static final int RECORD_SIZE = 2+8+4;
	
	/**
	 * Splits on dots and parses each part. Fewer than four parts throws IllegalArgumentException,
	 * more than four overruns the octet array, and a non-numeric part throws
	 * NumberFormatException. Octet values are not range-checked.
	 */
	protected static int[] convert(String ip) {
		int ndx = 0;
		int octets[] = new int[4];

		for (String octet : ip.split("\\.")) {
			octets[ndx++] = Integer.valueOf(octet);
		}

		if (ndx != 4) {
			throw new IllegalArgumentException(
					"The IP address was malformed, insufficient octets");
		}

		return octets;
	}

	protected static String revert(int[] ip) {
		StringBuilder sb = new StringBuilder(16);

		sb.append(ip[0]).append('.');
		sb.append(ip[1]).append('.');
		sb.append(ip[2]).append('.');
		sb.append(ip[3]);

		return sb.toString();
	}

	public TopTalkerNodeEntry() {
		ip = null;
		bytes = -1;
		category = -1;
	}

	public TopTalkerNodeEntry(String ip, long bytes, short category) {
		this.ip = convert(ip);
		this.bytes = bytes;
		this.category = category;
	}

	public TopTalkerNodeEntry(ByteBuffer buffer) {
		read(buffer);
	}

	public String getHost() {
		return revert(ip);
	}

	public void setHost(String ip) {
		this.ip = convert(ip);
	}

	public short getCategory() {
		return category;
	}

	public void setCategory(short catid) {
		this.category = catid;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public void accumulate(TopTalkerNodeEntry info) {
		this.bytes += info.bytes;
	}

	public void accumulate(long bytes) {
		this.bytes += bytes;
	}

	public int compareTo(TopTalkerNodeEntry info) {
		int rc = category - info.category;
		int x = 0;

		while (rc == 0 && x < ip.length) {
			rc = ip[x] - info.ip[x];
			x++;
		}

		return rc;
	}

	public void write(ByteBuffer buffer) {
		buffer.putShort(category);
		buffer.putLong(bytes);

		for (int octet : ip) {
			// Maps 128..255 into the signed byte range, so 200 becomes -56; read adds 256 back to
			// negative bytes.
			if (octet > 127)
				octet -= 256;
			buffer.put((byte) octet);
		}
	}

	public void read(ByteBuffer buffer) {
		category = buffer.getShort();
		bytes = buffer.getLong();
		ip = new int[4];

		for (int x = 0; x < 4; x++) {
			ip[x] = buffer.get();
			if (ip[x] < 0)
				ip[x] += 256;
		}
	}

}
