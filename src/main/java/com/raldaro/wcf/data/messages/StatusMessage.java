package com.raldaro.wcf.data.messages;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for messages to be returned from a <code>WriteableDataObject</code> implementation when
 * attempting to store data.
 * <p/>
 * Instances will (<strong>must</strong> ?) be string message containing a world-ready message.
 */
public abstract class StatusMessage {
  private final String message;

  protected StatusMessage(@NotNull String message) {
    this.message = message;
  }

  /**
   * Only this flag picks the toString prefix; any subclass returning false prints as "Warning: ".
   */
  public abstract boolean isError();

  @NotNull
  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    // The stored text is returned unchanged by getMessage; only toString adds the prefix.
    return (isError() ? "Error: " : "Warning: ") + message;
  }
}
