package com.raldaro.wcf.core.module.flow;

/**
 * Instructs the application to open a popup for a given
 * view.
 *
 */
public interface PopupReaction extends ShowViewReaction {

  /**
   * @return the type of popup to be shown for the view.
   */
  PopupType getPopupType();

  /**
   * @param popupType the type of popup to be shown for the view.
   */
  void setPopupType(PopupType popupType);

  /**
   * @return indicates if the popup should be kept alive between portals.
   */
  boolean isKeepTimestamp();

  /**
   * @param keepTimestamp indicates if the popup should be kept alive between portals.
   */
  void setKeepTimestamp(boolean keepTimestamp);
}
