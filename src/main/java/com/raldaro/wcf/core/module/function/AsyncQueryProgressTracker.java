/*
 * Runs one query off the calling thread as a progress tracker whose result is the query's result
 * list. createProgressTracker chooses between two private subclasses using the cancel flags. Both
 * implement UndeterminedProgressTracker, so a query tracker never reports percentage progress and,
 * unlike the function tracker, holds no message. The base class run method calls execute on the
 * worker thread and stores what QueryManager returns.
 */
package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.data.query.Query;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.UndeterminedProgressTracker;
import com.raldaro.wcf.publicapi.code.ProgressTrackerInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AsyncQueryProgressTracker extends BaseAsyncProgressTracker {

    private final Query query;
    private final List<?> arguments;
    private final SpecificTimeRange specificTimeRange;

    /**
     * Takes the time range before the argument list, the reverse of createProgressTracker's
     * parameter order. The nested constructors follow this order.
     */
    private AsyncQueryProgressTracker(@NotNull final ComponentContext componentContext,
                                      @NotNull final Query query,
                                      @NotNull final SpecificTimeRange specificTimeRange,
                                      @NotNull final List<?> arguments,
                                      @NotNull final ProgressTrackerInfo progressTrackerInfo) {
        super(componentContext, progressTrackerInfo);
        this.query = query;
        this.arguments = arguments;
        this.specificTimeRange = specificTimeRange;
    }

    @Nullable
    protected Object execute() throws Exception {
        // Runs under the derived context built by the base class rather than the caller's own
        // context. Nothing here updates progress, so getProgress reports the stored default until
        // completion gives 100.
        return QueryManager.getResults(componentContext, query, specificTimeRange, arguments);
    }

    @NotNull
    static AsyncQueryProgressTracker createProgressTracker(@NotNull final ComponentContext componentContext,
                                                           @NotNull final ProgressTrackerInfo info,
                                                           @NotNull final Query query,
                                                           @NotNull final List<?> arguments,
                                                           @NotNull final SpecificTimeRange specificTimeRange) {
        // Either cancel flag adds the Cancellable marker. Which origins may actually cancel is
        // still decided by the flags inside the base class cancel method.
        if (info.isSystemCancellable() || info.isUserCancellable()) {
            return new UndeterminedCancellableTracker(componentContext, query, specificTimeRange, arguments, info);
        } else {
            return new UndeterminedTracker(componentContext, query, specificTimeRange, arguments, info);
        }

    }

    /**
     * Chosen when neither cancel flag is set, so no cancelling is offered.
     */
    private static class UndeterminedTracker extends AsyncQueryProgressTracker implements UndeterminedProgressTracker {

        private UndeterminedTracker(@NotNull final ComponentContext componentContext,
                                    @NotNull final Query query,
                                    @NotNull final SpecificTimeRange specificTimeRange,
                                    @NotNull final List<?> arguments,
                                    @NotNull final ProgressTrackerInfo info) {
            super(componentContext, query, specificTimeRange, arguments, info);
        }
    }

    private static class UndeterminedCancellableTracker extends AsyncQueryProgressTracker implements UndeterminedProgressTracker, Cancellable {

        private UndeterminedCancellableTracker(@NotNull final ComponentContext componentContext,
                                               @NotNull final Query query,
                                               @NotNull final SpecificTimeRange specificTimeRange,
                                               @NotNull final List<?> arguments,
                                               @NotNull final ProgressTrackerInfo info) {
            super(componentContext, query, specificTimeRange, arguments, info);
        }
    }
}
