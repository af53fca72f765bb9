/*
 * Exposes an optional progress message, which may be null.
 */
package com.raldaro.wcf.datasupport.progress;

import org.jetbrains.annotations.Nullable;

public interface HasProgressMessage
{
    @Nullable String getMessage();
}
