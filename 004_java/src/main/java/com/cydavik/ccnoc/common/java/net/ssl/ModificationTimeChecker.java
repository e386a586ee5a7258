/*
 * Records a file's modification time so that a caller can compare the value stored by
 * updateLastUpdate against the file's current lastModified and so detect a change.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.File;

public class ModificationTimeChecker
{
    private long m_lastUpdate;
    private final File m_file;

    ModificationTimeChecker(File file)
    {
        m_file   = file;
        // The value -1 differs from the 0 that File.lastModified returns for a missing file, so a
        // first comparison always shows a change.
        m_lastUpdate = -1;
        ThreadLogger.getLogger(getClass()).debug("ModificationTimeChecker.<const>");
    }

    final long getLastUpdate()
    {
        return m_lastUpdate;
    }

    final void updateLastUpdate()
    {
        m_lastUpdate = m_file.lastModified();
    }

    final long getLastModified()
    {
        return m_file.lastModified();
    }
}
