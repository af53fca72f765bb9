/*
 * Runs one module function off the calling thread and exposes its progress and message to pollers.
 * createProgressTracker picks one of four private subclasses from the ProgressTrackerInfo flags.
 * The subclasses add no code and differ only in the marker interfaces they implement, which tell
 * callers whether progress is a percentage and whether cancelling is offered. When the base class
 * runs the tracker, execute calls FunctionManager.getResult with an AsyncFunctionHelperFactory
 * wrapping this tracker, so the function's progress and message calls land on this object.
 */
package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.HasProgressMessage;
import com.raldaro.wcf.datasupport.progress.PercentageProgressTracker;
import com.raldaro.wcf.datasupport.progress.UndeterminedProgressTracker;
import com.raldaro.wcf.publicapi.code.ProgressTrackerInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AsyncFunctionProgressTracker extends BaseAsyncProgressTracker implements HasProgressMessage {

    /**
     * The function, arguments and time range are captured at construction and read on the worker
     * thread in execute.
     */
    private final Function function;
    private final List<?> arguments;
    private final TimeRange timeRange;
    /**
     * Volatile because the function writes it on the worker thread through its helper, while
     * pollers read it on another thread without taking the base class lock.
     */
    private volatile String message;

    /**
     * The constructor is private, so instances come only from createProgressTracker through the
     * nested subclasses.
     */
    private AsyncFunctionProgressTracker(@NotNull final ComponentContext componentContext,
                                         @NotNull final Function function,
                                         @NotNull final List<?> arguments,
                                         @NotNull final TimeRange timeRange,
                                         @NotNull final ProgressTrackerInfo progressTrackerInfo) {
        super(componentContext, progressTrackerInfo);
        this.function = function;
        this.arguments = arguments;
        this.timeRange = timeRange;
        // Starts from the info's initial message, so pollers have text to show before the function
        // sets any.
        message = progressTrackerInfo.getInitialMessage();
    }

    @Nullable
    protected Object execute() throws Exception {
        // Called by the base class run method on the worker thread. A new helper factory is made
        // per run and given this tracker, so helpers forward to it; the returned object becomes
        // the tracker's result.
        return FunctionManager.getResult(function, arguments, componentContext, timeRange, new AsyncFunctionHelperFactory(this));
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public void setMessage(@Nullable final String message) {
        // Called by the helper on the worker thread. The volatile field makes the new text visible
        // to the next poll.
        this.message = message;
    }

    @NotNull
    static AsyncFunctionProgressTracker createProgressTracker(@NotNull final ComponentContext componentContext,
                                                              @NotNull final ProgressTrackerInfo info,
                                                              @NotNull final Function function,
                                                              @NotNull final List<?> arguments,
                                                              @NotNull final TimeRange timeRange) {
        // Example: trackPercentComplete true, with userCancellable false and systemCancellable
        // true, yields PercentageCancellableTracker. The Cancellable marker is added when either
        // flag is set, yet cancel in the base class still refuses an origin whose own flag is
        // false.
        if (info.isTrackPercentComplete()) {
            if (info.isSystemCancellable() || info.isUserCancellable()) {
                return new PercentageCancellableTracker(componentContext, function, arguments, timeRange, info);
            } else {
                return new PercentageTracker(componentContext, function, arguments, timeRange, info);
            }
        } else {
            if (info.isSystemCancellable() || info.isUserCancellable()) {
                return new UndeterminedCancellableTracker(componentContext, function, arguments, timeRange, info);
            } else {
                return new UndeterminedTracker(componentContext, function, arguments, timeRange, info);
            }
        }

    }

    /**
     * Used when neither a percentage nor any cancel flag is requested.
     */
    private static class UndeterminedTracker extends AsyncFunctionProgressTracker implements UndeterminedProgressTracker {

        private UndeterminedTracker(@NotNull final ComponentContext componentContext,
                                    @NotNull final Function function,
                                    @NotNull final List<?> arguments,
                                    @NotNull final TimeRange timeRange,
                                    @NotNull final ProgressTrackerInfo info) {
            super(componentContext, function, arguments, timeRange, info);
        }
    }

    /**
     * Undetermined progress with the Cancellable marker, chosen when either cancel flag is set.
     */
    private static class UndeterminedCancellableTracker extends AsyncFunctionProgressTracker implements UndeterminedProgressTracker, Cancellable {

        private UndeterminedCancellableTracker(@NotNull final ComponentContext componentContext,
                                               @NotNull final Function function,
                                               @NotNull final List<?> arguments,
                                               @NotNull final TimeRange timeRange,
                                               @NotNull final ProgressTrackerInfo info) {
            super(componentContext, function, arguments, timeRange, info);
        }
    }

    /**
     * Reports percentage progress fed by the helper's setProgress, setPercent and setCount, and
     * offers no cancelling.
     */
    private static class PercentageTracker extends AsyncFunctionProgressTracker implements PercentageProgressTracker {

        private PercentageTracker(@NotNull final ComponentContext componentContext,
                                  @NotNull final Function function,
                                  @NotNull final List<?> arguments,
                                  @NotNull final TimeRange timeRange,
                                  @NotNull final ProgressTrackerInfo info) {
            super(componentContext, function, arguments, timeRange, info);
        }
    }

    private static class PercentageCancellableTracker extends AsyncFunctionProgressTracker implements PercentageProgressTracker, Cancellable {

        private PercentageCancellableTracker(@NotNull final ComponentContext componentContext,
                                             @NotNull final Function function,
                                             @NotNull final List<?> arguments,
                                             @NotNull final TimeRange timeRange,
                                             @NotNull final ProgressTrackerInfo info) {
            super(componentContext, function, arguments, timeRange, info);
        }
    }
}
