package com.raldaro.wcf.core.module.flow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The scope path key, hints key and activity may all be null, but getScopeAction is declared to
 * never return null.
 */
public interface ActivityManagerReaction extends Reaction {

  void setScopePathKey(String scopePathKey);

  @Nullable
  String getScopePathKey();

  void setHintsKey(String hintsKey);

  @Nullable
  String getHintsKey();

  @Nullable
  String getActivity();

  void setActivity(@Nullable String activity);

  /**
   * Get the scope action.
   * 
   * @return the scope action.
   */
  @NotNull
  ScopeAction getScopeAction();

  /**
   * Set the scope action.
   * 
   * @param action
   *          the scope action.
   */
  void setScopeAction(@NotNull ScopeAction action);
}
