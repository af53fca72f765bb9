package com.raldaro.wcf.portal.editors.models.flow;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.impl.ActionImpl;
import com.raldaro.wcf.core.module.flow.impl.FlowImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Flow tree of a component entity: one top-level node for each action of the component, holding
 * the reaction of the entity's flow for that action, if any.
 */
public class ActionsTreeModel extends ReactionsTreeModel<Action> {
    public ActionsTreeModel(@NotNull String id) {
        super(id);
    }

    /** Shows the flow's reactions for the component's actions. */
    public void setFlow(@Nullable Flow flow, @Nullable ComponentInfo componentInfo) {
        List<ActionNode> nodes = new ArrayList<ActionNode>();
        if (componentInfo != null) {
            for (String actionId : componentInfo.getActions()) {
                Action action = flow == null ? null : flow.getAction(actionId);
                if (action == null) {
                    action = new ActionImpl();
                    action.setId(actionId);
                }
                nodes.add(new ActionNode(root.getUniqueId() + SEPARATOR + actionId, action, componentInfo));
            }
        }
        // The flow's reactions to actions that the component does not declare stay, so that a save keeps them.
        if (flow != null) {
            for (Action action : flow.getActions()) {
                if (componentInfo == null || !componentInfo.getActions().contains(action.getId())) {
                    nodes.add(new ActionNode(root.getUniqueId() + SEPARATOR + action.getId(), action, componentInfo));
                }
            }
        }
        setRootNodes(nodes);
    }

    @Override
    @NotNull
    public List<Action> getData() {
        List<Action> actions = new ArrayList<Action>();
        for (ReactionNode node : getRootNodes()) {
            Action action = ((ActionNode) node).getAction();
            action.setReaction(buildReaction(node));
            actions.add(action);
        }
        return actions;
    }

    /** The flow of the actions that have a reaction. */
    @NotNull
    public Flow getFlow() {
        Flow flow = new FlowImpl();
        for (Action action : getData()) {
            if (action.getReaction() != null) {
                flow.addAction(action);
            }
        }
        return flow;
    }

    /** The action node above the node, adding the keys of the reactions on the way when keys are given. */
    @NotNull
    public static ActionNode getActionNode(@NotNull ReactionNode node, @Nullable Set<String> keys) {
        return (ActionNode) getRootChildNode(node, keys);
    }
}
