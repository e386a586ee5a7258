package com.cydavik.ccnoc.common.java.io.filemanager;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The ConfigManagerSingleValueImpl class stores a collection of name-value
 * pairs where the name of the entity is unique, and there is only a single
 * value associated with that key.
 * 
 * The class is intended for use in maintaining properties files where the
 * entries have some defined structure (see the parse and write routines in the
 * ConfigManager superclass). It is (reasonably) easy to create a subclass of
 * ConfigManager to deal with other types of file structure in the configuration
 * file -- simply override loadConfig/writeConfig to parse and generate the
 * appropriate types of file and different lines accordingly.
 * 
 * The interface is primarily defined for the purpose of cleanly constructing
 * classes with access to a properties-like file.
 */
public class ConfigManagerSingleValueImpl extends ConfigManagerImpl {
	/**
	 * See the other (protected) constructor for details. This is public and
	 * therefore loads the contents of the given configuration file itself.
	 * 
	 * @param configFileName The name of the configuration file to load.
	 * 
	 * @throws IOException Typically a wrapped exception from some routine
	 *                     processing specific syntax of the configuration file.
	 */
	public ConfigManagerSingleValueImpl(String configFileName)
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
	protected ConfigManagerSingleValueImpl(String configFileName,
		boolean loadFileImmediately) throws IOException {
		super(configFileName, loadFileImmediately);
	}

	/**
	 * @see ConfigManager#loadConfig() This method has been extended to reject
	 *     duplicate keys in the loaded configuration.
	 * 
	 */
	public final synchronized void loadConfig() throws IOException {
		// Duplicates are checked after the full load. When they exist, the lines stay in
		// configLines but an unchecked IllegalStateException is thrown, not an IOException.
		super.loadConfig();

		// Check for duplicate keys
		Set<String> foundKeys = new HashSet<String>();
		// A set is used, so a key seen three times is reported once.
		Set<String> duplicateKeys = new HashSet<String>();
		for (ConfigRecord record : this.configLines) {
			if (ConfigRecordType.PROPERTY_RECORD.equals(record.recType)) {
				if (foundKeys.contains(record.key)) {
					duplicateKeys.add(record.key);
				}
				foundKeys.add(record.key);
			}
		}
		if (duplicateKeys.size() > 0) {
			throw new IllegalStateException(
				"Duplicate keys in property set: "
					+ ConfigManagerUtil.join(duplicateKeys, " "));
		}
	}

	/**
	 * Parse out an input stream and generate the next config record from it.
	 * Records that fail to parse with an error message containing "xxgdb" are
	 * skipped and parsing continues with the following line.
	 */
	protected ConfigRecord parseConfigLine(BufferedReader in)
		throws IOException, ConfigParserException {
		// The loop repeats only after a skipped parse error. The lines that failed are already
		// consumed, so that record vanishes from configLines and from any later write. Any other
		// parse error propagates and aborts the load.
		while (true) {
			try {
				return super.parseConfigLine(in);
			} catch (ConfigParserException e) {
				if (!e.getMessage().contains("xxgdb")) {
					throw (e);
				}
			}
		}
	}

	/**
	 * Set the property to a specific value for the given key in the key-value
	 * entries. This method will cause a modification to be registered.
	 */
	final protected synchronized void setProperty(String key, String value) {
		setProperty(key, value, true);
	}

	/**
	 * Set the property to a specific value for the given key in the key-value
	 * entries. This method can designate whether the modification is recognized as
	 * applied to the on-disk file or not.
	 */
	final protected synchronized void setProperty(String key, String value,
		boolean recordModification) {
		// Null and empty keys are rejected, but a null value is not; writeConfig later skips
		// records whose value is null.
		if ((key == null) || (key.length() < 1)) {
			throw new IllegalArgumentException(
				"Cannot take null or blank key field");
		}
		// A new key is appended at the end of the file.
		if (!ConfigManagerUtil.containsKey(this.configLines, key)) {
			this.configLines.add(new ConfigRecord(
				ConfigRecordType.PROPERTY_RECORD, ConfigManagerImpl
					.getPropertyRecordString(key, value,
						this.getAssignmentOperator(), this.getTokenDelimiter()),
				key, value));
			if (recordModification) {
				this.isModified = true;
			}
		} else if (!java.util.Objects.equals(ConfigManagerUtil.getProperty(this.configLines, key),
			value)) {
			// Only a differing value is written and flagged, so setting an equal value leaves
			// isModified unchanged.
			ConfigManagerUtil.setProperty(this.configLines, key, value);
			if (recordModification) {
				this.isModified = true;
			}
		} // else continue
	}

	/** Get the value of the property associated with a given key. */
	final protected synchronized String getProperty(String key) {
		return ConfigManagerUtil.getProperty(this.configLines, key);
	}

	/**
	 * Remove the property associated with a particular key and cause modification
	 * to be accepted. Return true if it was successfully removed, or false if it
	 * was not there.
	 */
	final protected synchronized boolean removeProperty(String key) {
		if (ConfigManagerUtil.containsKey(this.configLines, key)) {
			int propIndex = ConfigManagerUtil.getConfigRecordIndexByKey(
				this.configLines, key);
			if (propIndex > -1) {
				this.configLines.remove(propIndex);
			} else {
				ThreadLogger.getLogger(this.getClass()).error(
					this.getClass().getSimpleName() + "->removeProperty: "
						+ "could not find property for key =>" + key
						+ "<= in configLines");
			}
			ConfigManagerUtil.removeProperty(this.configLines, key);
			// Unlike the recordModification option of setProperty, removal always sets isModified.
			this.isModified = true;
			return true;
		}
		return false;
	}
}
