/*
 * Sends one syslog message in either of two ways: by building the raw datagram by hand and sending
 * it over UDP to port 514 on localhost, or by running the system logger command. The two ways use
 * separate enums because the datagram needs numeric codes, which come from enum ordinals, while
 * the command needs textual names, which come from the enum constants' own names.
 */
package com.cydavik.ccnoc.common.java.util.syslog;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.util.Locales;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SyslogMessageGenerator {
	
	/**
	 * SimpleDateFormat keeps mutable state, so this shared instance is only used inside a
	 * synchronized block.
	 */
	private static final SimpleDateFormat DATESTAMP_FORMAT = new SimpleDateFormat("MMM dd HH:mm:ss", Locales.getInternalLocale()); 	
	
	/**
	 * The ordinal of each constant is its facility code, from 0 to 23, so reordering or inserting
	 * constants changes every priority sent.
	 */
	public static enum SYSLOG_FACILITY {Kernel, User, MailSystem, SystemDaemon, SecurityAuthorizationMessage, 
		MessagesGeneratedInternallyBySyslog, LinePrinterSubsystem, NetworkNewsSubsystem, UUCPSubsystem, ClockDaemon,
		SecurityAuthorizationMessage2, FTPDaemon, NTPSubsystem, LogAudit, LogAlert, ClockDaemon2, LocalUse0,
		LocalUse1, LocalUse2, LocalUse3, LocalUse4, LocalUse5, LocalUse6, LocalUse7}

	/**
	 * The ordinal of each constant, from 0 to 7, is the severity code added into the priority.
	 */
	public static enum SYSLOG_SEVERITY {Emergency, Alert, Critical, Error, Warning, Notice, Informational, Debug}
	
	/**
	 * Each constant's name is passed verbatim as the facility half of the logger priority.
	 */
	public static enum LOGGER_FACILITY {auth, authpriv, cron, daemon, ftp, kern, lpr, mail, news, security, syslog, user, uucp, local0, local1, local2, local3, local4, local5, local6, local7}

	public static enum LOGGER_LEVEL {alert, crit, debug, emerg, err, error, info, notice, panic, warning, warn}
	
	public static void sendViaUdpPacket(SYSLOG_FACILITY facility, SYSLOG_SEVERITY severity, String msgBody) 
	                                                          throws UnknownHostException, SocketException, IOException, IllegalArgumentException {
		ThreadLogger log = ThreadLogger.getLogger(SyslogMessageGenerator.class);
		
		if (msgBody == null || msgBody.length() < 1) {
			throw new IllegalArgumentException("Syslog message body cannot be zero length.");
		}
		
		if (log.isDebugEnabled()) {
			log.debug("sendViaUdpPacket: facility="+facility+
					           ", severity="+severity+", msgBody="+msgBody);
		}
				
		// Priority is 8 times the facility code plus the severity code, so LocalUse0 (16) with
		// Warning (4) gives 132 and the prefix "<132>".
		Integer priorityNumber = 8*facility.ordinal()+severity.ordinal(); 
		String priority = "<"+priorityNumber+">";
		// The trailing space separates the timestamp from the message body.
		// The format is shared, so one thread at a time uses it.
		String datestamp;
		synchronized (DATESTAMP_FORMAT) {
			datestamp = DATESTAMP_FORMAT.format(new Date())+" ";
		}
		
		String msg = priority+datestamp+msgBody;
		
		if (log.isDebugEnabled()) {
			log.debug("sendViaUdpPacket: syslogMessage='"+msg+"'");
		}
		
		InetAddress ipaddr = InetAddress.getByName("localhost");
		
		if (log.isDebugEnabled()) {
			log.debug("sendViaUdpPacket: destination address: "+ipaddr.getHostAddress());
		}
			
		// The bytes are encoded with the platform default charset.
		byte[] message = msg.getBytes(); 
		DatagramPacket packet = new DatagramPacket(message, message.length, ipaddr, 514);
		
		DatagramSocket socket = new DatagramSocket();
		socket.send(packet);
		
		if (log.isDebugEnabled()) {
			log.debug("sendViaUdpPacket: syslog packet sent!!!");
		}
		
		socket.close();
	}

	/**
	 * Bad arguments throw, but failures to run logger or a non-zero exit are only logged.
	 */
	public static void sendViaLoggerExec(LOGGER_FACILITY facility, LOGGER_LEVEL level, String tag, String msgBody) {
		ThreadLogger log = ThreadLogger.getLogger(SyslogMessageGenerator.class);
		
		if (msgBody == null || msgBody.length() < 1) {
			throw new IllegalArgumentException("Syslog message body cannot be zero length.");
		}
		if (tag == null || tag.length() < 1) {
			throw new IllegalArgumentException("tag argument must be specified");
		}
		
		if (log.isDebugEnabled()) {
			log.debug("sendViaLoggerExec: facility="+facility+
					           ", level="+level+", tag="+tag+", msgBody="+msgBody);
		}
		
		String priority = facility+"."+level;
		
		// This string is only written to the debug log; the process below gets each argument
		// separately, so no shell splits the body.
		String loggerCmd = "logger -t "+tag+" -p "+priority+" "+msgBody;
		
		if (log.isDebugEnabled()) {
			log.debug("sendViaLoggerExec: loggerCmd='"+loggerCmd+"'");
		}
		
		try {
			// "--" ends option parsing so a body starting with "-" is logged as text, and merging
			// stderr lets one stream drain all output before waitFor.
			Process process = new ProcessBuilder("logger", "-t", tag, "-p", priority, "--", msgBody)
					.redirectErrorStream(true).start();
			String output = readFully(process.getInputStream());
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				log.error("Failed to execute logger command, reason="+output.trim());
			}
		} catch (IOException e) {
			log.error("Failed to execute logger command, reason="+e.getLocalizedMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag cleared by the InterruptedException.
			Thread.currentThread().interrupt();
			log.error("Failed to execute logger command, reason="+e.getLocalizedMessage());
		}
	}

	/**
	 * Reads until end of stream, closes it even on failure, and decodes the bytes with the default
	 * charset.
	 */
	private static String readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toString();
	}
}
