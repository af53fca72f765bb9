/*
 * Interface through which a View is either wrapped in a ViewProxy bound to a URI, or shown
 * directly at that URI with optional inputs.
 */
package com.raldaro.forge.ui.core.wcf;

import com.raldaro.forge.ui.core.entities.View;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LegacyBridge
{
    @NotNull
    ViewProxy newProxy(@NotNull final View view, @NotNull final String uri);

    void showView(@NotNull final View view, @NotNull final String uri, @Nullable final Map<String, Object> inputs);
}
