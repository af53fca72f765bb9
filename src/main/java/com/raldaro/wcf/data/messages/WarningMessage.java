package com.raldaro.wcf.data.messages;

import org.jetbrains.annotations.NotNull;

/**
 * A very basic stateless Object that Storable DataObjects can use for reporting problems
 * whenever DataObject.store is <i>partially</i> successful.
 */
public class WarningMessage extends StatusMessage {
  /**
   * @param message the warning message describing how new data was saved 
   */
  public WarningMessage(@NotNull String message) {
    super(message);
  }

  /**
   * Always false, so StatusMessage.toString prefixes the message with "Warning: " rather than
   * "Error: ".
   */
  @Override
  public boolean isError() { return false; }
}
