package com.raldaro.wcf.services;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Returns names of jars to load, per interval or daily; results are never null.
 */
public interface PayloadService {

    /**
     * Gets the payload for this interval.
     *
     * @param interval The interval.
     * @return A collection of jars that need to be loaded
     */
    @NotNull
    Collection<String> getPayload(@NotNull String interval);

    /**
     * Gets the daily payload.
     *
     * @return The daily payload.
     */
    @NotNull
    Collection<String> getDailyPayload();
}
