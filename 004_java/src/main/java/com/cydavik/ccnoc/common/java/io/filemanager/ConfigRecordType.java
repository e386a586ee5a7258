package com.cydavik.ccnoc.common.java.io.filemanager;

/**
 * A package-private representation of the record types in a configuration file.
 */
class ConfigRecordType
{
    
    /**
     * Because the constructor is private, these three are the only instances. equals is not
     * overridden, so comparisons are by identity.
     */
    public static final ConfigRecordType COMMENT_RECORD     = new ConfigRecordType("COMMENT");
    public static final ConfigRecordType EMPTY_RECORD       = new ConfigRecordType("EMPTY");
    public static final ConfigRecordType PROPERTY_RECORD    = new ConfigRecordType("PROPERTY");
    
    
    private final String m_type;
    
    
    /**
     * Constructs a <code>ConfigRecordType</code> with the specified type name.
     *
     * @param type             The type name.
     */
    private ConfigRecordType(String type) {
        m_type = type;
    }
    
    
    /**
     * Returns a description of the record type;
     * this is simply the type's name.
     *
     * @return                 The description of this type.
     */
    public String getDescription() {
        return m_type;
    }
    
}
