/*
 * Declares the callbacks available while an action runs: the action context, task components
 * looked up by id, localized error reporting, redraw and view refresh, navigation to views,
 * popups, the previous view, help topics and a create-view dialog, and scope changes that take a
 * key and a property map. The navigation, help and scope methods declare IOException, so callers
 * must handle output failures. Only getTaskComponent has a nullable result.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.TaskComponent;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.flow.PreviousUpdateType;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ViewType;
import com.raldaro.wcf.core.util.I18n;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExecutionHelper {

  @NotNull
  ActionContext getActionContext();

  /**
   * Returns null when no component matches the id, so callers must check before use.
   */
  @Nullable
  TaskComponent getTaskComponent(@NotNull String id);

  void addError(@NotNull I18n i18n, @NotNull String key, Object... arguments);

  void keepTimestamp();

  void startDiagnosticWorkflow();

  void redraw();

  void updateCurrentViewComponent();

  /**
   * The parameters map is required even when empty, while onSubmit, onCancel and manager may be
   * null.
   */
  void showView(@NotNull String id, boolean addToHistory, @Nullable String manager,
    @Nullable Reaction onSubmit, @Nullable Reaction onCancel, @NotNull Map<String, Object> parameters, @NotNull ReactionType reactionType) throws IOException;

  void showPopup(@NotNull String id, @NotNull PopupType popupType, @Nullable Reaction onSubmit, @NotNull Map<String, Object> parameters) throws IOException;

  void showPrevious(@NotNull PreviousUpdateType updateType, @NotNull Map<String, Object> parameters) throws IOException;

  void displayHelpTopic(@NotNull String topic) throws IOException;

  void showCreateViewDialog(@NotNull ViewType viewType) throws IOException;

  void setActivityManagerProperties(@Nullable Object scope, @Nullable String key, @Nullable Map<String, Object> properties) throws IOException;

  void replaceScopePath(@NotNull List<?> scopePath, @Nullable String key, @Nullable Map<String, Object> properties) throws IOException;

  void pushScope(@NotNull Object scope, @Nullable String key, @Nullable Map<String, Object> properties) throws IOException;

  void switchScope(@NotNull Object scope, String key, Map<String, Object> properties) throws IOException;
}
