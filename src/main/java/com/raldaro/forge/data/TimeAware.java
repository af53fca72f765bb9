package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object whose data belongs to a time range, and that can give the same data for another
 * range.
 *
 * @param <T> the type of the object
 */
public interface TimeAware<T> {
    @Nullable
    TimeRange getTimeRange();

    /**
     * @return this object's data for the new range; this object stays unchanged
     */
    @NotNull
    T update(@NotNull TimeRange newTimeRange);
}
