/*
 * Declares one lookup mapping a service type to its implementation, or null.
 */
package com.raldaro.wcf.services;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ServiceLocator {

    @Nullable
    Object getImplementation(@NotNull Class<?> serviceClass);
}
