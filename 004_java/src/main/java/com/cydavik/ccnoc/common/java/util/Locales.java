/*
 * Chooses locales for formatters, line breaking and resource bundles from a caller's ordered
 * preference list. Formatter and break-iterator lookups go through getBestLocale, which takes the
 * first preferred locale the JDK class lists as available and otherwise uses en_US. Resource
 * bundles use their own rule, matching on exact locale or language, with an en_US fallback. Each
 * public family takes a Locale array, an Enumeration converted to an array, or, with no list, the
 * per-thread list set by setThreadLocales.
 */
package com.cydavik.ccnoc.common.java.util;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.text.BreakIterator;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class Locales
{
    /**
     * INTERNAL_LOCALE is the answer when nothing in a preference list is supported, and it is the
     * thread list's starting value. FALLBACK_LOCALE is the last resort for bundle lookup. Both are
     * en_US.
     */
    protected final static Locale INTERNAL_LOCALE = new Locale(Locale.ENGLISH
        .getLanguage(), Locale.US.getCountry());

    protected final static Locale FALLBACK_LOCALE = new Locale(Locale.ENGLISH
        .getLanguage(), Locale.US.getCountry());

    /**
     * Each thread starts with a one-element list holding INTERNAL_LOCALE. The array passed to
     * setThreadLocales is stored as is and stays with the thread until clearThreadLocales, so
     * pooled threads keep it across tasks.
     */
    private static final ThreadLocal<Locale[]> threadLocales = new ThreadLocal<Locale[]>()
    {
        protected Locale[] initialValue()
        {
            return new Locale[] { INTERNAL_LOCALE };
        }
    };
    
    public final static void setThreadLocales(Locale[] locales)
    {
    	threadLocales.set(locales);
    }
    
    public final static Locale[] getThreadLocales()
    {
    	return threadLocales.get();
    }
    
    /**
     * After remove, the next getThreadLocales call builds a fresh default list.
     */
    public final static void clearThreadLocales()
    {
    	threadLocales.remove();
    }
    
    public final static Locale getInternalLocale()
    {
    	return INTERNAL_LOCALE;
    }
    
    /**
     * Internal formats always use en_US and ignore the thread's list.
     */
    public final static DateFormat getInternalDateFormat(int style)
    {
    	return DateFormat.getDateInstance(style, INTERNAL_LOCALE);
    }
    
    public final static DateFormat getInternalDateTimeFormat(int dateStyle, int timeStyle)
    {
    	return DateFormat.getDateTimeInstance(dateStyle, timeStyle, INTERNAL_LOCALE);
    }

    public final static BreakIterator getBestLineBreakIterator()
    {
    	return getBestLineBreakIterator(getThreadLocales());
    }
    
    /**
     * Creates a new line iterator for the first preferred locale BreakIterator reports as
     * available, else en_US.
     */
    public final static BreakIterator getBestLineBreakIterator(Locale[] locales)
    {
        Locale bestLocale = getBestBreakIteratorLocale(locales);

        return BreakIterator.getLineInstance(bestLocale);
    }

    public final static BreakIterator getBestLineBreakIterator(
        Enumeration<Locale> localeEnum)
    {
        return getBestLineBreakIterator(convertLocaleEnumToArray(localeEnum));
    }
    
    public final static String breakLines(String string, int lineWidth, String breakString, String[] neverBreakAfter)
    {
    	return breakLines(string, lineWidth, breakString, neverBreakAfter, getThreadLocales());
    }
    
    public final static String breakLines(String string, int lineWidth, String breakString, String[] neverBreakAfter, Enumeration<Locale> localeEnum)
    {
    	return breakLines(string, lineWidth, breakString, neverBreakAfter, convertLocaleEnumToArray(localeEnum));
    }
    
    /**
     * Walks the text in windows of lineWidth characters and ends each line at the last line-break
     * boundary before the window's end, appending breakString after it. The loop stops once the
     * remainder fits in lineWidth, and that remainder is appended unbroken. Example with
     * breakString "|" and width 5: "aaa bbb ccc" has boundaries at 4, 8 and 11, giving "aaa |bbb
     * |ccc".
     */
    public final static String breakLines(String string, int lineWidth, String breakString, String[] neverBreakAfter, Locale[] locales)
    {
    	BreakIterator itr = getBestLineBreakIterator(locales);
    	
    	itr.setText(string);
    	
    	StringBuffer newValue = new StringBuffer();
    	
    	int currentOffset = 0;
    	
    	while (currentOffset + lineWidth < string.length())
    	{
   			// preceding returns the last boundary before the offset; the loop condition keeps that
   			// offset inside the text.
   			int newOffset = itr.preceding(currentOffset + lineWidth);
    		
   			String appendMe = null;
    		
   			// With no boundary past currentOffset, one character is copied and no break is
   			// inserted. A word longer than lineWidth therefore stays whole while the window slides
   			// until a boundary beyond it appears. With lineWidth 0, every character takes this
   			// path and the text comes back unchanged.
   			if (currentOffset == newOffset || currentOffset > newOffset)
   			{
   				//No break opportunity ahead of the current offset, so just take over a single character and move on.
   				appendMe = string.substring(currentOffset, currentOffset + 1 < string.length() ? currentOffset + 1 : string.length());
    			
   				newValue.append(appendMe);
    			
   				currentOffset++;
   			}
   			else
   			{
   				appendMe = string.substring(currentOffset, newOffset);
    			
   				newValue.append(appendMe);
    			
   				currentOffset = newOffset;
    			
   				//If the segment ends with a never-break-after string, pull the next character onto this line
   				//before appending the break
   				for (int i = 0; i < neverBreakAfter.length; i++)
   				{
   					if (appendMe.endsWith(neverBreakAfter[i]))
   					{
   						newValue.append(string.substring(currentOffset, currentOffset + 1 < string.length() ? currentOffset + 1 : string.length()));
    					
   						currentOffset++;
    					
   						break;
   					}
   				}
    			
   				newValue.append(breakString);
   			}
    	}
    	
		//Add the remainder of the string to the buffer and return it
		newValue.append(string.substring(currentOffset));

		return newValue.toString();
    }

    public final static DateFormat getBestDateFormat(int style)
    {
    	return getBestDateFormat(style, getThreadLocales());
    }
    
    /**
     * The style is one of the DateFormat style constants. The locale is the first preferred one
     * DateFormat supports, else en_US.
     */
    public final static DateFormat getBestDateFormat(int style, Locale[] locales)
    {
        Locale bestLocale = getBestDateFormatLocale(locales);

        return DateFormat.getDateInstance(style, bestLocale);
    }

    public final static DateFormat getBestDateFormat(int style,
        Enumeration<Locale> localeEnum)
    {
        return getBestDateFormat(style, convertLocaleEnumToArray(localeEnum));
    }

    public final static DateFormat getBestDateTimeFormat(int dateStyle, int timeStyle)
    {
    	return getBestDateTimeFormat(dateStyle, timeStyle, getThreadLocales());
    }
    
    public final static DateFormat getBestDateTimeFormat(int dateStyle, int timeStyle, Locale[] locales)
    {
        Locale bestLocale = getBestDateFormatLocale(locales);

        return DateFormat.getDateTimeInstance(dateStyle, timeStyle, bestLocale);
    }

    public final static DateFormat getBestDateTimeFormat(int dateStyle, int timeStyle,
        Enumeration<Locale> localeEnum)
    {
        return getBestDateTimeFormat(dateStyle, timeStyle, convertLocaleEnumToArray(localeEnum));
    }

    public final static Locale getBestDateFormatLocale()
    {
    	return getBestLocale(getThreadLocales(), DateFormat.getAvailableLocales());
    }
    
    public final static Locale getBestDateFormatLocale(Locale[] locales)
    {
        return getBestLocale(locales, DateFormat.getAvailableLocales());
    }

    public final static Locale getBestDateFormatLocale(Enumeration<Locale> localeEnum)
    {
        return getBestDateFormatLocale(convertLocaleEnumToArray(localeEnum));
    }

    public final static NumberFormat getBestNumberFormat()
    {
    	return getBestNumberFormat(getThreadLocales());
    }
    
    public final static NumberFormat getBestNumberFormat(Locale[] locales)
    {
        Locale bestLocale = getBestNumberFormatLocale(locales);

        return NumberFormat.getNumberInstance(bestLocale);
    }

    public final static NumberFormat getBestNumberFormat(
        Enumeration<Locale> localeEnum)
    {
        return getBestNumberFormat(convertLocaleEnumToArray(localeEnum));
    }

    public final static ResourceBundle getBestResourceBundle(String baseName)
    {
    	return getBestResourceBundle(baseName, getThreadLocales());
    }
    
    public final static ResourceBundle getBestResourceBundle(String baseName,
        Locale[] locales) throws MissingResourceException
    {
        return getBestResourceBundle(baseName, locales, FALLBACK_LOCALE);
    }

    /**
     * Tries each preferred locale in order with the standard lookup, which may return a bundle for
     * a parent locale or the JVM default locale. A bundle is accepted only when its locale equals
     * the preferred one or shares its language. Example: preferring fr_CA when only a French
     * bundle exists returns that fr bundle as a language match. A lookup that finds no bundle for
     * one locale is logged and skipped. If nothing is accepted, the fallback locale's bundle is
     * returned, and a MissingResourceException from that last lookup reaches the caller.
     */
    public final static ResourceBundle getBestResourceBundle(String baseName,
        Locale[] locales, Locale fallback) throws MissingResourceException
    {
        if ((baseName == null) || (locales == null) || (fallback == null))
        {
            throw new IllegalArgumentException(
                "Cannot take null parameters.");
        }

        ThreadLogger log = ThreadLogger.getLogger(Locales.class);

        if (log.isDebugEnabled())
        {
            log.debug("searching for resource bundle for: " + baseName
                + ", locales = " + toString(locales));
        }

        for (int i = 0; i < locales.length; i++)
        {
            try
            {
                ResourceBundle bundle = ResourceBundle.getBundle(baseName,
                    locales[i]);

                if (locales[i].equals(bundle.getLocale()))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("found exact match for: " + baseName
                            + ", locale " + locales[i] + " matched!");
                    }
                    return bundle;
                }
                else if (locales[i].getLanguage().equals(
                    bundle.getLocale().getLanguage()))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("found language match for: " + baseName
                            + ", locale " + locales[i] + " matched!");
                    }
                    return bundle;
                }
                else
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("checking match for: " + baseName
                            + ", locale " + locales[i] + " did not match");
                    }
                }
            }
            catch (MissingResourceException e)
            {
                log.warn("Error looking up resource bundle: "
                    + baseName, e);
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("No match found for: " + baseName + ", locales = "
                + toString(locales) + ", falling back to default");
        }

        return ResourceBundle.getBundle(baseName, fallback);
    }

    public final static ResourceBundle getBestResourceBundle(String baseName,
        Enumeration<Locale> localeEnum)
    {
        return getBestResourceBundle(baseName, convertLocaleEnumToArray(localeEnum));
    }
    
    public final static MessageFormat getBestMessageFormat(String baseName, String resourceKey)
        throws MissingResourceException
    {
    	return getBestMessageFormat(baseName, resourceKey, getThreadLocales());
    }
    
    /**
     * The pattern text comes from the bundle chosen by the resource-bundle rule. The
     * MessageFormat's own locale, used for numbers and dates in the arguments, is chosen
     * separately from DateFormat's available locales, so the two may differ. bundle.getString
     * throws MissingResourceException for an absent key.
     */
    public final static MessageFormat getBestMessageFormat(String baseName, String resourceKey, Locale[] locales)
        throws MissingResourceException
    {
        if ((baseName == null) || (resourceKey == null) || (locales == null))
        {
            throw new IllegalArgumentException(
                "Cannot take null parameters.");
        }

        ResourceBundle bundle = getBestResourceBundle(baseName, locales);

        Locale bestDateLocale = getBestDateFormatLocale(locales);

        String resourceString = bundle.getString(resourceKey);

        return new MessageFormat(resourceString, bestDateLocale);
    }
 
    public final static MessageFormat getBestMessageFormat(String baseName, String resourceKey, Enumeration<Locale> localeEnum)
        throws MissingResourceException
    {
    	return getBestMessageFormat(baseName, resourceKey, convertLocaleEnumToArray(localeEnum));
    }

    public final static Locale getBestBreakIteratorLocale(Locale[] locales)
    {
        return getBestLocale(locales, BreakIterator.getAvailableLocales());
    }

    public final static Locale getBestNumberFormatLocale(Locale[] locales)
    {
        return getBestLocale(locales, NumberFormat.getAvailableLocales());
    }

    public final static Locale getBestNumberFormatLocale(
        Enumeration<Locale> localeEnum)
    {
        return getBestNumberFormatLocale(convertLocaleEnumToArray(localeEnum));
    }

    /**
     * Matching uses Locale.equals, so language, country and variant must all agree, and there is
     * no language-only match. Example: preferring [fr_CA, de] when only de is supported returns
     * de. An empty preference list returns en_US.
     */
    public final static Locale getBestLocale(Locale[] preferredLocales, Locale[] supportedLocales)
    {
        if ((preferredLocales == null) || (supportedLocales == null))
        {
            throw new IllegalArgumentException(
                "Cannot take null parameters.");
        }
        else
        {
            List<Locale> list = Arrays.asList(supportedLocales);

            for (int i = 0; i < preferredLocales.length; i++)
            {
                if (list.contains(preferredLocales[i]))
                {
                    return preferredLocales[i];
                }
            }

            return INTERNAL_LOCALE;
        }
    }

    protected final static Locale getBestLocale(Enumeration<Locale> localeEnum, Locale[] supportedLocales) 
    {
        return getBestLocale(convertLocaleEnumToArray(localeEnum), supportedLocales);
    }

    /**
     * Drains the enumeration, so a second call with the same enumeration gives an empty array.
     */
    public final static Locale[] convertLocaleEnumToArray(Enumeration<Locale> localeEnum)
    {
        if (localeEnum == null)
        {
            throw new IllegalArgumentException(
                "Cannot take null parameters.");
        }
        else
        {
            ArrayList<Locale> list = new ArrayList<Locale>();

            while (localeEnum.hasMoreElements())
            {
                list.add(localeEnum.nextElement());
            }

            return list.toArray(new Locale[0]);
        }
    }

    /**
     * Each locale is followed by a space, and a null element throws NullPointerException. Example:
     * [en_US, fr] gives "[en_US fr ]", and an empty array gives "[]".
     */
    public final static String toString(Locale[] locales)
    {
        if (locales == null)
        {
            throw new IllegalArgumentException(
                "Cannot take null parameters.");
        }

        StringBuffer buffer = new StringBuffer();

        buffer.append("[");

        for (int i = 0; i < locales.length; i++)
        {
            buffer.append(locales[i].toString());
            buffer.append(" ");
        }

        buffer.append("]");

        return buffer.toString();
    }
}
