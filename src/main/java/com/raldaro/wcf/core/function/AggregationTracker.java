package com.raldaro.wcf.core.function;

import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.PercentageProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.progress.UndeterminedProgressTracker;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reports overall progress as the share of the starting trackers that have finished, and passes
 * cancellation on to each tracker that supports it.
 */
public class AggregationTracker
    implements PercentageProgressTracker, Cancellable
{
    /**
     * Constructor.
     *
     * @param trackers Trackers to aggregate. Must be not-null.
     */
    public AggregationTracker(@NotNull List<ProgressTracker> trackers)
    {
        this.trackers = trackers;
        // The starting count stays fixed while the running list shrinks, so it stays the
        // denominator of every later progress value.
        this.originalSize = trackers.size();
    }

    /** Implements {@link PercentageProgressTracker#getProgress}. */
    public int getProgress() throws ProgressException
    {
        List<ProgressTracker> stillRunningTrackers = new ArrayList<ProgressTracker>();
        for (ProgressTracker tracker : trackers)
        {
            // Trackers that are neither undetermined nor percentage trackers are never kept as
            // running, so the first poll counts them as finished.
            if (tracker instanceof UndeterminedProgressTracker)
            {
                if (! ((UndeterminedProgressTracker)tracker).isComplete())
                    stillRunningTrackers.add(tracker);
            }
            else if (tracker instanceof PercentageProgressTracker)
            {
                int progress = ((PercentageProgressTracker)tracker).getProgress();
                if (progress < 100)
                    stillRunningTrackers.add(tracker);
            }
        }

        // Finished trackers are dropped here, so later polls only query the ones still running.
        this.trackers = stillRunningTrackers;
        // Integer division rounds the running share down; for example 4 trackers with 1 still
        // running give 100 - 25 = 75.
        return this.originalSize == 0 ? 100 : 100 - ((this.trackers.size()*100) / this.originalSize);
    }

    /** Returns the polling interval. */
    public int getPollingInterval()
    {
        return 2;
    }

    /** Implements {@link Cancellable#cancel}. */
    public boolean cancel(@NotNull Origin origin)
    {
        for (ProgressTracker tracker : trackers)
        {
            if (tracker instanceof Cancellable)
                ((Cancellable)tracker).cancel(origin);
        }

        // With the list emptied, the next poll reports 100.
        trackers = Collections.emptyList();
        return true;
    }

    /**
     * Creates a tracker aggregating the trackers given in the "trackers" argument.
     *
     * @param helper function helper
     * @return The aggregating tracker.
     */
    @SuppressWarnings("unchecked")
    public static AggregationTracker getTracker(FunctionHelper helper)
    {
        // the argument "trackers" is a raw list rather than a list of ProgressTracker
        List<ProgressTracker> trackers = (List<ProgressTracker>)helper.getArguments().get("trackers");

        return new AggregationTracker(trackers);
    }

    /** Trackers that are still running. */
    private List<ProgressTracker> trackers;

    /** Number of trackers at the start. */
    private int originalSize;
}
