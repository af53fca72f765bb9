package com.raldaro.wcf.core.module.flow;

/**
 * The topic key names a help topic; it is not the topic text itself.
 */
public interface ShowHelpReaction extends Reaction {

  /**
   * @return the topic key to display the help topic
   */
  String getTopicKey();

  /**
   * @param topic
   *          the key to display the help topic
   */
  void setTopicKey(String topic);
}
