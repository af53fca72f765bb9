package com.raldaro.forge.ui.core.services;

import com.raldaro.forge.extension.ExtensionBroadcaster;
import com.raldaro.forge.extension.ExtensionContext;

import org.jetbrains.annotations.NotNull;

/**
 * The Registry is a static class that is used to retrieve singleton instances of the service object required by objects in the
 * system.
 *
 * Also, instances of the extension context and extension broadcaster are stored on the Registry class.
 *
 */
public class Registry {

    /**
     * Both fields start null, and each getter throws until its setter has run.
     */
    private static ExtensionContext context;
    private static ExtensionBroadcaster broadcaster;

    private Registry() {
    }

    public static @NotNull ExtensionContext getContext() {

        if (context == null)
            throw new IllegalStateException("The extension context has not been set");

        return context;
    }

    /**
     * Calling this again replaces the context for every caller.
     */
    public static void setContext(@NotNull ExtensionContext context) {

        Registry.context = context;
    }

    public static @NotNull ExtensionBroadcaster getBroadcaster() {

        if (broadcaster == null)
            throw new IllegalStateException("The extension broadcaster has not been set");

        return broadcaster;
    }

    public static void setBroadcaster(@NotNull ExtensionBroadcaster broadcaster) {

        Registry.broadcaster = broadcaster;
    }

    /**
     * Returns an instance of the given class from the extension context.
     *
     * @param clazz the class of the service to retrieve.
     *
     * @return a singleton instance of the given class.
     */
    public synchronized static @NotNull <T> T getInstance(@NotNull Class<T> clazz) {

        // The same check as in getContext, so callers get an IllegalStateException rather than a
        // NullPointerException before setup.
        if (context == null)
            throw new IllegalStateException("The extension context has not been set");

        // This cast is unchecked; it returns whatever getSingleton yields for clazz.
        return context.getSingleton(clazz);
    }

}
