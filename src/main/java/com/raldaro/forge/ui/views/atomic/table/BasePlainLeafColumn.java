/*
 * Declares what a plain leaf column must supply on top of the sizing logic it inherits. Subclasses
 * implement repainting, suspending and resuming, creating, looking up and clearing child views
 * inside a container, and returning cell data for a tag as a map. This class adds no state or
 * behaviour of its own.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BasePlainLeafColumn extends BaseLeafColumn {
    protected BasePlainLeafColumn(@NotNull String id,
                                  @Nullable ContainerColumn parentGroup,
                                  @NotNull Structure wdo) {
        super(id, parentGroup, wdo);
    }

    public abstract void repaintAll();

    @Nullable
    public abstract View getChild(@NotNull String id);

    public abstract void suspendAll();

    public abstract void resumeAll();

    public abstract void createChild(@NotNull Container container,
                                     @NotNull String id,
                                     @NotNull Object data);

    public abstract void clearChildren();

    @NotNull
    public abstract Map<String, Object> getCellData(@NotNull String tag);
}
