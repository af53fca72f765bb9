package com.raldaro.wcf.core.module;

/**
 * Thrown when an operation on a module or one of its definitions (load, convert, copy, look-up) fails.
 */
public class ModuleOperationException extends Exception
{
   public ModuleOperationException(String message)
   {
      super(message);
   }

   public ModuleOperationException(Throwable cause)
   {
      super(cause);
   }

   public ModuleOperationException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
