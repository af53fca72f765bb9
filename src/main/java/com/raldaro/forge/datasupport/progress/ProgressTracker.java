package com.raldaro.forge.datasupport.progress;

import org.jetbrains.annotations.NotNull;

/**
 * Tracks a background process, which can be cancelled.
 */
public interface ProgressTracker {
    /**
     * @param byUser whether the user asked for the cancel
     * @return whether a cancel was requested
     */
    @NotNull
    Boolean cancel(@NotNull Boolean byUser);
}
