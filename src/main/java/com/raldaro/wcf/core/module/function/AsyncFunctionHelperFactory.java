/*
 * Builds the function helper handed to a function that runs on a background progress tracker. Each
 * helper it creates is tied to the tracker given to the constructor. Progress values and messages
 * that the function sets are passed on to that tracker, where a polling caller reads them through
 * getProgress and getMessage. The percent and count forms reduce to the integer setProgress before
 * anything is forwarded. Starting another background function or query from inside such a helper
 * throws UnsupportedOperationException.
 */
package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.datasupport.progress.ProgressTrackerWithDataSupport;
import com.raldaro.wcf.publicapi.code.BackgroundFunctionHelper;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;
import com.raldaro.wcf.publicapi.code.ProgressTrackerInfo;

import java.util.Map;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AsyncFunctionHelperFactory implements FunctionHelperFactory {

    /**
     * The tracker that owns the running function. Every helper this factory creates shares it, so
     * all of them report into the same progress and message state.
     */
    private final AsyncFunctionProgressTracker tracker;

    public AsyncFunctionHelperFactory(@NotNull final AsyncFunctionProgressTracker tracker) {
        this.tracker = tracker;
    }

    @NotNull
    public FunctionHelper createFunctionHelper(@NotNull final Function function,
                                               @NotNull final Map<String, ?> arguments,
                                               @NotNull final TimeRange timeRange,
                                               @Nullable final ResourceBundle resourceBundle,
                                               @NotNull final ComponentContext componentContext) {
        // Each call makes a new helper. The arguments, time range, bundle and context go to
        // FunctionHelperImpl unchanged, and the inner class keeps a reference to this factory so
        // it can reach the tracker.
        return new BackgroundFunctionHelperImpl(function, arguments, timeRange, resourceBundle, componentContext);
    }

    private class BackgroundFunctionHelperImpl extends FunctionHelperImpl implements BackgroundFunctionHelper {
        private BackgroundFunctionHelperImpl(@NotNull final Function function,
                                             @NotNull final Map<String, ?> arguments,
                                             @NotNull final TimeRange timeRange,
                                             @Nullable final ResourceBundle resourceBundle,
                                             @NotNull final ComponentContext componentContext) {
            super(function, arguments, timeRange, resourceBundle, componentContext);
        }

        public void setProgress(final int progress) {
            super.setProgress(progress);
            // Forwarded after the base helper's own handling. The tracker stores the raw value,
            // but its getProgress reports 99 for any value of 100 or more until run has finished.
            // A function that sets 100 just before returning is therefore not shown as complete
            // early.
            AsyncFunctionHelperFactory.this.tracker.setProgress(progress);
        }

        public void setPercent(final double percentage) {
            // The cast truncates toward zero: 37.9 becomes 37, and -0.5 becomes 0. The truncated
            // value then takes the same path as an integer setProgress.
            setProgress((int) percentage);
        }

        public void setMessage(@Nullable final String message) {
            // Only the tracker holds the message. A null is stored as given, which clears any
            // earlier text.
            AsyncFunctionHelperFactory.this.tracker.setMessage(message);
        }

        public void setCount(final int count, final int total) {
            // Integer arithmetic: 3 of 8 gives 300 / 8 = 37. A total of zero counts as
            // complete.
            setProgress(total == 0 ? 100 : count * 100 / total);
        }

        public void setPercent(final double percentage, @Nullable final String message) {
            // The percentage is applied before the message, so a poller may briefly see the new
            // progress with the old text.
            setPercent(percentage);
            setMessage(message);
        }

        public void setCount(final int count, final int total, @Nullable final String message) {
            setCount(count, total);
            setMessage(message);
        }

        @NotNull
        public ProgressTrackerWithDataSupport invokeFunctionInBackground(@NotNull final String id,
                                                                         @Nullable final ProgressTrackerInfo progressTrackerInfo,
                                                                         final Object... arguments) throws FunctionInvocationException {
            // Fails on every call, whatever the id or arguments, because the helper belongs to
            // code already running on a worker thread.
            throw new UnsupportedOperationException("FunctionHelper.invokeFunctionInBackground() is not supported from the function that already runs in different thread");
        }

        @NotNull
        public ProgressTrackerWithDataSupport invokeQueryInBackground(@NotNull final String id,
                                                                      @Nullable final ProgressTrackerInfo progressTrackerInfo,
                                                                      final Object... arguments) throws DataSourceException {
            throw new UnsupportedOperationException("FunctionHelper.invokeQueryInBackground() is not supported from the function that already runs in different thread");
        }
    }
}
