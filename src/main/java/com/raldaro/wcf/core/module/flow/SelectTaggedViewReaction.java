package com.raldaro.wcf.core.module.flow;

/**
 * This reaction uses two context keys: the tag key locates the target member, and the data key
 * holds the entity placed into it. getFallback applies only when no link is found for the tag.
 */
public interface SelectTaggedViewReaction extends Reaction {

  /**
   * @return the context key name used to tag the PortalMember used to make a
   *         direct link.
   */
  String getTagKey();

  /**
   * @param key
   *          the context key name used to tag the PortalMember used to make a
   *          direct link
   */
  void setTagKey(String key);

  /**
   * @return the context key name used to hold the entity that is the data for
   *         the link. The associated value will replace the data in the target
   *         PortalMember.
   */
  String getDataKey();

  /**
   * @param key
   *          the context key name used to hold the entity that is the data for
   *          the link.
   */
  void setDataKey(String key);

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
   * @return the reaction to use if a link cannot be found based on the tag key.
   */
  Reaction getFallback();

  /**
   * @param fallback
   *          the reaction to use if a link cannot be found based on the tag
   *          key.
   */
  void setFallback(Reaction fallback);

}
