package com.raldaro.wcf.datasupport.util;

import com.raldaro.wcf.data.DataSourceException;

/**
 * Thrown when a path cannot be resolved over a data object; a data source failure of its own kind.
 */
public class PathException extends DataSourceException {

  public PathException(String message) {
    super(message);
  }

  public PathException(String message, Throwable cause) {
    super(message, cause);
  }
}
