/*
 * Visitor with one overload per tracker definition kind; FunctionTrackerDefinition.accept calls
 * the overload for its own type.
 */
package com.raldaro.forge.ui.core.module.trackers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TrackerDefinitionVisitor<T>
{
  @Nullable
  T visit(@NotNull ClosureTrackerDefinition tracker);

  @Nullable
  T visit(@NotNull CustomTrackerDefinition tracker);

  @Nullable
  T visit(@NotNull FunctionTrackerDefinition tracker);
}
