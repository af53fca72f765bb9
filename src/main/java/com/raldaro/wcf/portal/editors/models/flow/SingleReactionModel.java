/*
 * Wraps one reaction, possibly null, as the only root node of a reactions tree so the tree editor
 * can edit it. The edited reaction is rebuilt from that node on each read and handed out as a list
 * of zero or one item.
 */
package com.raldaro.wcf.portal.editors.models.flow;

import com.raldaro.wcf.core.module.flow.Reaction;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Flow tree of a single reaction, such as a reaction held in a configuration property.
 */
public class SingleReactionModel extends ReactionsTreeModel<Reaction> {
    private final ReactionNode reactionNode;

    public SingleReactionModel(@NotNull String id, @Nullable Reaction reaction,
                               @NotNull Map<String, String> globalGeneratedContext) {
        super(id);
        setGlobalGeneratedContext(globalGeneratedContext);
        reactionNode = new ReactionNode(root.getUniqueId() + SEPARATOR + "reaction", "", reaction);
        setRootNodes(Collections.singletonList(reactionNode));
    }

    /** The reaction as edited in the tree. */
    @Nullable
    public Reaction getReaction() {
        return buildReaction(reactionNode);
    }

    @Override
    @NotNull
    public List<Reaction> getData() {
        Reaction reaction = getReaction();
        // The list is empty, rather than holding null, when the node builds no reaction.
        return reaction == null ? Collections.<Reaction>emptyList() : Collections.singletonList(reaction);
    }
}
