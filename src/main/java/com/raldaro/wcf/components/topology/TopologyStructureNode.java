/*
 * Structure node for a TopologyLayout that is always a leaf: it never reports visible children and
 * always returns an empty immutable child list, so structure traversal stops at the layout.
 */
package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.portal.viewcomponents.BaseStructureNode;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TopologyStructureNode extends BaseStructureNode<TopologyLayout> {

    protected TopologyStructureNode(TopologyLayout viewComponent) {
        super(viewComponent);
    }

    @Override
    public boolean hasVisibleChildren() {
        return false;
    }

    @Override
    @NotNull
    public List<? extends StructureNode> getChildren() {
        return Collections.emptyList();
    }
}
