/*
 * Declares lookups of the foreground and background colors for a rendered object within a
 * component context.
 */
package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link DataRenderer} that provides color information for an Object that is rendered.
 */
public interface ColorAccessor extends DataRenderer {
    /**
     * May return null, and the object may be null; a failure to resolve a runtime value surfaces
     * as RuntimeValueException.
     */
    @Nullable
    Color getForegroundColor(@NotNull ComponentContext context, @Nullable final Object obj) throws RuntimeValueException;

    @Nullable
    Color getBackgroundColor(@NotNull ComponentContext context, @Nullable final Object obj) throws RuntimeValueException;
}
