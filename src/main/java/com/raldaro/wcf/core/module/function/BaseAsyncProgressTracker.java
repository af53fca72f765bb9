/*
 * Shared machinery for work that runs on a separate thread and is polled for its state. run
 * executes the subclass's execute, then records either the result with completed set or the thrown
 * error. Pollers read these through isComplete, getProgress and getResult, which share one lock
 * with run, setProgress and cancel. Once an error is recorded, isComplete and getProgress throw
 * ProgressException wrapping it. cancel marks the tracker complete and stops its derived context
 * without waiting for the work. get, set and remove keep a separate key-value map that the tracker
 * does not otherwise use.
 */
package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.util.component.DerivedComponentContext;
import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.ProgressTrackerWithDataSupport;
import com.raldaro.wcf.publicapi.code.ProgressTrackerInfo;
import com.raldaro.wcf.services.PerformanceService;
import com.raldaro.wcf.services.Registry;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseAsyncProgressTracker implements ProgressTrackerWithDataSupport, Runnable {

    private static final Log LOG = LogFactory.getLog(BaseAsyncProgressTracker.class);

    private static final PerformanceService PERFORMANCE_SERVICE = Registry.getInstance(PerformanceService.class);

    private static long debugGlobalIndex;
    /**
     * A context derived from the caller's, so the worker thread can be bound to it and stopped
     * through it without using the caller's object.
     */
    protected final DerivedComponentContext componentContext;
    private final Map<String, Object> data = new HashMap<String, Object>();
    /**
     * Copied from ProgressTrackerInfo; cancel checks these against the origin.
     */
    private final boolean userCancellable;
    private final boolean systemCancellable;
    /**
     * The requested interval; getPollingInterval raises it to the service minimum.
     */
    private final int pollingInterval;
    private final long debugLocalIndex;

    /**
     * Within this class, result, completed, progress and exception are read and written only while
     * holding lock.
     */
    private Throwable exception;
    private Object result;
    private boolean completed;
    private int progress;

    private final Object lock = new Object();

    BaseAsyncProgressTracker(@NotNull final ComponentContext componentContext,
                             @NotNull final ProgressTrackerInfo progressTrackerInfo) {
        this.componentContext = new DerivedComponentContext(componentContext);
        this.pollingInterval = progressTrackerInfo.getPollingInterval();
        this.userCancellable = progressTrackerInfo.isUserCancellable();
        this.systemCancellable = progressTrackerInfo.isSystemCancellable();

        debugGlobalIndex += 1;
        debugLocalIndex = debugGlobalIndex;
    }

    @Nullable
    public Object set(@NotNull final String key, @Nullable final Object value) {
        return data.put(key, value);
    }

    @Nullable
    public Object remove(@NotNull final String key) {
        return data.remove(key);
    }

    @Nullable
    public Object get(@NotNull final String key) {
        return data.get(key);
    }

    @Nullable
    public Object getResult() {
        // Null until run stores a result. After cancel it stays null unless execute still returns
        // normally.
        synchronized (lock) {
            return result;
        }
    }

    public boolean isComplete() throws ProgressException {
        synchronized (lock) {
            if (exception != null) {
                throw new ProgressException("failed to complete ProgressTracker", exception);
            }
            if (LOG.isDebugEnabled()) {
                LOG.info("ProgressTracker: " + debugLocalIndex + " completed = " + completed);
            }
            return completed;
        }
    }

    public boolean cancel(@NotNull final Cancellable.Origin origin) {
        // An origin whose flag is false is refused and nothing changes. For example, a user cancel
        // when only systemCancellable is set returns false.
        if ((origin == Cancellable.Origin.user && !userCancellable) ||
                (origin == Cancellable.Origin.system && !systemCancellable)) {
            return false;
        }

        synchronized (lock) {
            // Set before the context is stopped, so pollers see completion at once even though
            // execute may still be running.
            completed = true;
        }

        componentContext.stop();
        if (LOG.isDebugEnabled()) {
            LOG.info("ProgressTracker: " + debugLocalIndex + " was canceled");
        }

        return true;
    }

    public int getProgress() throws ProgressException {
        synchronized (lock) {
            if (exception != null) {
                throw new ProgressException("failed to complete ProgressTracker", exception);
            }
            int progress = this.progress;
            // A completed tracker reports 100. Otherwise values of 100 or more read as 99: 100 and
            // 120 both give 99, while 42 stays 42 and negative values pass through.
            progress = completed ? 100 : progress >= 100 ? 99 : progress;
            if (LOG.isDebugEnabled()) {
                LOG.info("ProgressTracker: " + debugLocalIndex + " progress :" + progress);
            }
            return progress;
        }
    }

    public void setProgress(final int progress) {
        synchronized (lock) {
            this.progress = progress;
        }
    }

    public String toString() {
        return getClass().getName() + ':' + debugLocalIndex;
    }

    public void run() {
        final Thread thread = Thread.currentThread();
        // The thread and context are bound before execute, so code run by the work finds this
        // tracker's derived context.
        componentContext.setCurrentThread(thread);

        ContextManager.setContext(componentContext);

        try {
            // If execute ends in RequestCancelled, nothing is recorded: completed keeps whatever
            // cancel set and no exception is stored, so pollers see no error. Any other Throwable,
            // Errors included, is stored and later rethrown wrapped by isComplete and getProgress.
            Object tmpResult = execute();
            boolean tmpCompleted = true;
            synchronized (lock) {
                result = tmpResult;
                completed = tmpCompleted;
            }
        } catch (RequestCancelled e) {
        } catch (Throwable e) {
            synchronized (lock) {
                this.exception = e;
            }
        } finally {
            // Runs whether execute returned or threw, so the thread does not keep this tracker's
            // context after run returns.
            ContextManager.clearContext();
        }

    }

    public int getPollingInterval() {
        // Example: a minimum of 500 and a requested 100 gives 500, while a requested 2000 stays
        // 2000.
        return Math.max(PERFORMANCE_SERVICE.getMinimumInformationRefreshInterval(), pollingInterval);
    }

    /**
     * Implemented by subclasses and called only from run on the worker thread; its return value
     * becomes the result.
     */
    @Nullable
    protected abstract Object execute() throws Exception;

}
