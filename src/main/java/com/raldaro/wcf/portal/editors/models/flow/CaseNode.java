package com.raldaro.wcf.portal.editors.models.flow;

import com.raldaro.wcf.core.module.flow.Reaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A case of a choose reaction: the reaction run for one case value, or the default reaction.
 */
public abstract class CaseNode extends ReactionNode {
    private final boolean defaultCase;

    protected CaseNode(@NotNull String uniqueId, @NotNull String text, @Nullable Reaction reaction, boolean defaultCase) {
        super(uniqueId, text, reaction);
        this.defaultCase = defaultCase;
    }

    /** The case value; null for the default case and for a case whose value is not set yet. */
    @Nullable
    public abstract String getCaseValue();

    public boolean isDefaultCase() {
        return defaultCase;
    }
}
