/*
 * Declares cancellation of work, tagged by whether the system or a user requested it.
 */
package com.raldaro.wcf.datasupport.progress;

import org.jetbrains.annotations.NotNull;

public interface Cancellable
{
    public static enum Origin
    {
        system,
        user,
    }

    public boolean cancel(@NotNull Origin origin);
}
