package com.raldaro.wcf.datasource;

/** Various utilities for use in {@link IEditableDataProvider} to support tables
 * and trees.
 * @deprecated use {@link com.raldaro.wcf.datasupport.datasource.EditorUtils}
 */
@Deprecated
public class EditorUtils extends com.raldaro.wcf.datasupport.datasource.EditorUtils
{
  /**
   * Private so the class cannot be instantiated; the inherited static methods stay reachable
   * through this name.
   */
  private EditorUtils()
  {
  }
}
