package com.raldaro.wcf.core.module;

import org.jetbrains.annotations.NotNull;

/**
 * Renderer type that reflects the typical 'normal', 'error', and 'null' rendering options for most renderers.
 *
 */
public enum RendererType {
    /**
     * The normal rendering behaviour of the renderer handler.
     */
    STANDARD("renderer"),

    /**
     * Rendering used to show an error.
     */
    ERROR("errorRenderer"),

    /**
     * Rendering used when the value is null.
     */
    NULL("nullRenderer");

    /**
     * Every constant has its own key; STANDARD uses "renderer".
     */
    private final String resourceKey;

    RendererType(@NotNull String resourceKey) {
        this.resourceKey = resourceKey;
    }

    @NotNull
    public String getResourceKey() {
        return resourceKey;
    }
}
