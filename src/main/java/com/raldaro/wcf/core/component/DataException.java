package com.raldaro.wcf.core.component;

/**
 * Thrown when the data of a component (runtime values, conversions, functions) cannot be had.
 */
public class DataException extends Exception
{
   public DataException(String message)
   {
      super(message);
   }

   public DataException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
