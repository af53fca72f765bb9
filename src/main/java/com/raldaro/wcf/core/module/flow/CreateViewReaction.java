/*
 * Reaction holding one ViewType, portal or report, with a non-null setter.
 */
package com.raldaro.wcf.core.module.flow;

import org.jetbrains.annotations.NotNull;

public interface CreateViewReaction extends Reaction {

  ViewType getViewType();

  void setViewType(@NotNull ViewType viewType);
}
