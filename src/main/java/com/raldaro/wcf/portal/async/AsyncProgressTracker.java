/*
 * Tracks when an asynchronous process finishes, for a caller that polls for progress. run wraps
 * the base run: it marks the tracker complete on a normal return and stores any other throwable,
 * which the next isComplete call rethrows as a ProgressException. cancel stops the derived context
 * and reports completion at once.
 */
package com.raldaro.wcf.portal.async;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.UndeterminedProgressTracker;
import com.raldaro.wcf.services.PerformanceService;
import com.raldaro.wcf.services.Registry;

import org.jetbrains.annotations.NotNull;

/**
 * Convenience base class for ProgressTracker implementations which are asynchronous.
 *
 */
public abstract class AsyncProgressTracker extends AsyncProcess implements UndeterminedProgressTracker, Cancellable {

    private static final PerformanceService PERFORMANCE_SERVICE = Registry.getInstance(PerformanceService.class);

    private Throwable exception;
    /**
     * Volatile so a poller on another thread sees the flag that run or cancel sets, without taking
     * the lock.
     */
    private volatile boolean completed;
    private final Object lock = new Object();
    

    protected AsyncProgressTracker(@NotNull ComponentContext componentContext) {
        super(componentContext);
    }

    public boolean isComplete() throws ProgressException {
        synchronized (lock) {
            if (exception != null) {
                throw new ProgressException("failed to complete ProgressTracker", exception);
            }
            return completed;
        }
    }

    public int getPollingInterval() {
        // Never below 2, whatever the performance service reports; a reported minimum of 0 yields
        // 2.
        return Math.max(PERFORMANCE_SERVICE.getMinimumInformationRefreshInterval(), 2);
    }


    /**
     * Cancel the work for the progress tracker.
     */
    public boolean cancel(@NotNull Origin origin) {
        stop();
        // Marks the tracker complete right away, so a poller stops waiting even while the worker
        // may still be running.
        completed = true;
        return true;
    }


    /**
     * Runs the process, capturing its completion or failure.
     */
    public void run() {
        try {
            super.run();
            completed = true;
        } catch (RequestCancelled e) {
            // do nothing
        } catch (Throwable e) {
            synchronized (lock) {
                exception = e;
            }
        }
    }

}
