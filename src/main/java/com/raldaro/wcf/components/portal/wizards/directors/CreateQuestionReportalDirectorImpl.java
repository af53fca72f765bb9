/*
 * Lets the user pick questions for a composite view in a wizard with a single step. getFirstPanel
 * gathers the questions that every domain offers for the hosting view's context inputs and hands
 * them, the view and the time stamp to a new selector panel. The same CompositeView instance given
 * to the constructor goes to that panel and is returned by getGeneratedView. finish only sets the
 * done flag.
 */
package com.raldaro.wcf.components.portal.wizards.directors;

import com.raldaro.wcf.components.portal.wizards.panels.QuestionSelectorPanel;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.frames.CreatePortalDirector;
import com.raldaro.wcf.portal.util.DefinitionUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Single-panel director whose only panel is the question selector. Next is disabled and Finish
 * enabled, and getNextPanel always throws.
 */
public class CreateQuestionReportalDirectorImpl implements CreatePortalDirector {

    /**
     * Null until getFirstPanel runs and again after restart(); otherwise it holds the panel from
     * the latest getFirstPanel call.
     */
    private QuestionSelectorPanel selectQuestions;
    protected final String wizardPath;
    protected CompositeView generatedView;
    /**
     * May be null; then the question lookup gets an empty set of context input keys.
     */
    protected ViewComponent viewComponent;
    protected Context context = new SimpleContext();
    protected boolean done;
    /**
     * Walked on each getFirstPanel call; an empty collection gives an empty question set, but the
     * panel is still built.
     */
    private final Collection<DomainAssociation> domains;
    /**
     * Not used by this class itself; it is only passed through to the selector panel.
     */
    private final Calendar timeStamp;

    public CreateQuestionReportalDirectorImpl(@NotNull String wizardPath, @NotNull CompositeView generatedView, @Nullable ViewComponent viewComponent,
                                              @NotNull Collection<DomainAssociation> domains, @NotNull Calendar timeStamp) {
        this.wizardPath = wizardPath;
        this.generatedView = generatedView;
        this.viewComponent = viewComponent;
        this.domains = domains;
        this.timeStamp = timeStamp;
    }

    @Override
    public void restart() {
        selectQuestions = null;
    }

    @Override
    @NotNull
    public WizardPanel getFirstPanel(@NotNull ComponentContext componentContext, @NotNull String path) {
        // Questions from all domains are merged into a set, so duplicates are dropped by equals.
        Set<QuestionAssociation> questions = new HashSet<QuestionAssociation>();
        // Each domain is queried with the same key set and component context, and its results are
        // added to the shared set.
        for (DomainAssociation domain : domains) {
            // Only questions reachable from the hosting view's context inputs are offered.
            questions.addAll(DefinitionUtils.getQuestionsFromContext(domain, viewComponent == null ? Collections.<String>emptySet()
                    : viewComponent.getView().getContextInputs().keySet(), componentContext));
        }

        // The panel is rebuilt on every call; restart() only clears the reference.
        selectQuestions = new QuestionSelectorPanel(componentContext, path, generatedView, questions, timeStamp);
        return selectQuestions;
    }

    @Override
    @NotNull
    public WizardPanel getNextPanel(@NotNull ActionContext actionContext, @NotNull WizardPanel current, @NotNull String path) {
        // Next is never enabled, so a request for the next panel is unexpected and fails with the
        // id of the panel it came from.
        throw new IllegalStateException("Unknown current panel: " + current.getId());
    }

    @Override
    public boolean enableNext(@NotNull WizardPanel current) {
        return false;
    }

    @Override
    public boolean enableFinish(@NotNull WizardPanel current) {
        // Finish is offered on any panel, which here is always the selector panel.
        return true;
    }

    @Override
    public String finish(@NotNull ActionContext actionContext, @NotNull WizardPanel current) throws IOException {
        // Only marks the wizard done; the result is whatever generatedView holds.
        done = true;
        return null;
    }

    @Override
    @NotNull
    public CompositeView getGeneratedView() {
        // Returns the reference held since construction, so the caller gets the same object the
        // panel was given.
        return generatedView;
    }
}
