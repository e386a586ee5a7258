package com.cydavik.ccnoc.common.java.io.filemanager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This interface defines a set of routines designed to ease the difficulty of
 * maintaining tables of key-value entries in a configuration file. In addition
 * it offers a mechanism for maintaining comments in such a file and the loading
 * and writing of those lines on demand.
 */
public interface ConfigManager
{
	/**
	 * This marker value, used as the assignment operator, makes key and value be
	 * split on any sequence of white-space characters.
	 */
	public static String ANY_WHITESPACE = "~~~WHITESPACE~~~";


	/**
	 * Get the name of the configuration file.
	 * 
	 * @return the name of the configuration file.
	 */
	public String getConfigFileName();

	/**
	 * Set the name of the configuration file.
	 */
	public void setConfigFileName(String newName);

	/**
	 * Check to see if a configuration property has been set since the last write.
	 * 
	 * @return true if a property has actually been set.
	 */
	public boolean isModified();

	/**
	 * Write the current configuration to disk. The filename is retrieved from the
	 * config file object itself (the constructor field, or the last call
	 * following a setter to the setConfigFileName).
	 * 
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void writeConfig() throws IOException, FileNotFoundException;

	/**
	 * Parse the configuration file and read in the configured values from it.
	 * 
	 * @throws IOException If problems occur parsing/reading the config file.
	 */
	public void loadConfig() throws IOException;
}
