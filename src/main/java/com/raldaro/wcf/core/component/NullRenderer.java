package com.raldaro.wcf.core.component;

/**
 * List Marker Interface -- Informs BWDataComponent to render nothing in default "null" output scheme
 * instead of the "Not Available" scheme.
 * 
 *
 */
public interface NullRenderer extends DataRenderer
{
}
