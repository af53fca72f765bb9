package com.raldaro.wcf.portal.viewcomponents;

import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.ViewComponent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The node of a view component whose children are the nodes of its nested components.
 */
public class SimpleStructureNode extends BaseStructureNode<ViewComponent> {

    /**
     * Constructs the node of a component.
     *
     * @param viewComponent The component at this place.
     */
    public SimpleStructureNode(@NotNull ViewComponent viewComponent) {
        super(viewComponent);
    }

    public boolean hasVisibleChildren() {
        return !viewComponent.getComponents().isEmpty();
    }

    @NotNull
    public List<? extends StructureNode> getChildren() {
        List<StructureNode> children = new ArrayList<StructureNode>();
        for (ViewComponent child : viewComponent.getComponents()) {
            children.add(child.getStructureNode());
        }
        return children;
    }
}
