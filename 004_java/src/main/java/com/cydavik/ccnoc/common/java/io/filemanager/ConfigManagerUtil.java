package com.cydavik.ccnoc.common.java.io.filemanager;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is an abstract class providing utility functionality to both
 * <code>ConfigManagerSingleValueImpl</code> and <code>ConfigMangerMultipleValueImpl</code>.
 *
 */
public abstract class ConfigManagerUtil {
    
    
    /**
     * Returns the index of the first instance of the specified key in the specified records.
     *
     * @param records          The list of records to search.
     * @param key              The key name.
     *
     * @return                 The index of the entry.
     *
     * @throws IllegalArgumentException if the key was null or length < 1.
     */
    public static final int getConfigRecordIndexByKey(final ArrayList<ConfigRecord> records, final String key) {
        // Only PROPERTY_RECORD entries are searched. Keys compare exactly, so case matters, and
        // comment or empty records never match even when they carry a key.
        if (key == null || key.length() < 1) throw new IllegalArgumentException("Cannot take null or blank key field");
        Iterator<ConfigRecord> itr = records.iterator();
        while (itr.hasNext()) {
            ConfigRecord existing = itr.next();
            if (ConfigRecordType.PROPERTY_RECORD.equals(existing.recType)) {
                if (key.equals(existing.key)) {
                    // indexOf finds the position again by equals, which ConfigRecord does not
                    // override, so it returns this same object's index.
                    return records.indexOf(existing);
                }
            }
        }
        // -1 means no property has the key. An empty list also gives -1.
        return -1;
    }
    
