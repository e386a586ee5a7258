package com.cydavik.ccnoc.common.java;

import org.apache.log4j.Level;

/**
 * Log levels that can be used in place of the Log4j log levels; the
 * predefined instances mirror the Log4j defaults.
 *
 */
public final class LogLevel extends Level {
	public static LogLevel ALL = new LogLevel(Level.ALL); 
	public static LogLevel DEBUG = new LogLevel(Level.DEBUG);
	public static LogLevel ERROR = new LogLevel(Level.ERROR);
	public static LogLevel FATAL = new LogLevel(Level.FATAL);
	public static LogLevel INFO = new LogLevel(Level.INFO);
	public static LogLevel OFF = new LogLevel(Level.OFF);
	public static LogLevel WARN = new LogLevel(Level.WARN);
	
    protected LogLevel(int level, String levelStr, int syslogEquivalent) {
        super(level,levelStr,syslogEquivalent);
    }
    
    /**
     * Copies the value, name and syslog number of the matching Log4j level, so each constant
     * compares by level value exactly like its Log4j counterpart.
     */
    private LogLevel(Level level) {
    	super(level.toInt(),level.toString(),level.getSyslogEquivalent());
    }
}
