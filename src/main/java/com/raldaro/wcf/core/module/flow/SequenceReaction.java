package com.raldaro.wcf.core.module.flow;

import java.util.List;

/**
 * addReaction appends to the end, so getReactions returns the reactions in insertion order.
 */
public interface SequenceReaction extends Reaction {

  /**
   * @return the ordered list of {@link Reaction}s that comprise the full
   *         sequence
   */
  List<Reaction> getReactions();

  /**
   * Clear out any stored reactions.
   */
  void clearReactions();

  /**
   * Add a new {@link Reaction} to the end of the sequence.
   *
   * @param reaction
   *          the new reaction
   */
  void addReaction(Reaction reaction);
}
