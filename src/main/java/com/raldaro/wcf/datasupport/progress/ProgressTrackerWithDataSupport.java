package com.raldaro.wcf.datasupport.progress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface to implement a process progress tracker that also provides the result of the tracked
 * work and holds raw data related to the tracker.
 */
public interface ProgressTrackerWithDataSupport extends ProgressTracker {
  /** Get the result of the work being tracked, null if nothing to be done or it isnt done yet */
  public @Nullable Object getResult();
  /** Set raw data related to the tracker */
  public @Nullable Object set(
      @NotNull String key,
      @Nullable Object value);
  /** Remove raw data related to the tracker */
  public @Nullable Object remove(@NotNull String key);
  /** Get raw data related to the tracker */
  public @Nullable Object get(@NotNull String key);
}
