/*
 * Checks that ThreadLogger keeps a stack of prefixes per thread, copies it to threads started
 * later, and puts the top prefix in front of the log4j category, by recording the logger name of
 * every event that reaches the root logger.
 */
package com.cydavik.ccnoc.common.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ThreadLoggerTest {

    /** Records the category of every event. */
    static class Categories extends AppenderSkeleton {
        /**
         * Assertions read this list by position, in the order events arrive.
         */
        final List<String> m_names = new ArrayList<String>();

        protected synchronized void append(LoggingEvent event) {
            m_names.add(event.getLoggerName());
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }
    }

    private final Categories m_categories = new Categories();

    @Before
    public void addAppender() {
        Logger.getRootLogger().addAppender(m_categories);
    }

    @After
    public void removeAppender() {
        Logger.getRootLogger().removeAppender(m_categories);
        // popPrefix gives null once the stack is empty, so this empties whatever a test left on
        // the thread before the next test runs on it.
        while (ThreadLogger.popPrefix() != null) {
            // empty the stack
        }
    }

    @Test
    public void prefixesNameTheCategoryAndChildThreadsGetACopy() throws Exception {
        ThreadLogger.getLogger(ThreadLoggerTest.class).warn("plain");
        ThreadLogger.pushPrefix("outer");
        ThreadLogger.pushPrefix("inner");
        assertEquals("inner", ThreadLogger.getPrefix());
        // Only the top prefix is used: the category becomes inner. plus the class name, and the
        // no-argument logger is named inner alone.
        ThreadLogger.getLogger(ThreadLoggerTest.class).warn("prefixed");
        ThreadLogger.getLogger().error("bare");

        final List<String> childPrefixes = new ArrayList<String>();
        Thread child = new Thread() {
            public void run() {
                // The child starts with the parent's stack, so it pops inner; its own push of
                // child leaves the parent's stack untouched.
                childPrefixes.add(ThreadLogger.popPrefix());
                ThreadLogger.pushPrefix("child");
                childPrefixes.add(ThreadLogger.getPrefix());
            }
        };
        child.start();
        child.join();
        assertEquals("[inner, child]", childPrefixes.toString());
        assertEquals("inner", ThreadLogger.popPrefix());
        assertEquals("outer", ThreadLogger.getPrefix());

        // setPrefix replaces the whole stack, dropping outer, so one pop empties it.
        ThreadLogger.setPrefix("only");
        assertEquals("only", ThreadLogger.popPrefix());
        assertNull(ThreadLogger.popPrefix());
        assertEquals(ThreadLoggerTest.class.getName(), m_categories.m_names.get(0));
        assertEquals("inner." + ThreadLoggerTest.class.getName(), m_categories.m_names.get(1));
        assertEquals("inner", m_categories.m_names.get(2));

        ThreadLogger logger = ThreadLogger.getLogger("levels");
        // With ERROR set, the lower level WARN is disabled and the higher FATAL stays enabled.
        logger.setLevel(LogLevel.ERROR);
        assertEquals(false, logger.isEnabledFor(LogLevel.WARN));
        assertEquals(true, logger.isEnabledFor(LogLevel.FATAL));
    }

    @Test(expected = IllegalArgumentException.class)
    public void blankPrefixIsRefused() {
        ThreadLogger.pushPrefix("");
    }
}
