package com.raldaro.wcf.core.module.flow;

public interface ExternalUrlReaction extends Reaction {

  /**
   * URL_CONTEXT_TAG is the braced placeholder form of URL_CONTEXT_KEY, so keep the two in step if
   * either is renamed.
   */
  String URL_CONTEXT_TAG = "{url}";
  String URL_CONTEXT_KEY = "url";

  /**
   * @return the template for a url
   */
  String getHref();

  /**
   * @param href
   *          a template for a URL
   */
  void setHref(String href);

  /**
   * @return whether the url should open in a new window
   */
  boolean isNewWindow();

  /**
   * @param newWindow
   *          should the link be a user-visible link that opens a new window, or
   *          should it be an anchor tag targeting a hidden iframe?
   */
  void setNewWindow(boolean newWindow);
}
