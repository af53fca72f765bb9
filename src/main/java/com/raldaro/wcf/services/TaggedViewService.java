package com.raldaro.wcf.services;

import com.raldaro.wcf.services.flow.ViewFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A null view flow means the view is off limits, so callers must not render it.
 */
public interface TaggedViewService {

    /**
     * Gets the view flow of this view and how it should proceed.
     *
     * @param viewId The name of the information module.
     * @return The view flow of this view.  If null is returned, the view is off limits.
     */
    @Nullable
    ViewFlow getViewFlow(@NotNull String viewId);
}
