/*
 * Describes an action shown on a tree node: an optional name, an image path, image width and
 * height as strings, a tooltip resolved per context, and optional per-node attributes as string
 * arrays.
 */
package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NodeAction
{
    @Nullable
    String getName();

    @NotNull
    String getImagePath();

    @NotNull
    String getImageWidth();

    @NotNull
    String getImageHeight();

    @Nullable
    String getTooltip(@NotNull ComponentContext componentContext);

    @Nullable
    Collection<String[]> getAttributes(@NotNull Object node, @NotNull ComponentContext componentContext);
}
