package com.raldaro.wcf.portal.viewcomponents;

import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.ViewComponent;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The place of a view component in the tree of a page's components; subclasses name the children.
 */
public abstract class BaseStructureNode<T extends ViewComponent> implements StructureNode {

    /** The component at this place. */
    @NotNull
    protected final T viewComponent;

    /**
     * Constructs the node of a component.
     *
     * @param viewComponent The component at this place.
     */
    protected BaseStructureNode(@NotNull T viewComponent) {
        this.viewComponent = viewComponent;
    }

    @NotNull
    public String getUniqueId() {
        return viewComponent.getGuid();
    }

    public int getLevel() {
        return viewComponent.getContainer().getLevel() + 1;
    }

    @NotNull
    public ViewComponent getViewComponent() {
        return viewComponent;
    }

    @Nullable
    public StructureNode getParent() {
        return viewComponent.getContainer().getStructureNode();
    }

    @NotNull
    public Set<String> getStyles(@NotNull StructureNode root) {
        return Collections.emptySet();
    }

    @Nullable
    public StructureNode getChild(@NotNull String childId) {
        for (StructureNode child : getChildren()) {
            if (childId.equals(child.getViewComponent().getId())) {
                return child;
            }
        }
        return null;
    }
}
