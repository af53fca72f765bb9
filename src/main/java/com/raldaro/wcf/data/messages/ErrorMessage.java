package com.raldaro.wcf.data.messages;

import org.jetbrains.annotations.NotNull;

/**
 * A very basic stateless Object that Storable DataObjects can use for reporting errors
 * whenever DataObject.store cannot be fully successful.
 */
public class ErrorMessage extends StatusMessage {
  /**
   * @param message the error message describing the problem encountered when saving new data
   */
  public ErrorMessage(@NotNull String message) {
    super(message);
  }

  /**
   * Always true, so StatusMessage.toString prefixes the message with "Error: ".
   */
  @Override
  public boolean isError() { return true; }
}
