package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Component;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A container that renders its components one after the other, in the order they were added.
 */
public class SimpleContainer extends AbstractContainer {

    /**
     * Constructs an empty container.
     *
     * @param id The identifier of the container.
     * @param parentPath The path of the container's parent.
     */
    public SimpleContainer(@NotNull String id, @NotNull String parentPath) {
        super(id, parentPath);
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        for (Component component : components.values()) {
            component.render(renderContext);
        }
    }
}
