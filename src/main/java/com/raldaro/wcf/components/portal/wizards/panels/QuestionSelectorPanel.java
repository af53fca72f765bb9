/*
 * Wizard panel whose checkbox selector lets the user pick several questions from the given set,
 * and which turns each picked question's answer view into a window appended to the generated
 * composite view. The selector model is built over a SimpleContext made from the component
 * context's context, with no value. processInput refuses an empty selection, then gathers the
 * existing window ids so that each new window gets the first free id of the form w1, w2 and so on.
 * addedViewIds lives as long as the panel, so a repeated processInput call does not add a second
 * window for a view this panel already added.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.data.QuestionSelector;
import com.raldaro.wcf.components.portal.data.QuestionSetSelectorModel;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.view.impl.WindowImpl;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.WizardPanel;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Panel of the question report wizard: the questions whose answers the new report shows, one
 * window each, in the order they are checked.
 */
public class QuestionSelectorPanel extends AbstractContainer implements WizardPanel {
    private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    private static final String ID = "wcf.questionSelector";

    private final CompositeView generatedView;
    private final QuestionSetSelectorModel model;
    private final QuestionSelector selector;
    /**
     * Fully qualified ids of the answer views this panel has already turned into windows; it is
     * kept across processInput calls.
     */
    private final Set<String> addedViewIds = new HashSet<String>();

    public QuestionSelectorPanel(@NotNull ComponentContext componentContext, @NotNull String wizardPath, @NotNull CompositeView generatedView,
                                 @NotNull Set<QuestionAssociation> questions, @NotNull Calendar timeStamp) {
        super(ID, wizardPath);
        this.generatedView = generatedView;
        model = new QuestionSetSelectorModel(questions, new SimpleContext(componentContext.getContext()), null);
        selector = new QuestionSelector(path, model, true, timeStamp);
        addComponent(selector);
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        PanelHelper.renderPanelSummary(renderContext, I18N.getHtmlString(renderContext.getLocale(), "questionSelectorTitle"),
                I18N.getHtmlString(renderContext.getLocale(), "questionSelectorHelp"), "10", false);
        selector.render(renderContext);
    }

    /** Each checked question's answer view becomes a window of the report; one question is needed. */
    public boolean processInput(@NotNull ComponentContext componentContext) {
        if (model.getSelectedQuestions().isEmpty()) {
            return false;
        }
        // Ids of all windows the generated view already has, including any this panel added on an
        // earlier call, so that new ids never clash with them.
        Set<String> ids = new HashSet<String>();
        if (generatedView.getWindows() != null) {
            for (Window window : generatedView.getWindows()) {
                ids.add(window.getId());
            }
        }
        // i is shared by the whole loop, so ids only rise: with w1 and w3 taken, the first new
        // window gets w2, and the next skips w3 and gets w4.
        int i = 0;
        for (QuestionAssociation question : model.getSelectedQuestions()) {
            // Questions without an answer view are skipped, and add returns false for a view added
            // before, so each answer view gets at most one window.
            if (question.getView() != null && addedViewIds.add(question.getView().getFullyQualifiedId())) {
                while (ids.contains("w" + ++i)) {
                    // the id is taken
                }
                // The window has an empty size and a window configuration created for the
                // generated view's component id.
                WindowImpl window = new WindowImpl("w" + i, question.getView().getFullyQualifiedId(), Size.EMPTY_SIZE,
                        ConfigDataUtils.createWindowConfig(generatedView.getComponentId()));
                generatedView.addWindow(window, null);
            }
        }
        // True even when every selected question was skipped, for lacking a view or for having
        // been added already.
        return true;
    }
}
