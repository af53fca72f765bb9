package com.raldaro.wcf.core.module.flow;

/**
 * <code>ReactionType</code> enumerates the valid reaction types. Every
 * implementation of <code>Reaction</code> should have a corresponding
 * <code>ReactionType</code>.
 * 
 */
public enum ReactionType {

  /** An activity manager reaction. */
  activityManager,

  /** A choose type reaction. */
  chooseType,

  /** A choose value reaction. */
  chooseValue,

  /** A create view reaction. */
  createView,

  /** a ShowViewReaction that has a dwell 'popup' */
  dwell,

  /** An external url reaction. */
  externalUrl,

  /** An invoke task reaction. */
  invokeTask,

  /** A next page reaction. */
  nextPage,

  /** a ShowViewReaction that opens a new window */
  newWindow,

  /** A NOP (no operation) reaction. */
  nop,

  /** a ShowViewReaction that opens a popup */
  popup,

  /** A reaction that goes back to the previous view. */
  previous,

  /** select tagged view */
  selectTaggedView,

  /** select type flow */
  selectTypeFlow,

  /** A sequence reaction. */
  sequence,

  /** show help reaction */
  showHelp,

  /** An update reaction */
  update

}
