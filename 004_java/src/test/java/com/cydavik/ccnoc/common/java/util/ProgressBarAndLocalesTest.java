package com.cydavik.ccnoc.common.java.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydavik.ccnoc.common.java.util.progressbar.ProgressBar;
import com.cydavik.ccnoc.common.java.util.progressbar.ProgressBarChangeEvent;
import com.cydavik.ccnoc.common.java.util.progressbar.ProgressBarChangeListener;
import com.cydavik.ccnoc.common.java.util.progressbar.ProgressBarDelegate;
import com.cydavik.ccnoc.common.java.util.progressbar.ProgressBarDelegateFactoryLocalJmxImpl;
import com.cydavik.ccnoc.common.java.util.progressbar.ProgressBarPercentageUpdateEvent;
import com.cydavik.ccnoc.common.java.util.progressbar.ProgressBarStatusUpdateEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;

public class ProgressBarAndLocalesTest {

    /** The test's message keys, in its own resource bundle. */
    static final class Key extends AbstractMessageKey {
        static final Key LABEL = new Key("progress.label", 1);
        static final Key STATUS = new Key("progress.status", 1);

        private Key(String key, int paramCount) {
            super(key, paramCount);
        }

        public String getResourceBundleName() {
            return "com.cydavik.ccnoc.common.java.util.TestMessages";
        }
    }

    @After
    public void clearLocales() {
        Locales.clearThreadLocales();
    }

    @Test
    public void progressBarsAreRegisteredAndReportTheirChanges() throws Exception {
        MBeanServer server = MBeanServerFactory.findMBeanServer(null).isEmpty()
                ? MBeanServerFactory.createMBeanServer()
                : (MBeanServer) MBeanServerFactory.findMBeanServer(null).get(0);
        ProgressBarDelegateFactoryLocalJmxImpl factory = new ProgressBarDelegateFactoryLocalJmxImpl();
        ProgressBarDelegate bar = factory.createInstance(ProgressBar.TaskType.ScanSensors,
                Key.LABEL.toMessage(new String[] {"10.0.0.7"}), 7, "10.0.0.7", false);
        Set<ObjectName> names = server.queryNames(new ObjectName("ProgressBar:*"), null);
        assertEquals(1, names.size());
        ObjectName name = names.iterator().next();
        assertTrue(name.toString().startsWith("ProgressBar:ScanSensorsInstance="));
        assertEquals("ScanSensors", server.getAttribute(name, "TaskType"));

        final List<ProgressBarChangeEvent> heard = new ArrayList<ProgressBarChangeEvent>();
        bar.addChangeListener(new ProgressBarChangeListener() {
            public void stateChanged(ProgressBarChangeEvent event) {
                heard.add(event);
            }
        });
        bar.updatePercentComplete(50.0);
        bar.updatePercentComplete(50.0);
        server.invoke(name, "updateIndeterminate", new Object[] {true}, new String[] {"boolean"});
        bar.updateStatus(Key.STATUS.toMessage(new String[] {"3"}));
        assertEquals(3, heard.size());
        assertEquals(50.0, server.getAttribute(name, "PercentComplete"));
        assertEquals(true, server.getAttribute(name, "Indeterminate"));

        ProgressBarChangeEvent first = bar.getNextChangeEvent(100);
        assertEquals(ProgressBarChangeEvent.PERCENTAGE_UPDATE, first.getType());
        assertEquals(50.0, ((ProgressBarPercentageUpdateEvent) first).getPercentComplete(), 0.0);
        assertEquals(ProgressBarChangeEvent.INDETERMINATE_UPDATE, bar.getNextChangeEvent(100).getType());
        ProgressBarStatusUpdateEvent status = (ProgressBarStatusUpdateEvent) bar.getNextChangeEvent(100);
        assertEquals("Found 3 sensors", status.getStatus().getMessage());
        assertNull(bar.getNextChangeEvent(50));

        assertEquals("Scanning 10.0.0.7", bar.getLabel());
        assertEquals("Analyse de 10.0.0.7", bar.getLabel(new String[] {"fr-FR"}));
        assertEquals("3 capteurs trouv\u00e9s", bar.getStatus(new Locale[] {Locale.FRENCH}));
        assertEquals("Found 3 sensors", bar.getStatus(new String[] {"de_DE", "en"}));
        try {
            bar.getLabel(new String[] {"zh_Hant_TW"});
            fail("unparsable locale accepted");
        } catch (IllegalArgumentException e) {
            // refused
        }

        assertArrayEquals(new ProgressBarDelegate[] {bar}, factory.getAllInstances());
        factory.release(bar);
        assertFalse(server.isRegistered(name));
        assertEquals(0, factory.getAllInstances().length);
    }

    @Test
    public void localesPickBundlesFormatsAndLineBreaks() {
        assertEquals("Scanning x", Locales.getBestMessageFormat(Key.LABEL.getResourceBundleName(), "progress.label")
                .format(new Object[] {"x"}));
        Locales.setThreadLocales(new Locale[] {Locale.CANADA_FRENCH, Locale.US});
        assertEquals(Locale.FRENCH, Locales.getBestResourceBundle(Key.LABEL.getResourceBundleName()).getLocale());
        assertEquals("Analyse de x", Locales.getBestMessageFormat(Key.LABEL.getResourceBundleName(), "progress.label")
                .format(new Object[] {"x"}));
        Locales.clearThreadLocales();
        assertArrayEquals(new Locale[] {Locales.getInternalLocale()}, Locales.getThreadLocales());

        assertEquals("1.234,5", Locales.getBestNumberFormat(new Locale[] {Locale.GERMANY}).format(1234.5));
        assertEquals(Locale.GERMANY, Locales.getBestLocale(new Locale[] {Locale.ITALY, Locale.GERMANY},
                new Locale[] {Locale.GERMANY, Locale.US}));
        assertEquals(Locales.getInternalLocale(), Locales.getBestLocale(new Locale[] {Locale.ITALY},
                new Locale[] {Locale.GERMANY}));
        assertEquals("hello \nworld \nfoo", Locales.breakLines("hello world foo", 8, "\n", new String[0],
                new Locale[] {Locale.US}));

        try {
            Key.LABEL.toMessage();
            fail("wrong parameter count accepted");
        } catch (IllegalArgumentException e) {
            // refused
        }
    }
}
