/*
 * Walks a tree of reactions with the visitor pattern and rewrites each view-showing reaction whose
 * view id names a forward reference, so that it carries the resolved view's fully qualified id.
 * Choose, select, next-page and sequence reactions pass this same visitor to their child reactions
 * through accept, so one call on the root reaches the nested reactions those methods follow. The
 * visit methods for the other reaction kinds do nothing and do not descend into anything. The
 * visitor keeps no fields, so nothing carries over from one walk to the next.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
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

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves forward references to views in all the reactions of a flow
 * or task using reaction visitor.
 *
 */
public class ReactionViewForwardReferenceResolver implements ReactionVisitor {

    public void visit(ChooseValueReaction reaction) throws IOException {
        visitChooseReaction(reaction);
    }

    public void visit(ChooseTypeReaction reaction) throws IOException {
        visitChooseReaction(reaction);
    }

    /**
     * Both choose variants share this method. It visits the default reaction when one is set, then
     * every case reaction in the order the cases map yields its values. Case values are visited
     * without a null check.
     */
    private void visitChooseReaction(ChooseReaction reaction) throws IOException {
        Reaction defaultReaction = reaction.getDefaultReaction();
        if (defaultReaction != null) {
            defaultReaction.accept(this);
        }

        for (Reaction value : reaction.getCases().values()) {
            value.accept(this);
        }
    }

    public void visit(@NotNull ActivityManagerReaction reaction) throws IOException {
    }

    public void visit(CreateViewReaction reaction) throws IOException {
    }

    /**
     * Dwell reactions show a view, so they go through the same view-id resolution as the other
     * view-showing reactions.
     */
    public void visit(DwellReaction reaction) throws IOException {
        visitShowViewReaction(reaction);
    }

    public void visit(InvokeTaskReaction reaction) throws IOException {
    }

    public void visit(ExternalUrlReaction reaction) throws IOException {
    }

    /**
     * Only the fallback reaction, when present, is visited here.
     */
    public void visit(SelectTaggedViewReaction reaction) throws IOException {
        Reaction fallback = reaction.getFallback();
        if (fallback != null) {
            fallback.accept(this);
        }
    }

    /**
     * Only the default reaction, when present, is visited.
     */
    public void visit(SelectTypeFlowReaction reaction) throws IOException {
        Reaction defaultReaction = reaction.getDefaultReaction();
        if (defaultReaction != null) {
            defaultReaction.accept(this);
        }
    }

    /**
     * The page's own view id is resolved first, then the reaction for missing inputs is visited if
     * one is set.
     */
    public void visit(NextPageReaction reaction) throws IOException {
        visitShowViewReaction(reaction);
        Reaction onMissingInputs = reaction.getOnMissingInputs();
        if (onMissingInputs != null) {
            onMissingInputs.accept(this);
        }
    }

    public void visit(NewWindowReaction reaction) throws IOException {
        visitShowViewReaction(reaction);
    }

    public void visit(NOPReaction reaction) throws IOException {
    }

    public void visit(PopupReaction reaction) throws IOException {
        visitShowViewReaction(reaction);
    }

    /**
     * Looks the view id up through ModuleManager. If the registered view is still an
     * EntityForwardReference, it fetches the resolved view and writes that view's fully qualified
     * id back onto the reaction. An id that already names an ordinary view is left as it is.
     */
    private void visitShowViewReaction(ShowViewReaction reaction) throws IOException {
        String viewId = reaction.getViewId();
        try {
            View view = ModuleManager.getView(viewId);
            if (view instanceof EntityForwardReference) {
                View resolvedView = ModuleManager.getResolvedView(viewId);
                reaction.setViewId(resolvedView.getFullyQualifiedId());
            }
        } catch (DefinitionNotFoundException e) {
            // the view doesn't exist - let any errors be reported somewhere else.
        }
        // The not-found handler is visited even when the lookup above failed, so any view-showing
        // reactions nested in the handler are still resolved.
        Reaction onViewNotFound = reaction.getOnViewNotFound();
        if (onViewNotFound != null) {
            onViewNotFound.accept(this);
        }
    }

    public void visit(PreviousReaction reaction) throws IOException {
    }

    /**
     * Visits each step in list order, and nested sequences recurse through accept.
     */
    public void visit(SequenceReaction reaction) throws IOException {
        for (Reaction r : reaction.getReactions()) {
            r.accept(this);
        }
    }

    public void visit(ShowHelpReaction reaction) throws IOException {
    }

    public void visit(UpdateReaction reaction) throws IOException {
    }

}
