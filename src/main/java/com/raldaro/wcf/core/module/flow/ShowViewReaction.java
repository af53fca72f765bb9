package com.raldaro.wcf.core.module.flow;

/**
 * UI views share common traits - they have a view ID that references a resource
 * that identifies what they are showing. This is an intermediate base class for
 * portals, reports and popups.
 * 
 */
public interface ShowViewReaction extends Reaction {

  /**
   * @return the view ID
   */
  String getViewId();

  /**
   * @param viewId
   *          the view ID
   */
  void setViewId(String viewId);

  /**
   * @return whether or not this action should show in the diagnostic view.
   */
  boolean isDiagnostic();

  /**
   * @param value
   *          whether or not this action should show in the diagnostic view.
   */
  void setDiagnostic(boolean value);

  /**
   * @return the reaction to use if the view is not found
   */
  Reaction getOnViewNotFound();

  /**
   * @param onViewNotFound
   *          the reaction to use if the view is not found
   */
  void setOnViewNotFound(Reaction onViewNotFound);
}
