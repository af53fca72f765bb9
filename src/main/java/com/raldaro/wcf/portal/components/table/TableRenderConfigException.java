/*
 * Checked exception for table render configuration errors, with a message and optional cause.
 */
package com.raldaro.wcf.portal.components.table;

public class TableRenderConfigException extends Exception {
  public TableRenderConfigException(String message) {
    super(message);
  }

  public TableRenderConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
