/*
 * A DataException whose message, with or without a cause, is first passed through
 * LogUtils.addViewAndUserToMessage before it reaches the superclass.
 */
package com.raldaro.wcf.core.data.support;

import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.LogUtils;

public class DataConversionException extends DataException {

   public DataConversionException(String message) {
      super(LogUtils.addViewAndUserToMessage(message));
   }

   public DataConversionException(String message, Throwable cause) {
      super(LogUtils.addViewAndUserToMessage(message), cause);
   }

}
