/*
 * Narrows the questions model to a category taken from the settings provider. shouldRefreshModel
 * re-reads that static category on each refresh and forces a reload when it changes. It also
 * resets currentCategory to it unless a user category selection is in progress. getQuestions falls
 * back from the current category to the configured one and then to ALL_CATEGORY.
 * getCategoryQuestions uses only the configured category or ALL_CATEGORY. selectQuestion restores
 * a persisted question by its fully qualified id, or else takes the first one.
 */
package com.raldaro.wcf.components.questionanswer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.association.CategoryAssociation;
import com.raldaro.wcf.core.module.association.QuestionAssociation;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class MiniViewerQuestionsModel extends QuestionsModel {

    private static final Log LOG = LogFactory.getLog(MiniViewerQuestionsModel.class);
    /**
     * The category last returned by the settings provider, which is null when none is configured.
     */
    protected CategoryAssociation configuredCategory;
    /**
     * The category from the previous refresh check, compared with configuredCategory to detect a
     * change.
     */
    protected CategoryAssociation cachedCategory;
    /**
     * Set by MiniViewer.processSelectCategory while a user category selection is in progress.
     */
    protected boolean settingCategory;

    public MiniViewerQuestionsModel(@NotNull QuestionSettingsProvider provider) {
        super(provider);
    }

    /**
     * @see com.raldaro.wcf.components.questionanswer.QuestionsModel#selectQuestion(com.raldaro.wcf.core.component.ComponentContext)
     */
    protected void selectQuestion(@NotNull ComponentContext componentContext) {
        // The first question is whatever the set's iterator yields first.
        firstQuestion = currentQuestions.isEmpty() ? null :
            currentQuestions.iterator().next();
        QuestionAssociation previous = currentQuestion;
        currentQuestion = null;
        String ctID = settings.getPersistedQuestionID();
        if (StringUtils.isNotEmpty(ctID)) {
            for (QuestionAssociation q : currentQuestions) {
                if (q.getFullyQualifiedId().equals(ctID)) {
                    currentQuestion = q;
                    break;
                }
            }
        }
        if (currentQuestion == null) {
            currentQuestion = firstQuestion;
        }
        // Compared by reference; updateCurrentQuestion runs only when a different question object
        // is chosen.
        if (previous != currentQuestion) {
            updateCurrentQuestion(componentContext);
        }
    }

    /**
     * @see com.raldaro.wcf.components.questionanswer.QuestionsModel#getQuestions(com.raldaro.wcf.core.component.ComponentContext)
     */
    protected Set<QuestionAssociation> getQuestions(@NotNull ComponentContext componentContext) {
        // The parent's loading runs only when a refresh is flagged; otherwise the existing
        // categoryMap is reused as is.
        if (refreshModel) {
            super.getQuestions(componentContext);
        }

        if (currentCategory == null || !categoryMap.containsKey(currentCategory)) {
            if (configuredCategory != null && categoryMap.containsKey(configuredCategory)) {
                currentCategory = configuredCategory;
            } else {
                currentCategory = ALL_CATEGORY;
            }
        }
        return categoryMap.get(currentCategory);
    }

    public Set<QuestionAssociation> getCategoryQuestions(@NotNull ComponentContext componentContext) {
        CategoryAssociation category = configuredCategory != null && categoryMap.containsKey(configuredCategory) ?
            configuredCategory : ALL_CATEGORY;
        return categoryMap.get(category);
    }

    /**
     * @see com.raldaro.wcf.components.questionanswer.QuestionsModel#shouldRefreshModel(com.raldaro.wcf.core.component.ComponentContext)
     */
    protected boolean shouldRefreshModel(ComponentContext componentContext) {
        boolean shouldRefresh = super.shouldRefreshModel(componentContext);
        configuredCategory = settings.getStaticCategory(componentContext);
        // Null-safe comparison: with cached A and configured null, equals(null) is false, so a
        // refresh is forced and the cache becomes null.
        if (cachedCategory == null ? configuredCategory != null : !cachedCategory.equals(configuredCategory)) {
            cachedCategory = configuredCategory;
            shouldRefresh = true;
        }
        if (!settingCategory) {
            currentCategory = configuredCategory;
        }
        return shouldRefresh;
    }

    /**
     * Set true and false around a category change; see shouldRefreshModel.
     */
    protected void settingCategory(boolean isSetting) {
        settingCategory = isSetting;
    }

}
