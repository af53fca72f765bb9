/*
 * Walks a reaction tree as a ReactionVisitor and passes each reaction's context map, with the
 * shared usageInfo and usageInfos, to the calling definition's getUsagesFromContext. Composite
 * reactions (sequences, choices, show-view reactions with fallbacks, next-page reactions with
 * missing-input handlers) process their own context first and then visit their children through
 * accept, which calls back into this visitor. Subclasses narrow the search by overriding
 * processContext and specific visit methods and by setting found. Without a replacement entity,
 * traversal stops at the first match; with one, it continues so every occurrence can be rewritten.
 */
package com.raldaro.wcf.core.module.flow.tools;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.flow.ActivityManagerReaction;
import com.raldaro.wcf.core.module.flow.ChooseReaction;
import com.raldaro.wcf.core.module.flow.ChooseTypeReaction;
import com.raldaro.wcf.core.module.flow.ChooseValueReaction;
import com.raldaro.wcf.core.module.flow.CreateViewReaction;
import com.raldaro.wcf.core.module.flow.DwellReaction;
import com.raldaro.wcf.core.module.flow.ExternalUrlReaction;
import com.raldaro.wcf.core.module.flow.InvokeTaskReaction;
import com.raldaro.wcf.core.module.flow.NOPReaction;
import com.raldaro.wcf.core.module.flow.NewWindowReaction;
import com.raldaro.wcf.core.module.flow.NextPageReaction;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.PreviousReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.SelectTaggedViewReaction;
import com.raldaro.wcf.core.module.flow.SelectTypeFlowReaction;
import com.raldaro.wcf.core.module.flow.SequenceReaction;
import com.raldaro.wcf.core.module.flow.ShowHelpReaction;
import com.raldaro.wcf.core.module.flow.ShowViewReaction;
import com.raldaro.wcf.core.module.flow.UpdateReaction;
import com.raldaro.wcf.services.usage.Usage;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ReactionUsageFinder implements ReactionVisitor {
    protected final Entity callingDefinition;
    /**
     * Passed to getUsagesFromContext on each processContext call; this class never reads it
     * itself.
     */
    protected final Set<Usage> usageInfos;
    /**
     * Mutable usage descriptor shared by all visits; its value type is overwritten before every
     * context lookup.
     */
    protected final DefinitionUsage<? extends Definition> usageInfo;
    /**
     * Null means search only; non-null puts subclasses into replacement mode and disables early
     * stopping in isDoneFinding.
     */
    protected final Entity replacementEntity;
    /**
     * Never set by this class itself; subclasses set it when they match an id, and it stays true
     * for the rest of the walk.
     */
    protected boolean found;

    public ReactionUsageFinder(Entity callingDefinition, Entity replacementEntity, DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        this.callingDefinition = callingDefinition;
        this.usageInfo = usageInfo;
        this.usageInfos = usageInfos;
        this.replacementEntity = replacementEntity;
    }

    protected void processContext(Reaction reaction) {
        Map<String, Object> context = reaction.getContext();
        // Reset on every call because usageInfo is one shared object reused for each reaction
        // visited.
        usageInfo.setValueType(DefinitionUsage.ValueUsageType.reactioncontext);
        callingDefinition.getUsagesFromContext(context, replacementEntity, usageInfo, usageInfos);
    }

    @Override
    public void visit(final ChooseValueReaction reaction) throws IOException {
        visitChooseReaction(reaction);
    }

    @Override
    public void visit(final ChooseTypeReaction reaction) throws IOException {
        visitChooseReaction(reaction);
    }

    @Override
    public void visit(CreateViewReaction reaction) {
        processContext(reaction);
    }

    @Override
    public void visit(DwellReaction reaction) throws IOException {
        visitShowViewReaction(reaction);
    }

    /**
     * Order is own context, then each case reaction in the iteration order of getCases().values(),
     * then the default reaction if present; the done check after each step skips the rest once a
     * search-only match is found.
     */
    protected void visitChooseReaction(ChooseReaction reaction) throws IOException {
        processContext(reaction);
        if (isDoneFinding()) {
            return;
        }
        for (Reaction caseReaction : reaction.getCases().values()) {
            caseReaction.accept(this);
            if (isDoneFinding()) {
                return;
            }
        }

        Reaction defaultReaction = reaction.getDefaultReaction();
        if (defaultReaction != null) {
            defaultReaction.accept(this);
        }
    }

    @Override
    public void visit(final InvokeTaskReaction reaction) throws IOException {
       processContext(reaction);
    }

    @Override
    public void visit(final ExternalUrlReaction reaction) throws IOException {
        processContext(reaction);
     }

    @Override
    public void visit(final SelectTaggedViewReaction reaction) throws IOException {
        processContext(reaction);
        if (isDoneFinding()) {
            return;
        }
        final Reaction fallback = reaction.getFallback();
        if (fallback != null) {
            fallback.accept(this);
        }
    }

    @Override
    public void visit(SelectTypeFlowReaction reaction) throws IOException {
        processContext(reaction);
        if (isDoneFinding()) {
            return;
        }
        Reaction defaultReaction = reaction.getDefaultReaction();
        if (defaultReaction != null) {
            defaultReaction.accept(this);
        }
    }


    @Override
    public void visit(NextPageReaction reaction) throws IOException {
        visitShowViewReaction(reaction);
        if (isDoneFinding()) {
            return;
        }
        // Visited after the view part, so in search-only mode a match in the view or its
        // onViewNotFound fallback skips this handler.
        Reaction onMissingInputs = reaction.getOnMissingInputs();
        if (onMissingInputs != null) {
            onMissingInputs.accept(this);
        }
    }

    @Override
    public void visit(NewWindowReaction reaction) throws IOException {
        visitShowViewReaction(reaction);
    }

    @Override
    public void visit(NOPReaction reaction) throws IOException {
        processContext(reaction);
    }

    @Override
    public void visit(PopupReaction reaction) throws IOException {
        visitShowViewReaction(reaction);
    }

    @Override
    public void visit(@NotNull ActivityManagerReaction reaction) throws IOException {
        processContext(reaction);
    }

    @Override
    public void visit(final PreviousReaction reaction) {
        processContext(reaction);
    }

    @Override
    public void visit(SequenceReaction reaction) throws IOException {
        processContext(reaction);
        if (isDoneFinding()) {
            return;
        }
        // Members are visited in list order; for example, in search-only mode a match in the
        // second of three members leaves the third unvisited.
        for(Reaction r : reaction.getReactions()) {
            r.accept(this);
            if (isDoneFinding()) {
                return;
            }            
        }
    }

    @Override
    public void visit(ShowHelpReaction reaction) throws IOException {
        processContext(reaction);
    }

    @Override
    public void visit(UpdateReaction reaction) throws IOException {
        processContext(reaction);
    }

    /**
     * Shared by the dwell, next-page, new-window and popup visits: context first, then the
     * optional onViewNotFound reaction.
     */
    private void visitShowViewReaction(ShowViewReaction reaction) throws IOException {
        processContext(reaction);
        if (isDoneFinding()) {
            return;
        }
        Reaction onViewNotFound = reaction.getOnViewNotFound();
        if (onViewNotFound != null) {
            onViewNotFound.accept(this);
        }
    }

    protected boolean isDoneFinding() {
        // Stops early only when searching; with a replacement entity the walk must reach every
        // occurrence, so this stays false even after a match.
        return found && replacementEntity == null;
    }

    public boolean isFound() {
        return found;
    }

}
