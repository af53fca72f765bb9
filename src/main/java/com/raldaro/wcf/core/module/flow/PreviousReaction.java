/*
 * Reaction holding a non-null PreviousUpdateType: nothing, ui or context.
 */
package com.raldaro.wcf.core.module.flow;

import org.jetbrains.annotations.NotNull;

public interface PreviousReaction extends Reaction {

  @NotNull
  PreviousUpdateType getUpdateType();

  void setUpdateType(@NotNull PreviousUpdateType updateType);
}
