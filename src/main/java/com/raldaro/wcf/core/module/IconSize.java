/*
 * Named icon sizes; no dimensions are attached to them.
 */
package com.raldaro.wcf.core.module;

public enum IconSize
{
   small,

   normal,

   large,

   extraLarge
}
