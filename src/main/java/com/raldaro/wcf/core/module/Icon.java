/*
 * Marker type for configurable entities that are used as icons.
 */
package com.raldaro.wcf.core.module;

public interface Icon extends ConfigurableEntity
{
   
}
