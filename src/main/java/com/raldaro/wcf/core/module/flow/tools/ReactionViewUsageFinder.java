/*
 * Finds, and optionally rewrites, references to the calling definition in the view ids of dwell,
 * next-page, new-window and popup reactions and in a next-page reaction's restart id. Context
 * processing is turned off, so only these ids are compared. After checking, each visit falls
 * through to the base class to walk nested reactions such as onViewNotFound and onMissingInputs.
 */
package com.raldaro.wcf.core.module.flow.tools;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.flow.DwellReaction;
import com.raldaro.wcf.core.module.flow.NewWindowReaction;
import com.raldaro.wcf.core.module.flow.NextPageReaction;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ShowViewReaction;
import com.raldaro.wcf.services.usage.Usage;

import java.io.IOException;
import java.util.Set;

public class ReactionViewUsageFinder extends ReactionUsageFinder {
    public ReactionViewUsageFinder(Entity callingDefinition, Entity replacementEntity, DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        super(callingDefinition, replacementEntity, usageInfo, usageInfos);
    }

    @Override // empty implementation
    protected void processContext(Reaction reaction) {
    }

    @Override
    public void visit(DwellReaction reaction) throws IOException {
        if (checkView(reaction)) return;

        super.visit(reaction);
    }

    @Override
    public void visit(NextPageReaction reaction) throws IOException {
        if (checkView(reaction)) return;

        // The restart id is checked only if the view id check did not end the visit; with a
        // replacement, both ids are rewritten when both match.
        if(callingDefinition.getFullyQualifiedId().equals(reaction.getRestartId())) {
            if (replacementEntity != null) {
                reaction.setRestartId(replacementEntity.getFullyQualifiedId());
            }
            found = true;
            if (isDoneFinding()) {
                return;
            }
        }
        super.visit(reaction);
    }

    @Override
    public void visit(NewWindowReaction reaction) throws IOException {
        if (checkView(reaction)) return;

        super.visit(reaction);
    }

    @Override
    public void visit(PopupReaction reaction) throws IOException {
        if (checkView(reaction)) return;

        super.visit(reaction);
    }

    /**
     * Returns true only for a search-only match, telling the caller to stop; in replacement mode
     * it rewrites the view id and returns false so nested reactions are still visited.
     */
    private boolean checkView(ShowViewReaction reaction) {
        if(reaction.getViewId().equals(callingDefinition.getFullyQualifiedId())) {
            if (replacementEntity != null) {
                reaction.setViewId(replacementEntity.getFullyQualifiedId());
            }
            found = true;
            if (isDoneFinding()) {
                return true;
            }
        }
        return false;
    }

}
