/*
 * Holds a flow's reactions as an editable tree and turns the tree back into reactions.
 * setRootNodes adds the top-level nodes, and createSubNodes expands each choose reaction below
 * them into one node per case, a default case and an add row, recursing into the case reactions.
 * buildReaction walks the same shape back and rewrites each choose reaction's cases from the case
 * nodes beneath it. One counter, shared by setRootNodes, createSubNodes and addNode, keeps case
 * ids apart.
 */
package com.raldaro.wcf.portal.editors.models.flow;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.flow.ChooseReaction;
import com.raldaro.wcf.core.module.flow.ChooseTypeReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.editors.models.MoveableEditorTreeModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree of a flow: its items at the top, each with its reaction, and below a choose reaction one
 * node a case, its default case, and a row that adds a case. getData gives the items back with
 * the reactions as edited in the tree.
 *
 * @param <T> the items of the flow
 */
public abstract class ReactionsTreeModel<T> extends MoveableEditorTreeModel {
    private static final String[] COLUMN_NAMES = {"name", "", "reaction"};
    private static final String ADD_CASE_SUFFIX = "addCase";
    private static final String DEFAULT_CASE_SUFFIX = "default";

    /**
     * Numbers the case ids across the whole tree; setRootNodes resets it to 0.
     */
    private int nextIndex;
    /**
     * Insertion-ordered; the setter replaces the map object rather than copying entries into it.
     */
    private Map<String, String> globalGeneratedContext = new LinkedHashMap<String, String>();

    protected ReactionsTreeModel(@NotNull String id) {
        super(new SimpleTreeTableNode("/" + id, "ROOT", false), COLUMN_NAMES, null);
    }

    /** The generated context mappings of the definition, which every reaction of the flow shares. */
    @NotNull
    public Map<String, String> getGlobalGeneratedContext() {
        return globalGeneratedContext;
    }

    public void setGlobalGeneratedContext(@NotNull Map<String, String> globalGeneratedContext) {
        this.globalGeneratedContext = globalGeneratedContext;
    }

    /** The items of the flow with the reactions of the tree. */
    @NotNull
    public abstract List<T> getData();

    /** The reaction that the node and the cases below it make up. */
    @Nullable
    protected static Reaction buildReaction(@NotNull ReactionNode node) {
        Reaction reaction = node.getReaction();
        if (reaction instanceof ChooseReaction) {
            ChooseReaction choose = (ChooseReaction) reaction;
            // The node's own reaction object is rewritten in place. Emptying it first means cases
            // deleted in the tree are gone from the result.
            choose.clearCases();
            choose.setDefaultReaction(null);
            for (SimpleTreeNode child : node.getChildren()) {
                // The add row and any non-case child carry no case.
                if (!(child instanceof CaseNode) || child.getUniqueId().endsWith(ADD_CASE_SUFFIX)) {
                    continue;
                }
                CaseNode caseNode = (CaseNode) child;
                // Recursion rebuilds a choose nested under a case before that case is stored.
                Reaction caseReaction = buildReaction(caseNode);
                if (caseNode.isDefaultCase()) {
                    choose.setDefaultReaction(caseReaction);
                } else if (caseNode.getCaseValue() != null) {
                    choose.addCase(caseNode.getCaseValue(), caseReaction);
                }
            }
        }
        return reaction;
    }

    /** Builds the case nodes below the node from its reaction, replacing those it had. */
    public void createSubNodes(@NotNull ReactionNode node) {
        // Clearing first makes repeated calls replace the case nodes rather than duplicate them.
        node.clear();
        Reaction reaction = node.getReaction();
        if (!(reaction instanceof ChooseReaction)) {
            return;
        }
        ChooseReaction choose = (ChooseReaction) reaction;
        boolean byType = reaction instanceof ChooseTypeReaction;
        for (Map.Entry<String, Reaction> e : choose.getCases().entrySet()) {
            // For a choose with cases a and b below node N, with the counter at 0, the children
            // become N+SEPARATOR+case0, case1, default and addCase, in that order.
            CaseNode caseNode = createCaseNode(node.getUniqueId() + SEPARATOR + "case" + nextIndex++, byType, e.getKey(),
                    e.getValue(), false);
            node.addChild(caseNode);
            createSubNodes(caseNode);
        }
        // The default case row is made even when there is no default reaction, so one can be set.
        CaseNode defaultNode = createCaseNode(node.getUniqueId() + SEPARATOR + DEFAULT_CASE_SUFFIX, byType, null,
                choose.getDefaultReaction(), true);
        node.addChild(defaultNode);
        createSubNodes(defaultNode);
        // The add row has neither value nor reaction; it is recognised only by its id suffix.
        node.addChild(createCaseNode(node.getUniqueId() + SEPARATOR + ADD_CASE_SUFFIX, byType, null, null, false));
    }

