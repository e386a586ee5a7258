package com.cydavik.ccnoc.common.java.traffic;

import java.nio.ByteBuffer;

public class PopularEntry implements Comparable<PopularEntry> {
	private String host;
	private long count;

	public PopularEntry() {
		host = null;
		count = -1;
	}

	public PopularEntry(String host, long count) {
		this.host = host;
		this.count = count;
	}

	public PopularEntry(ByteBuffer buffer) {
		read(buffer);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public long getCounts() {
		return count;
	}

	public void setCounts(long count) {
		this.count = count;
	}

	public void accumulate(PopularEntry info) {
		count += info.count;
	}

	public void accumulate(long count) {
		this.count += count;
	}

	public int compareTo(PopularEntry info) {
		return host.compareTo(info.host);
	}

	public void write(ByteBuffer buffer) {

		buffer.putLong(count);
		char[] hostChars = host.toCharArray();
		short charCount = (short) hostChars.length;
		buffer.putShort(charCount);
		for (char c : hostChars) {
			if (charCount-- > 0) {
				buffer.putChar(c);
			}
		}

		while (charCount-- > 0) {
			buffer.putChar('\u0000');
		}
	}

	public void read(ByteBuffer buffer) {
		count = buffer.getLong();

		short len = buffer.getShort();
		StringBuilder sb = new StringBuilder(len);
		while (len-- > 0) {
			sb.append(buffer.getChar());
		}
		host = sb.toString();
	}
}
