/*
 * Lists where a writable data object is kept, from nowhere to site-wide.
 */
package com.raldaro.wcf.core.data.factory;

public enum Storage
{
    none,
    session,
    user,
    site
    ;
}
