/*
 * Wizard panel that evaluates the portlet's runtime value once, when it is built, and hands the
 * result and the question set to a selector model that a QuestionSelector child renders and edits.
 * render draws the panel summary and then the selector. processInput accepts the step only when
 * the model's current question has an answer view. getView then writes a reference to that answer
 * view into the configuration of the view given to the constructor, and returns that same view.
 * getView therefore depends on processInput having returned true first.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.data.QuestionSelector;
import com.raldaro.wcf.components.portal.data.QuestionSetSelectorModel;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.WizardPanel;

import java.io.IOException;
import java.util.Calendar;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Wizard panel that picks the question whose answer a new portlet shows for the data; the
 * answer is shown for the data as the question is chosen.
 */
public class QuestionReportletSelectorPanel extends AbstractContainer implements WizardPanel {
    private static final Log LOG = LogFactory.getLog(QuestionReportletSelectorPanel.class);
    private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    private static final String ID = "wcf.questionReportletSelector";

    private final View view;
    private final QuestionSetSelectorModel model;
    private final QuestionSelector selector;

    public QuestionReportletSelectorPanel(@NotNull ComponentContext componentContext, @NotNull String wizardPath, @NotNull View view,
                                          @NotNull RuntimeValue rv, @NotNull Set<QuestionAssociation> questions,
                                          @NotNull Calendar timeStamp) {
        super(ID, wizardPath);
        this.view = view;
        Object value = null;
        // If evaluation fails, the warning is logged and value stays null, so the panel still
        // opens with a model built without data.
        try {
            value = rv.getValue(componentContext);
        } catch (RuntimeValueException e) {
            LOG.warn("Failed to evaluate the portlet's data", e);
        }
        // The model gets a new empty SimpleContext, not the component context, together with the
        // evaluated value, which may be null.
        model = new QuestionSetSelectorModel(questions, new SimpleContext(), value);
        // The flag is false here and true in QuestionSelectorPanel, which reads a set of selected
        // questions rather than one current question.
        selector = new QuestionSelector(path, model, false, timeStamp);
        addComponent(selector);
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        PanelHelper.renderPanelSummary(renderContext, I18N.getHtmlString(renderContext.getLocale(), "questionReportletTitle"),
                I18N.getHtmlString(renderContext.getLocale(), "questionReportletHelp"), "10", false);
        selector.render(renderContext);
    }

    /** A question is needed. */
    public boolean processInput(@NotNull ComponentContext componentContext) {
        // The question and its answer view must both be present; a chosen question without a view
        // keeps the wizard on this panel.
        return model.getCurrentQuestion() != null && model.getCurrentQuestion().getView() != null;
    }

    /** The portlet view, showing the answer view of the chosen question. */
    @NotNull
    public View getView() {
        QuestionAssociation question = model.getCurrentQuestion();
        // The assert is checked only when assertions are enabled; otherwise a missing question
        // fails on the dereferences below.
        assert question != null && question.getView() != null : "a question must be chosen before the wizard finishes";
        ConfigDataObject config = view.getConfiguration();
        // The "view" entry is set from the chosen question's answer view by its fully qualified
        // id, so calling again after another choice sets the newer one.
        config.set("view", new ViewReferenceImpl(question.getView().getFullyQualifiedId()));
        return view;
    }
}
