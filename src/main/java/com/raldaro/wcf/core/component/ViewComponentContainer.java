/*
 * Declares a container of view components addressed by path alias, exposing their shared time
 * range, context, per-view state and structure node, and receiving context change notifications.
 */
package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.module.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ViewComponentContainer {
  String getId();

  int getLevel();

  ViewComponent getViewComponent(@NotNull String pathAlias);

  @NotNull
  TimeRange getTimeRange();

  boolean isLegacyContext();

  Context getContext();

  @NotNull
  ViewState getViewState(@NotNull String pathAlias, @NotNull View view);

  @NotNull
  StructureNode getStructureNode();

  void contextUpdated(@NotNull ComponentContext appContext, @Nullable ViewComponent changeSetter);
}
