package com.cydavik.ccnoc.common.java.io.filemanager;

/**
 * A package-private way to store data in the <code>configLines</code> data structure.
 */
class ConfigRecord
{
    public final ConfigRecordType recType;
    /**
     * line and value can change after construction, while recType and key are fixed. setProperty
     * updates value without touching line.
     */
    public String line;
    public final String key;
    public String value;
    
    
    /**
     * Constructs a record object with the specified type and line data.
     * This constructor should be used for non-<code>PROPERTY_RECORD</code>'s only.
     *
     * @param type             The type of the record.
     * @param line             The input line from the file.
     */
    public ConfigRecord(ConfigRecordType type, String line) {
        // key and value stay null, and the four-argument constructor rejects that for
        // PROPERTY_RECORD. Property records must therefore use that form.
        this(type, line, null, null);
    }
    
    
    /**
     * Constructs a record object with the specified type and line data.
     *
     * @param type             The type of the record.
     * @param line             The input line from the file.
     * @param key              The key portion of the line, if applicable.
     * @param value            The value portion of the line, if applicable.
     */
    public ConfigRecord(ConfigRecordType type, String line, String key, String value) {
        if (type == null) {
            throw new IllegalArgumentException("Cannot handle null type field");
        }
        if (line == null) {
            throw new IllegalArgumentException("Cannot handle null line field");
        }
        // Only property records need a key, and other types may hold a null key. value may be null
        // for any type.
        if (ConfigRecordType.PROPERTY_RECORD.equals(type) && (key == null || key.length() < 1)) {
            throw new IllegalArgumentException("Cannot handle null or blank key field");
        }
        this.recType = type;
        this.line = line;
        this.key = key;
        this.value = value;
    }
    
    
    /**
     * This object should not be converted into a string.
     *
     * @throws UnsupportedOperationException always.
     */
    @Override
    public String toString() {
        // Concatenating or logging a record therefore throws. Use line, key or value instead.
        throw new UnsupportedOperationException("This object should not be converted into a string");
    }
    
}
