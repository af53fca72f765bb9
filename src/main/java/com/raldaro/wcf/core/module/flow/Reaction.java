package com.raldaro.wcf.core.module.flow;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Every reaction reports a ReactionType and dispatches through accept. Adding a new subtype needs
 * a ReactionType constant and a ReactionVisitor overload.
 */
public interface Reaction {
  /**
   * @return the action type
   */
  @NotNull
  ReactionType getType();

  /**
   * @param locale
   *          the locale to use
   * @return the name (i.e. class name) of the action
   */
  @NotNull
  String getName(@NotNull Locale locale);

  /**
   * @return the action's client context
   */
  @NotNull
  Map<String, Object> getContext();

  /**
   * @param context
   *          the action's client context
   */
  void setContext(@NotNull Map<String, Object> context);

  /**
   * @param locale
   *          the locale to use
   * @return short summary of the action instance
   */
  @NotNull
  String getShortSummary(@NotNull Locale locale);

  /**
   * @param locale
   *          the locale to use
   * @return short summary of this action instance minus its class name
   */
  @NotNull
  String getSummaryWithoutName(@NotNull Locale locale);

  /**
   * @param visitor
   *          visitor allowing each action type to be explicitly handled
   * @throws java.io.IOException
   *           if the visitor fails
   */
  void accept(@NotNull ReactionVisitor visitor) throws IOException;
}
