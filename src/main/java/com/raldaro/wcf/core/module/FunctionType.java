package com.raldaro.wcf.core.module;

/**
 * Indicates the different ways that a Function can be implemented.
 */
public enum FunctionType
{
   /**
    * The implementation kinds reported by Function.getFunctionType.
    */
   MAP,
   SCRIPT,
   SCRIPT_MAP,
   JAVA
}
