/*
 * Mutable settings object that FunctionHelper's background invoke methods accept, or take as null.
 * It controls cancellation, percent tracking, the initial message, waiting, polling and queueing.
 * Each field has a plain getter and setter that store the value with no validation or range check.
 */
package com.raldaro.wcf.publicapi.code;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 
* Settings for tracking a background invocation.
*/
public final class ProgressTrackerInfo
{
    /**
     * By default neither the user nor the system can cancel and percent tracking is off; callers
     * must turn these on through the setters.
     */
    private boolean userCancellable        = false;
    private boolean systemCancellable      = false;
    private boolean trackPercentComplete   = false;
    private String initialMessage;
    /**
     * The defaults of 50 and 2 apply until the setters replace them, and the setters accept any
     * value, including zero or negative.
     */
    private long waitForCompleteUpTo        = 50;
    private int pollingInterval            = 2;
    /**
     * The queue defaults to subSession, and queueName starts null and is stored independently of
     * whichever queue type is chosen.
     */
    private QueueType queueType = QueueType.subSession;
    @Nullable
    private String queueName;

    @Nullable
    public String getQueueName()
    {
        return queueName;
    }

    public void setQueueName(@Nullable String queueName)
    {
        this.queueName = queueName;
    }

    @NotNull
    public QueueType getQueueType()
    {
        return queueType;
    }

    public void setQueueType(@NotNull QueueType queueType)
    {
        this.queueType = queueType;
    }

    public boolean isUserCancellable()
    {
        return userCancellable;
    }

    public void setUserCancellable(boolean userCancellable)
    {
        this.userCancellable = userCancellable;
    }

    public boolean isSystemCancellable()
    {
        return systemCancellable;
    }

    public void setSystemCancellable(boolean systemCancellable)
    {
        this.systemCancellable = systemCancellable;
    }

    public boolean isTrackPercentComplete()
    {
        return trackPercentComplete;
    }

    public void setTrackPercentComplete(boolean trackPercentComplete)
    {
        this.trackPercentComplete = trackPercentComplete;
    }

    public void setInitialMessage(@Nullable String initialMessage)
    {
        this.initialMessage = initialMessage;
    }

    @Nullable
    public String getInitialMessage()
    {
        return initialMessage;
    }

    public long getWaitForCompleteUpTo()
    {
        return waitForCompleteUpTo;
    }

    /**
     * This value is stored as a long while pollingInterval is an int, and neither one is converted
     * or clamped.
     */
    public void setWaitForCompleteUpTo(long waitForCompleteUpTo)
    {
        this.waitForCompleteUpTo = waitForCompleteUpTo;
    }

    public int getPollingInterval()
    {
        return pollingInterval;
    }

    public void setPollingInterval(int pollingInterval)
    {
        this.pollingInterval = pollingInterval;
    }
}
