/*
 * Contract for making, tracking and releasing progress bar delegates. The createInstance overloads
 * take a task type, label, optional device id and address, and an indeterminate flag. release ends
 * the factory's hold on a delegate, and getAllInstances lists the delegates it still holds.
 */
package com.cydavik.ccnoc.common.java.util.progressbar;

import com.cydavik.ccnoc.common.java.util.I18nMessage;

public interface ProgressBarDelegateFactory {
    public ProgressBarDelegate createInstance(I18nMessage label);

    public ProgressBarDelegate createInstance(
            ProgressBar.TaskType type,
            I18nMessage label);

    public ProgressBarDelegate createInstance(
            ProgressBar.TaskType type,
            I18nMessage label,
            boolean isIndeterminate);
    public ProgressBarDelegate createInstance(
            ProgressBar.TaskType type,
            I18nMessage label,
            Integer deviceId,
            String deviceIpAddress,
            boolean isIndeterminate);

    public void release(ProgressBarDelegate instance);

    public ProgressBarDelegate [] getAllInstances();
}
