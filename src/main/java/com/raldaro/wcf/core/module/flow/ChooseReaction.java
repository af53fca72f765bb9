package com.raldaro.wcf.core.module.flow;

import java.util.Map;

public interface ChooseReaction extends Reaction {

  void setContextKey(String key);

  /**
   * @return the key of a context value that determines the next reaction
   */
  String getContextKey();

  void setDefaultReaction(Reaction defaultReaction);

  /**
   * @return the default next reaction
   */
  Reaction getDefaultReaction();

  /**
   * Cases are keyed by the selector string. The default reaction is held separately and is not one
   * of the cases.
   */
  void addCase(String caseSelector, Reaction reaction);

  /**
   * @param caseSelector
   *          the context value selecting the case
   * @return the next Reaction for the unique context value
   */
  Reaction getCase(String caseSelector);

  /**
   * @return the map of context values to corresponding Reactions
   */
  Map<String, Reaction> getCases();

  /**
   * Clear any existing cases.
   */
  void clearCases();
}
