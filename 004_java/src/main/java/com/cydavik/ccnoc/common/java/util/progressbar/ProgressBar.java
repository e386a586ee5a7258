package com.cydavik.ccnoc.common.java.util.progressbar;

import com.cydavik.ccnoc.common.java.util.I18nMessage;

import java.util.Locale;

/**
 * Interface to progress bar delegates on the CCNOC server. These methods
 * can be exposed publicly to the world via a number of mechanisms (Hessian,
 * JMX, etc.)
 *
 */
public interface ProgressBar   {
    /**
     * The JMX factory builds each object name from the constant's name, so renaming a constant
     * changes the names under which progress bars are registered.
     */
    public enum TaskType {
        Generic,
        PollNewComputerSystems,
        ScanSensors,
        PollSensors,
        ScheduleSensorScan,
        ScheduleSensorPoll,
        SingleDeviceFirmwareUpgrade
    };

   public abstract void addChangeListener(ProgressBarChangeListener listener);

   public abstract void removeChangeListener(ProgressBarChangeListener listener);

   /**
    *
    * This is a blocking call, and should be called by a random, throwaway
    * thread.
    *
    * @param maxWaitTime The maximum amount of time to wait in milliseconds.
    * @return The next change event we received, if any, null otherwise.
    */
   public abstract ProgressBarChangeEvent getNextChangeEvent(long maxWaitTime);

   public abstract String getTaskType();

   public abstract Integer getDeviceId();

   public abstract String getDeviceIpAddress();

   public abstract String getLabel();

   /**
    * The default implementation accepts "en", "en_US" or "en-US" forms and rejects strings with
    * more than two parts.
    */
   public abstract String getLabel(String [] languages);

   public abstract String getLabel(Locale[] languages);

   /**
    * Returns null until a status has been set.
    */
   public abstract String getStatus();

   public abstract String getStatus(String [] languages);

   public abstract String getStatus(Locale[] languages);

   public abstract void   updateStatus(I18nMessage status);

   public abstract double getPercentComplete();

   public abstract boolean isIndeterminate();
}
