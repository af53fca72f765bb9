package com.raldaro.wcf.datasupport.progress;

/**
 * Interface to implement an undetermined progress tracker. Progress is undetermined if the
 * requested work item/task is known to be started/finished in a serial fashion (i.e. one only known
 * to be complete/incomplete when finished.
 */
public interface UndeterminedProgressTracker extends ProgressTracker
{
    /**
     * @return True if the WorkItem is completed, false if not.
     * @throws ProgressException if there was a problem determining progress.
     */
    public boolean isComplete() throws ProgressException;
}
