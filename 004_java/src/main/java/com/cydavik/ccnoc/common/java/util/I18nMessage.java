/*
 * Holds a bundle name, a resource key and an argument array for a localized message. The arguments
 * are checked against the key's parameter count when the message is built. The message is
 * formatted on demand through Locales.getBestMessageFormat for a given locale list.
 */
package com.cydavik.ccnoc.common.java.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

public class I18nMessage implements Serializable
{
    private final String m_bundleName;

    private final String m_key;

    private final String[] m_parameters;

    public I18nMessage(MessageKey key)
    {
        this(key, new String[0]);
    }

    /**
     * Throws IllegalArgumentException for a null array or for a length other than
     * key.getParamCount(). The array is stored as given, so later changes by the caller show in
     * the formatted text.
     */
    public I18nMessage(MessageKey key, String[] parameters)
    {
        if (parameters == null)
        {
            throw new IllegalArgumentException(
                "Cannot take null parameter list");
        }
        else if (parameters.length != key.getParamCount())
        {
            throw new IllegalArgumentException(
                "Wrong number of parameters specified for label: "
                    + key.getParamCount() + " != " + parameters.length);
        }

        m_bundleName = key.getResourceBundleName();
        m_key = key.getKey();
        m_parameters = parameters;
    }

    public String getMessage()
    {
        // Defaults to US English, whatever the thread's locale list holds.
        return getMessage(new Locale[] { Locale.US });
    }

    public String getMessage(Locale[] locales)
    {
        MessageFormat format = Locales.getBestMessageFormat(m_bundleName, m_key, locales);

        return format.format(m_parameters);
    }
}
