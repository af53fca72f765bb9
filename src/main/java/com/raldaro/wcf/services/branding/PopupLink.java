package com.raldaro.wcf.services.branding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A specific link for popup windows.  The URL is something that exists in the application that is provided to the user.
 */
public interface PopupLink extends Link {

    /**
     * The name of the window to popup.
     *
     * @return The name of the window to popup.
     */
    @NotNull
    String getTarget();

    /**
     * The width of the window.  If not specified, use the default.
     *
     * @return The width of the window.
     */
    @Nullable
    String getWidth();

    /**
     * The height of the window.  If not specified, use the default.
     *
     * @return The height of the window.
     */
    @Nullable
    String getHeight();
}
