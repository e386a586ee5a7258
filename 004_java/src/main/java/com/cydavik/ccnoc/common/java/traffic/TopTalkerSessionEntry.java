package com.cydavik.ccnoc.common.java.traffic;

import java.nio.ByteBuffer;

/**
 * Container for information related to top traffic flow
 * This is an extension of TopTalkerNodeEntry, which tracks top nodes
 * 
 * The flow class is a specific extension used for the top traffic flow data
 */
public class TopTalkerSessionEntry extends TopTalkerNodeEntry {
	/**
	 * 18 = the 14-byte node record plus four octets for the second host.
	 */
	public static final int RECORD_SIZE = 18;

	private int[] ip2;
	
	public TopTalkerSessionEntry() {
		super();
		ip2 = null;
	}

	public TopTalkerSessionEntry(String ip1, String ip2, long bytes, short category) {
		super(ip1, bytes, category);
		this.ip2 = convert(ip2);
	}
	
	public TopTalkerSessionEntry(ByteBuffer buffer) {
		super();
		read(buffer);
	}
	
	public String getHostOne() {
		return getHost();
	}

	public void setHostOne(String ip) {
		setHost(ip);
	}

	public String getHostTwo() {
		return revert(ip2);
	}

	public void setHostTwo(String ip) {
		ip2 = convert(ip);
	}
	
	/**
	 * public compareTo(TopTalkerNodeEntry info) method.
	 * 
	 * Creates a default ascending order based upon the category, the first
	 * host address and, for session entries, the second host address
	 * 
	 * @param info - the entry comparing with
	 */
	@Override
	public int compareTo(TopTalkerNodeEntry info) {
		int rc = super.compareTo(info);
		// Second hosts are compared only when both entries are session entries. Against a plain
		// node entry, only category and the first host decide.
		if (info instanceof TopTalkerSessionEntry) {
			TopTalkerSessionEntry sinfo = (TopTalkerSessionEntry)info;
			for (int x=0; rc==0 && x < ip2.length; x++) {
				rc = ip2[x] - sinfo.ip2[x];
			}
		}
		return rc;
	}

	//Write to allocate for storage in a ByteBuffer
	@Override
	public void write(ByteBuffer buffer) {
		// The node fields come first, so a session record begins with a complete node record. read
		// must call super.read before reading ip2.
		super.write(buffer);
		for (int octet: ip2) {
			if (octet > 127) octet -= 256;
			buffer.put((byte)octet);
		}
	}

	//Read information from a ByteBuffer
	@Override
	public void read(ByteBuffer buffer) {
		super.read(buffer);
		ip2 = new int[4];
		for (int x=0; x < 4; x++) {
			ip2[x] = buffer.get();
			if (ip2[x] < 0) ip2[x] += 256;
		}
	}
	
	public static int compareIpAddr(String ip1, String ip2) {
		int[] a = convert(ip1);
		int[] b = convert(ip2);
		for (int x=0; x < a.length; x++) {
			int rc = a[x] - b[x];
			if (rc != 0) return rc;
		}
		return 0;
	}
}
