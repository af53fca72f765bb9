/*
 * Holds one extension context and one broadcaster in static fields, filled through the setters and
 * read back by the getters, which throw IllegalStateException while the matching field is still
 * unset. getInstance forwards a class to the context's singleton lookup, so it needs setContext to
 * have run first.
 */
package com.raldaro.wcf.services;

import com.raldaro.forge.extension.ExtensionBroadcaster;
import com.raldaro.forge.extension.ExtensionContext;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"StaticMethodOnlyUsedInOneClass", "StaticVariableOnlyAssignedInOneMethod"})
public class Registry {
    // Static, so every caller that loads this class shares one value; it stays null until
    // setContext runs.
    private static ExtensionContext context;
    private static ExtensionBroadcaster broadcaster;

    private Registry() {
        // Don't construct!
    }

    @NotNull
    public static ExtensionContext getContext() {
        if (Registry.context == null) {
            throw new IllegalStateException("The extension context has not been set");
        }

        return Registry.context;
    }

    public static void setContext(@NotNull ExtensionContext context) {
        Registry.context = context;
    }

    @NotNull
    public static ExtensionBroadcaster getBroadcaster() {
        if (Registry.broadcaster == null) {
            throw new IllegalStateException("The extension broadcaster has not been set");
        }

        return Registry.broadcaster;
    }

    public static void setBroadcaster(@NotNull ExtensionBroadcaster broadcaster) {
        Registry.broadcaster = broadcaster;
    }

    // Synchronized on the Registry class, unlike getContext, so concurrent singleton lookups
    // through the context run one at a time.
    @NotNull
    public synchronized static <T> T getInstance(@NotNull Class<T> clazz) {
        if (Registry.context == null) {
            throw new IllegalStateException("The extension context has not been set");
        }

        return Registry.context.getSingleton(clazz);
    }
}
