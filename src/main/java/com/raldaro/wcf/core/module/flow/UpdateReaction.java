package com.raldaro.wcf.core.module.flow;

/**
 * Refresh the current view - analysis reports, dashboard simulations, or charts.
 *
 */
public interface UpdateReaction extends Reaction {

  /**
   * @return indicates whether this update action is to keep the previous
   *         timestamp.
   */
  boolean isKeepTimestamp();

  /**
   * @param keepTimestamp
   *          indicates whether this update action is to keep the previous
   *          timestamp.
   */
  void setKeepTimestamp(boolean keepTimestamp);

}