    private static CaseNode createCaseNode(String id, boolean byType, @Nullable String caseValue,
                                           @Nullable Reaction reaction, boolean defaultCase) {
        return byType ? new CaseTypeNode(id, caseValue, reaction, defaultCase)
                : new CaseValueNode(id, caseValue, reaction, defaultCase);
    }

    /** Adds the top-level nodes of the tree and the cases below them. */
    protected void setRootNodes(@NotNull List<? extends ReactionNode> nodes) {
        root.clear();
        nextIndex = 0;
        for (ReactionNode node : nodes) {
            root.addChild(node);
            createSubNodes(node);
        }
    }

    /**
     * Returns the top-level node above the node, adding to the keys, when given, the context keys
     * of the reactions on the way up.
     */
    @Nullable
    public static ReactionNode getRootChildNode(@NotNull ReactionNode node, @Nullable Set<String> keys) {
        // Only ancestors' keys are collected, not the starting node's own. The walk stops at the
        // root, which is a plain SimpleTreeTableNode rather than a ReactionNode, so current ends
        // as a top-level node.
        ReactionNode current = node;
        SimpleTreeTableNode parent = current.getParent();
        while (parent instanceof ReactionNode) {
            current = (ReactionNode) parent;
            Reaction reaction = current.getReaction();
            if (keys != null && reaction != null) {
                keys.addAll(reaction.getContext().keySet());
            }
            parent = current.getParent();
        }
        return current;
    }

    public void refresh(@NotNull ComponentContext componentContext) {
    }

    public String getEmptyMessage(@NotNull ComponentContext componentContext) {
        return null;
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        ReactionNode reactionNode = (ReactionNode) node;
        Locale locale = componentContext.getLocale();
        switch (column) {
            case 0:
                // The add row shows a blank name and a blank reaction.
                return isAddNode(node) ? "" : reactionNode.getFirstColumnValue(locale);
            case 1:
                return "";
            case 2:
                Reaction reaction = reactionNode.getReaction();
                return reaction == null || isAddNode(node) ? "" : reaction;
            default:
                throw new IllegalArgumentException("invalid column index: " + column);
        }
    }

    @Override
    public boolean isAddNode(@NotNull Object node) {
        // Any node whose id ends with the add suffix counts, at any depth.
        return ((SimpleTreeNode) node).getUniqueId().endsWith(ADD_CASE_SUFFIX);
    }

    @Override
    public boolean isDeletable(@NotNull Object node) {
        // Only non-default cases below a choose qualify; top-level nodes do not.
        return node instanceof CaseNode && !((CaseNode) node).isDefaultCase() && !isAddNode(node);
    }

    @Override
    @Nullable
    public Object addNode(@NotNull String parentId, @NotNull ComponentContext componentContext) {
        Object parent = getNode(parentId);
        // An unknown id, or a node that holds no reaction, gets nothing added.
        if (!(parent instanceof ReactionNode)) {
            return null;
        }
        ReactionNode parentNode = (ReactionNode) parent;
        String addId = parentNode.getUniqueId() + SEPARATOR + ADD_CASE_SUFFIX;
        // The add row is removed and added back after the new case, so it stays last. The case
        // kind follows the parent's reaction type.
        SimpleTreeNode addNode = parentNode.removeChild(addId);
        CaseNode caseNode = createCaseNode(parentNode.getUniqueId() + SEPARATOR + "case" + nextIndex++,
                parentNode.getReaction() instanceof ChooseTypeReaction, null, null, false);
        parentNode.addChild(caseNode);
        if (addNode != null) {
            parentNode.addChild(addNode);
        }
        return caseNode;
    }

    @Override
    public boolean deleteNode(@NotNull String uniqueId, @NotNull ComponentContext componentContext) {
        Object node = getNode(uniqueId);
        if (!(node instanceof SimpleTreeNode)) {
            return false;
        }
        SimpleTreeNode parent = ((SimpleTreeNode) node).getParent();
        // Removing the node from its own parent lets cases at any depth be deleted.
        return parent != null && parent.removeChild(uniqueId) != null;
    }

    /** The top-level nodes of the tree. */
    protected List<ReactionNode> getRootNodes() {
        // Each cast holds because setRootNodes adds only ReactionNodes to the root.
        List<ReactionNode> nodes = new ArrayList<ReactionNode>();
        for (SimpleTreeNode child : root.getChildren()) {
            nodes.add((ReactionNode) child);
        }
        return nodes;
    }
}
