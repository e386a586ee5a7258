/*
 * Base for message keys that carry a fixed resource key and an expected parameter count.
 * Subclasses name the resource bundle, and toMessage wraps the key and arguments in an
 * I18nMessage, whose constructor enforces the count.
 */
package com.cydavik.ccnoc.common.java.util;

public abstract class AbstractMessageKey implements MessageKey
{
    private final String m_key;

    private final int m_paramCount;

    protected AbstractMessageKey(String key, int paramCount)
    {
        m_key = key;
        m_paramCount = paramCount;
    }

    public String getKey()
    {
        return m_key;
    }

    public int getParamCount()
    {
        return m_paramCount;
    }

    public abstract String getResourceBundleName();

    /**
     * Only valid for keys declared with zero parameters; for any other count, I18nMessage rejects
     * the empty array.
     */
    public I18nMessage toMessage()
    {
        return toMessage(new String[0]);
    }

    public I18nMessage toMessage(String[] parameters)
    {
        return new I18nMessage(this, parameters);
    }
}
