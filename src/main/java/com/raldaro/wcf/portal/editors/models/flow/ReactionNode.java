package com.raldaro.wcf.portal.editors.models.flow;

import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a flow tree that holds a reaction: a flow item at the top, or a case of a choose
 * reaction below it. The reaction may be unset.
 */
public class ReactionNode extends SimpleTreeTableNode {
    @Nullable
    private Reaction reaction;

    public ReactionNode(@NotNull String uniqueId, @NotNull String text, @Nullable Reaction reaction) {
        super(uniqueId, text, true);
        this.reaction = reaction;
    }

    @Nullable
    public Reaction getReaction() {
        return reaction;
    }

    public void setReaction(@Nullable Reaction reaction) {
        this.reaction = reaction;
    }

    /** Whether the node may be left without a reaction. */
    public boolean allowEmptyReaction() {
        return true;
    }

    /** The text of the node's first column. */
    @NotNull
    public String getFirstColumnValue(@NotNull Locale locale) {
        return getText(locale);
    }
}
