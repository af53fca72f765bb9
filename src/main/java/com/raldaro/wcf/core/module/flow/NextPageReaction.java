package com.raldaro.wcf.core.module.flow;

import org.jetbrains.annotations.Nullable;

/**
 * Two fallbacks can apply. getOnViewNotFound, inherited from ShowViewReaction, is used when the
 * view is absent. getOnMissingInputs is used when inputs are missing from the context.
 * getRestartId may return null.
 */
public interface NextPageReaction extends ShowViewReaction {

  /**
   * @return boolean indicating whether history should be reset on the target
   *         portal.
   */
  boolean isResetHistory();

  /**
   * @param resetHistory
   *          boolean indicating whether history should be reset on the target
   *          portal
   */
  void setResetHistory(boolean resetHistory);

  /**
   * @return the id indicating the initial/restart activity of the target
   *         portal.
   */
  @Nullable
  String getRestartId();

  /**
   * @param restartId
   *          the id indicating the initial/restart activity of the target
   *          portal
   */
  void setRestartId(String restartId);

  /**
   * @return the reaction to be taken when the inputs are not present in the
   *         context.
   */
  Reaction getOnMissingInputs();

  /**
   * @param onMissingInputs
   *          set reaction to be taken when the inputs are not present in the
   *          context.
   */
  void setOnMissingInputs(Reaction onMissingInputs);
}
