/*
 * Names the two directions, ascending or descending, for ordering timeline values.
 */
package com.raldaro.wcf.components.renderer.other;

public enum TimelineValueSetOrder
{
   ascending,
   descending
}