    /**
     * Returns the index of the first instance of a property with the specified key and value in the specified records.
     *
     * @param records          The list of records to search.
     * @param key              The key name.
     * @param value            The value.
     *
     * @return                 The index of the entry.
     *
     * @throws IllegalArgumentException if the key was null or length < 1.
     */
    public static final int getConfigRecordIndexByKeyAndValue(final ArrayList<ConfigRecord> records, final String key, final String value) {
        if (key == null || key.length() < 1) throw new IllegalArgumentException("Cannot take null or blank key field");
        Iterator<ConfigRecord> itr = records.iterator();
        while (itr.hasNext()) {
            ConfigRecord existing = itr.next();
            if (ConfigRecordType.PROPERTY_RECORD.equals(existing.recType)) {
                if (key.equals(existing.key)) {
                    // A null value matches only a property whose value is also null. Otherwise the
                    // values must be equal, case and spacing included. With base=a then base=b,
                    // asking for (base, b) returns the second entry's index.
                    if (value == null && existing.value == null)
                        return records.indexOf(existing);
                    else if (value != null && value.equals(existing.value))
                        return records.indexOf(existing);
                }
            }
        }
        return -1;
    }
    
    
    /**
     * Returns whether the specified key name is already being tracked in the specified records.
     *
     * @param records          The list of records to search.
     * @param key              The key name.
     *
     * @return                 Whether the entry exists.
     *
     * @throws IllegalArgumentException if the key was null or length < 1.
     */
    public static final boolean containsKey(final ArrayList<ConfigRecord> records, final String key) {
        if (key == null || key.length() < 1) throw new IllegalArgumentException("Cannot take null or blank key field");
        Iterator<ConfigRecord> itr = records.iterator();
        while (itr.hasNext()) {
            ConfigRecord existing = itr.next();
            if (ConfigRecordType.PROPERTY_RECORD.equals(existing.recType)) {
                // This stops at the first property with the key, so duplicate entries make no
                // difference here.
                if (key.equals(existing.key)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    
    /**
     * Sets the value of the specified key on the first matching entry in memory only;
     * nothing is written to disk by this method.
     *
     * @param records          The list of records.
     * @param key              The key name.
     * @param value            The new value for the key.
     *
     * @throws IllegalArgumentException if the key was null or length < 1.
     */
    public static final void setProperty(final ArrayList<ConfigRecord> records, final String key, final String value) {
        if (key == null || key.length() < 1) throw new IllegalArgumentException("Cannot take null or blank key field");
        
        // If the value is unset, just remove the key.
        if (value == null || value.length() < 1) {
            // removeProperty drops only the first entry with the key, so a key listed twice keeps
            // its second entry after being cleared.
            removeProperty(records, key);
        }
        else {
            // Only the first matching property is changed, and later duplicates keep their old
            // values. The record's line field is left as it was.
            Iterator<ConfigRecord> itr = records.iterator();
            while (itr.hasNext()) {
                ConfigRecord existing = itr.next();
                if (ConfigRecordType.PROPERTY_RECORD.equals(existing.recType)) {
                    if (key.equals(existing.key)) {
                        existing.value = value;
                        return;
                    }
                }
            }
            // If it didn't exist, nothing happens.
        }
    }
    
    
    /**
     * Returns the value of the specified key represented by the first matching entry in memory;
     * nothing is read from disk by this method.
     *
     * @param records          The list of records.
     * @param key              The key name.
     *
     * @return                 The value of the key/property.
     *
     * @throws IllegalArgumentException if the key was null or length < 1.
     */
    public static final String getProperty(final ArrayList<ConfigRecord> records, final String key) {
        // getProperties never returns null, so an absent key arrives as an empty array and becomes
        // null below.
        final String[] retval = getProperties(records, key);
        if (retval == null || retval.length < 1) {
            return null;
        }
        else {
            // If we got more than one value and we only want one,
            // go ahead and return the first value, but warn that we had multiple values.
            if (retval.length != 1) {
                // The first entry in record order still wins: host=a followed by host=b gives "a".
                ThreadLogger.getLogger(ConfigManagerUtil.class).warn("Multiple values returned for key: " + key);
            }
            return retval[0];
        }
    }
    
    
    /**
     * Returns the values of the specified key represented by all matching entries in memory;
     * nothing is read from disk by this method.
     *
     * @param records          The list of records.
     * @param key              The key name.
     *
     * @return                 The values of the key/property;
     *                         this will return simply an empty array if the key was not found.
     *
     * @throws IllegalArgumentException if the key was null or length < 1.
     */
    public static final String[] getProperties(final ArrayList<ConfigRecord> records, final String key) {
        if (key == null || key.length() < 1) throw new IllegalArgumentException("Cannot take null or blank key field");
        // Values are collected in record order, with duplicates and null values included.
        List<String> retval = new ArrayList<String>();
        Iterator<ConfigRecord> itr = records.iterator();
        while (itr.hasNext()) {
            ConfigRecord existing = itr.next();
            if (ConfigRecordType.PROPERTY_RECORD.equals(existing.recType)) {
                if (key.equals(existing.key)) {
                    retval.add(existing.value);
                }
            }
        }
        // toArray is given a zero-length array so it allocates one of the right size. An absent
        // key gives an empty array, never null.
        return retval.toArray(new String[0]);
    }
    
    
    /**
     * Removes the specified key from the first matching entry in memory;
     * nothing is written to disk by this method.
     *
     * @param records          The list of records.
     * @param key              The key name.
     *
     * @throws IllegalArgumentException if the key was null or length < 1.
     */
    public static final void removeProperty(final ArrayList<ConfigRecord> records, final String key) {
        if (key == null || key.length() < 1) throw new IllegalArgumentException("Cannot take null or blank key field");
        ArrayList<String> keys = new ArrayList<String>();
        Iterator<ConfigRecord> itr = records.iterator();
        while (itr.hasNext()) {
            ConfigRecord existing = itr.next();
            if (ConfigRecordType.PROPERTY_RECORD.equals(existing.recType)) {
                keys.add(existing.key);
                if (key.equals(existing.key)) {
                    // Removing through the iterator keeps the loop valid. Returning at once means
                    // at most one entry is removed per call.
                    itr.remove();
                    return;
                }
            }
        }
        
        // If it didn't exist, nothing happens, other than a warning.
        ThreadLogger.getLogger(ConfigManagerUtil.class).warn("Tried to remove non-existent value from configuration file: " + key);
    }

    
    /**
     * Returns the list of keys for all entries specified.
     *
     * @param records          The list of records.
     *
     * @return                 The keys in the file.
     */
    public static final String[] keySet(final ArrayList<ConfigRecord> records) {
        // Keys come back in record order, and a key listed twice appears twice.
        List<String> retval = new ArrayList<String>();
        Iterator<ConfigRecord> itr = records.iterator();
        while (itr.hasNext()) {
            ConfigRecord existing = itr.next();
            if (ConfigRecordType.PROPERTY_RECORD.equals(existing.recType)) {
                retval.add(existing.key);
            }
        }
        return retval.toArray(new String[0]);
    }
    
    
    /**
     * Joins the specified collection, using the specified delimiter as a separator.
     *
     * @param s                The collection to join.
     * @param delimiter        The delimiter to use
     *
     * @return                 The joined collection, as a new string.
     */
    public static String join(Collection<String> s, String delimiter) {
        // A null collection or delimiter gives null. An empty collection gives an empty string.
        if (s == null || delimiter == null) {
            return null;
        }
        
        StringBuffer buffer = new StringBuffer();
        Iterator<String> iter = s.iterator();
        while (iter.hasNext()) {
            buffer.append(iter.next());
            // The delimiter goes only between elements: [a, b, c] with ", " gives "a, b, c".
            if (iter.hasNext()) {
                buffer.append(delimiter);
            }
        }
        return buffer.toString();
    }
    
    
    /**
     * Pattern matcher to strip single quotes when retrieving values (e.g. SLAPD_OPTIONS='some stuff').
     */
    private static final Pattern QUOTE_PATTERN = Pattern.compile("^'?([^']+)'?$");
    
    public static final String removeQuotes(String prop) {
        Matcher m;
        // matches() requires the whole string to fit the pattern. 'some stuff' becomes some stuff,
        // and a lone leading or trailing quote is also dropped. An empty value, a value of only
        // quotes, or one with an inner quote such as it's comes back unchanged.
        if ((m = QUOTE_PATTERN.matcher(prop)).matches()) {
            return m.group(1);
        }
        else {
            return prop;
        }
    }
    
    
}
