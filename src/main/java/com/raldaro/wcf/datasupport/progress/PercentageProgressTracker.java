package com.raldaro.wcf.datasupport.progress;

/**
 * Interface to implement a process progress tracker that can determine percentage of completion at
 * any given time.
 */
public interface PercentageProgressTracker extends ProgressTracker
{
    /**
     * @return A number from 0 to 100 that indicates the current percentage of progress completed by
     *         the WorkItem.
     * @throws ProgressException if there was a problem determining progress.
     */
    public int getProgress() throws ProgressException;
}
