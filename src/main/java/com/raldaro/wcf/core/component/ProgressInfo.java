package com.raldaro.wcf.core.component;

import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds information about progress of the {@link com.raldaro.wcf.core.module.View}, for example while running a long
 * running query, or an action. The info can be displayed on a progress bar.
 */
public interface ProgressInfo
{
    /**
     * @param runningContext The running context.
     * @return The tracker to use when reporting the progress for a task.
     */
    @Nullable
    ProgressTracker getProgressTracker(@NotNull ComponentContext runningContext);

    /**
     * @return {@code true} if the processing has reached 100 percent and the data is ready to be read, {@code false}
     *         if still running.
     */
    boolean isDataReady(@NotNull ComponentContext runningContext);

    /**
     * @return the percentage (an integer between 0 and 100) of the processing that has been completed.
     */
    int getProgress();

    /**
     * @return any exception that occurred as the result of an action within the progress bar, or {@code null} if
     *         there isn't one.
     */
    @Nullable
    Exception getException();

    /**
     * @return {@code true} if an exception occurred while running the action that was associated with this
     *         progress bar.
     */
    boolean hasException();

    /**
     * Cancels the progress.
     *
     * @param origin who is cancelling
     */
    void cancel(@NotNull Cancellable.Origin origin);

    /**
     * @return {@code true} if the content associated with the progress is cancellable.
     */
    boolean isCancellable();

    /**
     * Resets the timestamp.
     */
    void resetTimestamp();

    /**
     * Check the progress against the running context, and reset accordingly.
     *
     * @param runningContext the context.
     */
    void checkContextChanges(@NotNull Context runningContext);

    /**
     * @return {@code true} if the progress is expecting the page to refresh, {@code false} if an Ajax update.
     */
    boolean isUpdatePage();

    /**
     * @param runningContext the running context.
     *
     * @return the progress text, may be {@code null}.
     */
    @Nullable
    String getProgressText(@NotNull ComponentContext runningContext);
}
