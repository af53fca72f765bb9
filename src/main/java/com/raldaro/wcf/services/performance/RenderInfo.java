/*
 * Holds the page and view ids of a view being rendered, both final and fixed at construction, with
 * getters and a toString that quotes each value.
 */
package com.raldaro.wcf.services.performance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link RenderInfo} represents information about a view currently being rendered.
 */
public class RenderInfo {
    private final String pageId;
    private final String viewId;

    public RenderInfo(@NotNull final String pageId, @NotNull final String viewId) {
        this.pageId = pageId;
        this.viewId = viewId;
    }

    @NotNull
    public String getPageId() {
        return pageId;
    }

    @Nullable
    public String getViewId() {
        return viewId;
    }

    @Override
    public String toString() {
        // A null value prints as the text null inside the quotes.
        return "RenderInfo{" +
                "pageId='" + pageId + '\'' +
                ", viewId='" + viewId + '\'' +
                '}';
    }
}
