package com.raldaro.wcf.portal.editors.flow;

import com.raldaro.wcf.core.module.flow.ReactionType;

import org.jetbrains.annotations.NotNull;

/**
 * The sets of reaction kinds a reaction editor offers; a configuration property picks one by name
 * in its "reaction-options" editor option.
 */
public enum ReactionOptions {
    /** Every kind of reaction. */
    normal(ReactionType.values());

    private final ReactionType[] reactionTypes;

    ReactionOptions(@NotNull ReactionType[] reactionTypes) {
        this.reactionTypes = reactionTypes;
    }

    @NotNull
    public ReactionType[] getReactionTypes() {
        return reactionTypes.clone();
    }
}
