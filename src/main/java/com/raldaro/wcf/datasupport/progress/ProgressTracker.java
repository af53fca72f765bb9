package com.raldaro.wcf.datasupport.progress;

/**
 * Provides access to the progress of a {@link WorkItem}. This interface is used by the
 * {@link ProgressManager} to determine if a WorkItem is completed or not.
 * <p>
 * Specific types of progress trackers guarantee inherent support methods to determine progress.
 * Different types WorkItems may support one or more of these. See implementations of this interface
 * for details.
 */
public interface ProgressTracker
{
    /**
     * Described how often a progress tracker should be polled (in millis). WorkItems which execute
     * long-running operations should provide an implementation that distinguishes the fact that the
     * underlying work is long-running vs. quick - this is used to provide quicker updates when work
     * completion - which may be triggered using a callback - is likely.
     *
     * @return The polling interval in millis.
     */
    public int getPollingInterval();
}
