package com.cydavik.ccnoc.common.java.io.filemanager;

import java.io.IOException;

/**
 * This class is intended for use with files where the key of the name-value
 * pair may occur more than once, with a value on each occurrence. The standard
 * Java properties loading mechanism does not store more than a single value per
 * key, so such files cannot be handled with it.
 */
public class ConfigManagerMultipleValueImpl extends ConfigManagerImpl {
	/**
	 * See the other (protected) constructor for details. This is public and
	 * therefore loads the contents of the given configuration file itself.
	 * 
	 * @param configFileName The name of the configuration file to load.
	 * 
	 * @throws IOException Typically a wrapped exception from some routine
	 *                     processing specific syntax of the configuration file.
	 */
	public ConfigManagerMultipleValueImpl(String configFileName)
		throws IOException {
		super(configFileName);
	}

	/**
	 * The constructor simply stores the config file name on disk, and loads the
	 * contents of the configuration file on disk if the loadFileImmediately
	 * parameter is set to true.
	 * 
	 * @param configFileName      The name of the configuration file to load.
	 * 
	 * @param loadFileImmediately Load the configuration file from disk right away
	 *                            if it is set to true. Only subclasses should use
	 *                            the value false for this parameter.
	 * 
	 * @throws IOException Typically a wrapped exception from some routine
	 *                     processing specific syntax of the configuration file.
	 */
	protected ConfigManagerMultipleValueImpl(String configFileName,
		boolean loadFileImmediately) throws IOException {
		super(configFileName, loadFileImmediately);
	}

	/**
	 * Remove the first key-value pair that matches a key and particular value.
	 * The modified flag is not set.
	 * 
	 * @param key   The name of the key associated with the value to be removed.
	 * 
	 * @param value The value of the key-value entry to be removed, for the case
	 *              where the key may have more than one value in a given
	 *              configuration.
	 * 
	 * @return Return true if a matching key-value pair was removed.
	 */
	final protected synchronized boolean removeProperty(String key, String value) {
		boolean valuesRemoved = false;
		// Only the first record matching both key and value is removed; other values for the same
		// key remain.
		int index = ConfigManagerUtil.getConfigRecordIndexByKeyAndValue(
			this.configLines, key, value);
		if (index > -1) {
			this.configLines.remove(index);
			valuesRemoved = true;
		}
		return valuesRemoved;
	}

	/**
	 * Return the value of the first matching key in the configuration (the one
	 * closer to the start of the file, not necessarily the first to be read in)
	 */
	final protected synchronized String getProperty(String key) {
		// The first value by list position is returned, and any later values for the key are
		// ignored.
		return ConfigManagerUtil.getProperty(this.configLines, key);
	}

	/**
	 * Return an array of all the values for a particular given key. This would
	 * normally be a kind of key with multiple values allowed.
	 */
	final protected synchronized String[] getProperties(String key) {
		return ConfigManagerUtil.getProperties(this.configLines, key);
	}

	/**
	 * Performs a removal of all matching property entries in the key-value set.
	 * 
	 * @return The number of entries removed is returned.
	 */
	final protected synchronized int removeProperties(String key) {
		int index = -1;
		int removalCounter = 0;
		// The search restarts from the top after every removal because removing shifts later
		// indexes. The cost grows with the number of matches times the list size.
		while ((index = ConfigManagerUtil.getConfigRecordIndexByKey(
			this.configLines, key)) > -1) {
			this.configLines.remove(index);
			removalCounter++;
		}
		return removalCounter;
	}

	/**
	 * Remove all properties and set a new value for the key in that configuration
	 * field. In this specific case, more than one value can exist for a key, and
	 * this may lead to difficulty in determining what field in the configuration a
	 * field value is supposed to take.
	 * 
	 * This method will take out all fields with a certain key and either replace
	 * (at the location of previously first field of the type) with a single entry
	 * mapping key to value, or, if no fields with that key existed prior to the
	 * method invocation, will append a line with the new key-value pair to the
	 * configuration.
	 */
	final protected synchronized void removePropertiesAndSetNewValue(
		String key, String value) {
		// None of the mutators in this class change isModified.
		int index = -1;
		// record the line number of you first one...
		int firstIndex = -1;
		while ((index = ConfigManagerUtil.getConfigRecordIndexByKey(
			this.configLines, key)) > -1) {
			this.configLines.remove(index);
			// The lookup restarts after each removal, so the first index found is where the first
			// match sat. With matches at 3 and 7, both are removed and the new line goes in at 3.
			if (firstIndex < 0) {
				firstIndex = index;
			}
		}
		// ...and add at that point, or just append
		// if you can't find one
		if (firstIndex < 0) {
			// With no earlier entry for the key, the pair goes to the end of the file.
			appendProperty(key, value);
		} else {
			this.configLines.add(firstIndex, new ConfigRecord(
				ConfigRecordType.PROPERTY_RECORD, ConfigManagerImpl
					.getPropertyRecordString(key, value,
						this.getAssignmentOperator(), this.getTokenDelimiter()),
				key, value));
		}
	}

	/**
	 * Add a value to the end of the configuration with the key and corresponding
	 * value. This property does NOT check to ensure that key-value pairs are unique
	 * and may result in the key occuring more than once.
	 */
	final protected synchronized void appendProperty(String key, String value) {
		// There is no uniqueness check, so two calls with the same pair give two identical lines.
		this.configLines.add(new ConfigRecord(ConfigRecordType.PROPERTY_RECORD,
			ConfigManagerImpl.getPropertyRecordString(key, value,
				this.getAssignmentOperator(), this.getTokenDelimiter()), key,
			value));
	}
}
