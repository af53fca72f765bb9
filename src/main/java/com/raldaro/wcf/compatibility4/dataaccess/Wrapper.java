package com.raldaro.wcf.compatibility4.dataaccess;

import org.jetbrains.annotations.NotNull;

/**
 * Special interface to define that this is an object wrapper.
 */
public interface Wrapper
{
    /**
     * Get the wrapped object
     *
     * @return  Wrapped object
     */
    @NotNull Object getWrappedObject();
}
