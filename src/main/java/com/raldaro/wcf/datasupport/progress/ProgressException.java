package com.raldaro.wcf.datasupport.progress;

/**
 * Thrown by a progress tracker whose work failed.
 */
public class ProgressException extends Exception {

  public ProgressException(String message) {
    super(message);
  }

  public ProgressException(String message, Throwable cause) {
    super(message, cause);
  }
}
