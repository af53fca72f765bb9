/*
 * One search hit. It has a unique id, a localized name, optional short and long descriptions, an
 * optional image URL built from the render context, a hit count and a window-mode flag. It also
 * gives the provider's name, an optional action handler and the underlying item.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.RenderContext;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SearchResultEntry {
    @NotNull
    String getUniqueId();

    @NotNull
    String getName(@NotNull Locale locale);

    @Nullable
    String getShortDescription(@NotNull Locale locale);

    @Nullable
    String getLongDescription(@NotNull Locale locale);

    @Nullable
    String getImageUrl(@NotNull RenderContext context);

    int getHits();

    boolean newWindowMode();     // Launch in new window

    String getProviderName(@NotNull Locale locale);

    @Nullable
    SearchResultActionHandler getActionHandler();

    @NotNull
    Object getItem();
}
