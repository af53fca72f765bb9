package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ProgressInfo;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.HasProgressTracker;
import com.raldaro.wcf.datasupport.progress.PercentageProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.progress.UndeterminedProgressTracker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The progress of a row table's data: tracks the progress tracker that the run-time value yields (the value is, or has, a
 * tracker) until it completes. The value is evaluated again in each new request that finds no running tracker, and after the
 * table's context changed.
 */
public class TableTrackingProgressInfo implements ProgressInfo {

    @NotNull
    protected final BaseRowTable table;
    @NotNull
    protected final RuntimeValue rv;

    /** The running tracker, or null when there is none. */
    private ProgressTracker tracker;
    /** The failure of the evaluation or of the tracker, or null. */
    private Exception exception;
    /** Set to true once the value was evaluated, until the next reset. */
    protected boolean evaluated;
    /** The timestamp of the request in which the value was last evaluated. */
    protected Calendar timestamp;
    /** The table's context at the last evaluation. */
    private Map<String, Object> evaluatedContext;

    public TableTrackingProgressInfo(@NotNull BaseRowTable table, @NotNull RuntimeValue rv) {
        this.table = table;
        this.rv = rv;
    }

    @Nullable
    public synchronized ProgressTracker getProgressTracker(@NotNull ComponentContext runningContext) {
        if (tracker == null && isToEvaluate(runningContext)) {
            evaluate(runningContext);
        }
        if (tracker != null) {
            try {
                if (isComplete(tracker)) {
                    // Done in this request: the value is not evaluated again before the next one.
                    tracker = null;
                    timestamp = runningContext.getTimestamp();
                }
            } catch (ProgressException e) {
                exception = e;
                tracker = null;
            }
        }
        return tracker;
    }

    /**
     * @return true when the value is to be evaluated: once in each request (timestamp) that finds no running tracker.
     */
    protected boolean isToEvaluate(@NotNull ComponentContext runningContext) {
        Calendar now = runningContext.getTimestamp();
        return !evaluated || timestamp == null || !timestamp.equals(now);
    }

    private void evaluate(@NotNull ComponentContext runningContext) {
        evaluated = true;
        timestamp = runningContext.getTimestamp();
        exception = null;
        Context tableContext = table.getContext();
        evaluatedContext = tableContext == null ? null : new HashMap<String, Object>(tableContext);
        Object value;
        if (tableContext != null) {
            runningContext.pushContext(tableContext);
        }
        runningContext.pushViewComponent(table);
        try {
            value = rv.getValue(runningContext);
        } catch (RuntimeValueException e) {
            exception = e;
            return;
        } finally {
            runningContext.popViewComponent();
            if (tableContext != null) {
                runningContext.popContext();
            }
        }
        if (value instanceof ProgressTracker) {
            tracker = (ProgressTracker) value;
        } else if (value instanceof HasProgressTracker) {
            tracker = ((HasProgressTracker) value).getProgressTracker();
        }
        if (tracker != null) {
            table.updateContextWithProgressTracker(runningContext, tracker);
        }
    }

    /** A tracker that tells neither completion nor percentage counts as complete. */
    private static boolean isComplete(@NotNull ProgressTracker tracker) throws ProgressException {
        if (tracker instanceof UndeterminedProgressTracker) {
            return ((UndeterminedProgressTracker) tracker).isComplete();
        }
        if (tracker instanceof PercentageProgressTracker) {
            return ((PercentageProgressTracker) tracker).getProgress() >= 100;
        }
        return true;
    }

    public boolean isDataReady(@NotNull ComponentContext runningContext) {
        return getProgressTracker(runningContext) == null;
    }

    /** @return the percentage of a percentage tracker, 100 without a running tracker, -1 for an undetermined one. */
    public synchronized int getProgress() {
        if (tracker == null) {
            return 100;
        }
        if (tracker instanceof PercentageProgressTracker) {
            try {
                return ((PercentageProgressTracker) tracker).getProgress();
            } catch (ProgressException e) {
                exception = e;
                tracker = null;
                return 100;
            }
        }
        return -1;
    }

    @Nullable
    public synchronized Exception getException() {
        return exception;
    }

    public synchronized boolean hasException() {
        return exception != null;
    }

    public synchronized void cancel(@NotNull Cancellable.Origin origin) {
        if (tracker instanceof Cancellable) {
            ((Cancellable) tracker).cancel(origin);
        }
        reset();
    }

    public synchronized boolean isCancellable() {
        return tracker instanceof Cancellable;
    }

    public synchronized void resetTimestamp() {
        timestamp = null;
    }

    /** When the table's context differs from the one the value was evaluated in, a running tracker is cancelled and the value evaluated again. */
    public synchronized void checkContextChanges(@NotNull Context runningContext) {
        if (evaluated && !runningContext.equals(evaluatedContext)) {
            cancel(Cancellable.Origin.system);
        }
    }

    /** Forgets the tracker and its outcome, so that the value is evaluated again. */
    protected void reset() {
        tracker = null;
        exception = null;
        evaluated = false;
        timestamp = null;
        evaluatedContext = null;
    }

    /** @return false: the table alone is updated when its data is ready. */
    public boolean isUpdatePage() {
        return false;
    }

    @Nullable
    public String getProgressText(@NotNull ComponentContext runningContext) {
        return null;
    }
}
