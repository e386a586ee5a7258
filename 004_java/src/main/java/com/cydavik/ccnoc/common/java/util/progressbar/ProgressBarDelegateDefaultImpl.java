/*
 * Holds the state of one progress bar task and broadcasts each change to it. Every update method
 * stores the new value and builds an event, then calls each registered listener synchronously on
 * the caller's thread. It then appends the event to a small shared queue and wakes any threads
 * blocked in getNextChangeEvent. Observers can therefore either be pushed events through listeners
 * or pull them from the queue, which keeps only the newest five. The label and status are
 * I18nMessage values resolved per request against a list of locales, with Locale.US used when none
 * is given.
 */
package com.cydavik.ccnoc.common.java.util.progressbar;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.util.I18nMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ProgressBarDelegateDefaultImpl implements
        ProgressBarDelegateDefaultImplMBean, Serializable {
    private Set<ProgressBarChangeListener> m_listeners;
    /**
     * Starts at 0.0 and changes only through updatePercentComplete; no range is enforced on the
     * value.
     */
    private double m_percentage;
    private boolean m_isIndeterminate;

    private final TaskType m_taskType;
    private final Integer m_deviceId;
    private final String m_deviceIpAddress;
    private final I18nMessage m_label;

    /**
     * Null until updateStatus is first called; getStatus returns null while it is null.
     */
    private I18nMessage m_status;

    // an empty array, so the lock is serialized with the delegate
    private final Object m_lastEventNotifier = new Object[0];
    /**
     * Pending events for pollers, read and written only while holding m_lastEventNotifier. The
     * queue is shared by all pollers, so each event is handed to just one getNextChangeEvent
     * caller.
     */
    private Queue <ProgressBarChangeEvent> m_lastEvent;

    /**
     * Example: when a sixth event is added, the size becomes 6 and the oldest event is removed,
     * leaving the newest five.
     */
    private static final int LAST_EVENT_QUEUE_MAX_SIZE = 5;

    /**
     * Generic task with no device id or address.
     */
    public ProgressBarDelegateDefaultImpl(I18nMessage label, boolean isIndeterminate)
    {
        this (TaskType.Generic, label, null, null, isIndeterminate);
    }

    /**
     * Such a task starts as determinate, with no device id or address.
     */
    public ProgressBarDelegateDefaultImpl(TaskType type, I18nMessage label) {
        this(type, label, null, null, false);
    }

    public ProgressBarDelegateDefaultImpl(TaskType type, I18nMessage label,
            Integer deviceId, String deviceIpAddress,
            boolean isIndeterminate) {
        // copied on change, so listeners can be added and removed while an update goes through them
        m_listeners = new CopyOnWriteArraySet<ProgressBarChangeListener>();
        m_lastEvent = new LinkedList<ProgressBarChangeEvent>();
        m_percentage = 0.0;

        m_isIndeterminate = isIndeterminate;

        m_taskType = type;
        m_deviceId = deviceId;
        m_deviceIpAddress = deviceIpAddress;
        m_label = label;

        m_status = null;
    }

    @Override
    public void addChangeListener(ProgressBarChangeListener listener)
    {
        m_listeners.add(listener);
    }

    @Override
    public void removeChangeListener(ProgressBarChangeListener listener)
    {
        m_listeners.remove(listener);
    }

    @Override
    public double getPercentComplete() {
        return m_percentage;
    }

    @Override
    public boolean isIndeterminate() {
        return m_isIndeterminate;
    }

    @Override
    public String getTaskType() {
        return m_taskType.toString();
    }

    @Override
    public Integer getDeviceId() {
        return m_deviceId;
    }

    @Override
    public String getDeviceIpAddress() {
        return m_deviceIpAddress;
    }

    @Override
    public String getLabel() {
        // Resolves the label against Locale.US alone.
        return getLabel(new Locale[] {Locale.US});
    }

    /**
     * Each entry splits on '_' or '-'. "en" gives new Locale("en") and "en-US" or "en_US" gives
     * new Locale("en", "US"). A three-part entry such as "zh_Hant_TW" makes the whole call throw,
     * even if earlier entries parsed.
     */
    @Override
    public String getLabel(String[] localeStrings) {
        List<Locale> locales = new ArrayList<Locale>();
        for (String locale : localeStrings) {
            String parts[] = locale.split("(_|-)");
            if (parts.length == 1) {
                locales.add(new Locale(parts[0]));
            } else if (parts.length == 2) {
                locales.add(new Locale(parts[0], parts[1]));
            } else {
                throw new IllegalArgumentException("Unparsable locale: " +
                        locale);
            }
        }

        return getLabel(locales.toArray(new Locale[0]));
    }

    @Override
    public String getLabel(Locale[] locales) {
        return m_label.getMessage(locales);
    }

    @Override
    public String getStatus() {
        return getStatus(new Locale[] {Locale.US});
    }

    @Override
    public String getStatus(String[] localeStrings) {
        // Same parsing rules as getLabel(String[]).
        List<Locale> locales = new ArrayList<Locale>();
        for (String locale : localeStrings) {
            String parts[] = locale.split("(_|-)");
            if (parts.length == 1) {
                locales.add(new Locale(parts[0]));
            } else if (parts.length == 2) {
                locales.add(new Locale(parts[0], parts[1]));
            } else {
                throw new IllegalArgumentException("Unparsable locale: " +
                        locale);
            }
        }

        return getStatus(locales.toArray(new Locale[0]));
    }

    @Override
    public String getStatus(Locale[] locales) {
        // Null status is passed through rather than resolved.
        if (m_status == null) {
            return null;
        } else {
            return m_status.getMessage(locales);
        }
    }


    @Override
    public void updateStatus(I18nMessage status) {
        m_status = status;

        ProgressBarChangeEvent event;
        event = new ProgressBarStatusUpdateEvent(m_status);

        // Listeners run before the event is queued. If a listener throws, this method exits before
        // later listeners run, before the event is queued and before any waiters are woken.
        for (Iterator<ProgressBarChangeListener> itr = m_listeners.iterator(); itr
                .hasNext();) {
            itr.next().stateChanged(event);
        }

        synchronized (m_lastEventNotifier) {
            m_lastEvent.add(event);

            // Drops the oldest events until at most LAST_EVENT_QUEUE_MAX_SIZE remain.
            while (m_lastEvent.size() > LAST_EVENT_QUEUE_MAX_SIZE) {
                m_lastEvent.remove();
            }

            // Wakes every blocked poller. Only as many of them as there are queued events will get
            // one; the rest return null.
            m_lastEventNotifier.notifyAll();
        }
    }

    @Override
    public void updatePercentComplete(double percentage) {
        // Exact double comparison, so setting 50.0 twice sends one event, while 50.0 followed by
        // 50.0000001 sends two.
        if (m_percentage != percentage) {
            m_percentage = percentage;

            ProgressBarChangeEvent event;
            event = new ProgressBarPercentageUpdateEvent(m_percentage);

            for (Iterator<ProgressBarChangeListener> itr = m_listeners.iterator(); itr
                    .hasNext();) {
                itr.next().stateChanged(event);
            }

            synchronized (m_lastEventNotifier) {
                m_lastEvent.add(event);

                while (m_lastEvent.size() > LAST_EVENT_QUEUE_MAX_SIZE) {
                    m_lastEvent.remove();
                }

                m_lastEventNotifier.notifyAll();
            }
        }
    }

    @Override
    public void updateIndeterminate(boolean isIndeterminate) {
        // No event is sent when the flag already has this value.
        if (m_isIndeterminate != isIndeterminate) {
            m_isIndeterminate = isIndeterminate;

            ProgressBarChangeEvent event;
            event = new ProgressBarIndeterminateUpdateEvent(m_isIndeterminate);

            for (Iterator<ProgressBarChangeListener> itr = m_listeners.iterator(); itr
                    .hasNext();) {
                itr.next().stateChanged(event);
            }

            synchronized (m_lastEventNotifier) {
                m_lastEvent.add(event);

                while (m_lastEvent.size() > LAST_EVENT_QUEUE_MAX_SIZE) {
                    m_lastEvent.remove();
                }

                m_lastEventNotifier.notifyAll();
            }
        }
    }

    @Override
    public ProgressBarChangeEvent getNextChangeEvent(long maxWaitTime)
    {
        // A queued event is returned at once without waiting. Otherwise the call waits once for up
        // to maxWaitTime; wait(0) blocks until notified. It can still return null if another
        // poller took the event first or the wake-up was spurious. An interrupt is logged, kept on
        // the thread, and also yields null.
        synchronized (m_lastEventNotifier) {
            try {
                if (m_lastEvent.size() > 0) {
                    return m_lastEvent.remove();
                }

                m_lastEventNotifier.wait(maxWaitTime);

                if (m_lastEvent.size() > 0) {
                    return m_lastEvent.remove();
                } else {
                    return null;
                }
            } catch (InterruptedException e) {
                ThreadLogger.getLogger(this.getClass()).error(
                        "Exception while waiting for next progress bar event",
                        e);
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }
}
