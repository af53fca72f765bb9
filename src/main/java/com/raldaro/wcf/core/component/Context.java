package com.raldaro.wcf.core.component;

import java.util.Map;

/**
 * Marker interface for a map of values that will be used during the rendering
 * process.  This generally will map to an entity in a namespace.
 *
 */
public interface Context extends Map<String, Object>
{
}
