/*
 * Stores the three parts of one command argument in final fields fixed by the constructor; it only
 * carries them, and how a substitution is joined to its value or how streamed values reach
 * standard input is up to the command executor that reads them.
 */
package com.cydavik.ccnoc.common.java;

/**
 * One argument of a command run by
 * {@link CommandExecutor#executeWithStreamedArguments(String, java.util.List)}: a value, an
 * optional substitution placed before it (a flag such as <code>-p</code>), and whether it is
 * streamed to the command's standard input instead of put on the command line.
 */
public class Argument {
    private final String m_substitution;
    private final String m_value;
    private final boolean m_streamed;

    /**
     * @param substitution placed before the value, or null for none.
     * @param value the argument's value.
     * @param streamed true to write it to standard input rather than the command line.
     */
    public Argument(String substitution, String value, boolean streamed) {
        m_substitution = substitution;
        m_value = value;
        m_streamed = streamed;
    }

    public String getSubstitution() {
        return m_substitution;
    }

    public String getValue() {
        return m_value;
    }

    public boolean isStreamed() {
        return m_streamed;
    }
}
