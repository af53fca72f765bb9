package com.raldaro.wcf.core.module.flow;

import org.jetbrains.annotations.NotNull;

/**
 * Here getId is the id of the task to invoke, not an action id.
 */
public interface InvokeTaskReaction extends Reaction {

  /**
   * @return the ID of the task to invoke.
   */
  String getId();

  /**
   * @param id
   *          the id of the task to invoke
   */
  void setId(@NotNull String id);
}
