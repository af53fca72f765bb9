package com.raldaro.wcf.portal.editors.typemapping;

import com.raldaro.wcf.core.module.TypeFlow;
import com.raldaro.wcf.core.module.mappings.TypeFlowImpl;
import com.raldaro.wcf.portal.editors.models.flow.ReactionNode;
import com.raldaro.wcf.portal.editors.models.flow.ReactionsTreeModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Flow tree of a type mapping: one top-level node for each of its flows, named by the flow's tag.
 */
public class TypeFlowTreeModel extends ReactionsTreeModel<TypeFlow> {
    private int nextFlowIndex;

    public TypeFlowTreeModel(@NotNull String id) {
        super(id);
    }

    /** Shows the given flows. */
    public void setTypeFlows(@NotNull Collection<TypeFlow> flows) {
        List<ReactionNode> nodes = new ArrayList<ReactionNode>();
        nextFlowIndex = 0;
        for (TypeFlow flow : flows) {
            nodes.add(createNode(flow));
        }
        setRootNodes(nodes);
    }

    /** Adds a flow with the given tag and no reaction yet, and returns its node. */
    @NotNull
    public ReactionNode addTypeFlow(@NotNull String tag) {
        TypeFlowNode node = createNode(new TypeFlowImpl(tag));
        root.addChild(node);
        return node;
    }

    private TypeFlowNode createNode(TypeFlow flow) {
        return new TypeFlowNode(root.getUniqueId() + SEPARATOR + "flow" + nextFlowIndex++, flow);
    }

    @Override
    @NotNull
    public List<TypeFlow> getData() {
        List<TypeFlow> flows = new ArrayList<TypeFlow>();
        for (ReactionNode node : getRootNodes()) {
            TypeFlow flow = ((TypeFlowNode) node).getTypeFlow();
            flow.setReaction(buildReaction(node));
            flows.add(flow);
        }
        return flows;
    }

    @Override
    public boolean isDeletable(@NotNull Object node) {
        return node instanceof TypeFlowNode || super.isDeletable(node);
    }
}
