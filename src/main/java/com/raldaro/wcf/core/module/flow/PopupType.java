package com.raldaro.wcf.core.module.flow;

/**
 * Describes how a popup appears.  Popups can be one of
 * permanent, modal, temporary or dwell.
 *
 */
public enum PopupType {
  /**
   * These lowercase constant names are exactly what name() and toString() return.
   */
  permanent,
  modal,
  temporary,
  dwell
}
