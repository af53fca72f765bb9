package com.raldaro.wcf.core.module.flow;

/**
 * The key names the context entity whose type selects the flow. getDefaultReaction is used when
 * that type is unknown. None of these accessors declares nullness.
 */
public interface SelectTypeFlowReaction extends Reaction {

  /**
   * @return the tag for this flow reaction
   */
  String getTag();

  /**
   * @param tag
   *          the tag to use for this flow reaction
   */
  void setTag(String tag);

  /**
   * @param key
   *          the key used to hold the entity for this reaction
   */
  void setKey(String key);

  /**
   * @return the key used to hold the entity for this reaction
   */
  String getKey();

  /**
   * @return whether or not this action should be flagged in the diagnostic
   *         reactions view.
   */
  boolean isDiagnostic();

  /**
   * @param value
   *          whether or not this action should be displayed in the diagnostic
   *          reactions view.
   */
  void setDiagnostic(boolean value);

  /**
   * @return the default reaction to use if the type is unknown.
   */
  Reaction getDefaultReaction();

  /**
   * @param reaction
   *          the default reaction to use if the type is unknown.
   */
  void setDefaultReaction(Reaction reaction);
}
