package com.raldaro.wcf.core.component;

/**
 * List Marker Interface -- Informs BWDataComponent to render errors in default "error" scheme
 * instead of the "Not Available" scheme.
 * 
 */
public interface ErrorRenderer extends DataRenderer
{
}
