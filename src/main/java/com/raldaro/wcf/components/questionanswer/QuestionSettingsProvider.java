/*
 * Supplies the settings a questions model reads from its host view. These are the persisted
 * selected question id, the domains, activities and static category for a context, the context
 * input keys, and a factory for question view components.
 */
package com.raldaro.wcf.components.questionanswer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Activity;
import com.raldaro.wcf.core.module.association.CategoryAssociation;
import com.raldaro.wcf.core.module.association.DomainAssociation;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface QuestionSettingsProvider {

    /**
     * @return Persisted selected question id
     */
    String getPersistedQuestionID();

    /**
     * @param questionID Selected question id to persist
     */
    void setPersistedQuestionID(String questionID);

    Set<DomainAssociation> getDomains(@NotNull ComponentContext componentContext);

    List<Activity> getActivities(@NotNull ComponentContext componentContext);

    /**
     * MiniViewerQuestionsModel treats a null result as no configured category and falls back to
     * ALL_CATEGORY.
     */
    CategoryAssociation getStaticCategory(@NotNull ComponentContext componentContext);

    Set<String> getContextInputKeys();

    ViewComponent createQuestionViewComponent(@NotNull String id, @NotNull String parentID, @NotNull String parentPath);
}
