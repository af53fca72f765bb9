package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.association.CategoryAssociation;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.portal.components.table.TableModel;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State behind QuestionSelector: categories, questions, the current category and question, the
 * multi-selection set, the select-all flag and the filter. QuestionSelector reads
 * getCurrentQuestion before and after setCurrentCategory and re-renders the answer only if it
 * changed. Implementations may therefore move the current question when the category changes.
 */
public interface QuestionSelectorModel
{
    /**
     * QuestionSelector names the answer component ID_PREFIX plus the current question's guid and
     * routes lookups of that id to the answer. Other ids must not start this way or they can
     * collide.
     */
    public static final String ID_PREFIX = "reportlet_";

    /**
     * Gets the categories and questions as a mapping.
     * <p/>
     * The category is the key and the set of questions for that
     * category is the value for that key in the map.
     *
     * @return the category question map, never null
     */
    @NotNull
    Map<CategoryAssociation, Set<QuestionAssociation>> getCategoryMap();

    /**
     * Gets the questions of the current category. If no question matches,
     * the set must be empty.
     *
     * @param componentContext the component context
     * @return the questions for the current category, which can be empty but not null
     */
    @NotNull
    Set<QuestionAssociation> getQuestions(@NotNull final ComponentContext componentContext);

    /**
     * Gets the currently selected category.
     *
     * @return the selected category, never null
     */
    @NotNull
    CategoryAssociation getCurrentCategory();

    /**
     * Gets the current filter text.
     *
     * @return the filter text, which can be null
     */
    @Nullable
    String getFilterText();

    /**
     * Get the categories model after filtering has been applied.
     *
     * @return the categories table model, never null.
     */
    @NotNull
    TableModel getCategoriesModel();

    /**
     * Get the question selector model. You expect the user
     * of the model to invoke {@link #getQuestions(com.raldaro.wcf.core.component.ComponentContext)} to know
     * what questions are in the model as each category has its subset
     * of questions.
     *
     * @return the question table model, never null.
     */
    @NotNull
    TableModel getQuestionsModel();

    /**
     * Gets the current question.
     *
     * @return the current question, or {@code null} if there is none.
     */
    @Nullable
    QuestionAssociation getCurrentQuestion();

    /**
     * Gets the current question rendition (as a generic ViewComponent).
     *
     * @param componentContext the component context, never null
     * @return the current question rendition (chart or table), or {@code null} if there is none.
     */
    @Nullable
    ViewComponent getAnswerComponent(@NotNull final ComponentContext componentContext);

    /**
     * Sets the current selected category.
     *
     * @param componentContext the component context, never null
     * @param category         the category, can be null
     */
    void setCurrentCategory(@NotNull final ComponentContext componentContext, @Nullable final CategoryAssociation category);

    /**
     * Sets the current selected question.
     *
     * @param actionContext the action context, never null
     * @param question      the question, can be null
     */
    void setCurrentQuestion(@NotNull final ActionContext actionContext, @Nullable final QuestionAssociation question);

    /**
     * Gets the current selected question(s).
     *
     * @return the selected question(s)
     */
    @NotNull
    Collection<QuestionAssociation> getSelectedQuestions();

    /**
     * Adds the specified question to the current selected question(s).
     *
     * @param question the question to select
     */
    void addSelectedQuestion(@NotNull final QuestionAssociation question);

    /**
     * Removes the question with the specified id from the current selected question(s).
     *
     * @param fullyQualifiedId the id of the question to remove
     */
    void removeSelectedQuestion(@NotNull final String fullyQualifiedId);

    /*
     *  Updates the select all state for multi-selection.
     */
    void updateSelectAllState(final boolean selectAll);

    /**
     * Returns true if select all is active.
     *
     */
    boolean isSelectAll();

    /**
     * Applies the filter text, which may be null. QuestionSelector then switches to
     * QuestionsModel.SEARCH_RESULTS_CATEGORY, so the filtered matches must be reachable through
     * that category.
     */
    void applyFilter(@NotNull final ComponentContext componentContext, @Nullable final String filterText);

    /**
     * Removes any filtered text and reset all filter data structures.
     */
    void clearFilter();
}
