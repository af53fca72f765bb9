/*
 * Four vertical alignment values: top, middle, bottom and stretch.
 */
package com.raldaro.wcf.portal.layouts;

public enum VerticalAlignment
{
  top,
  middle,
  bottom,
  stretch
}
