/*
 * Keeps a fixed set of questions grouped by category, together with the current category and
 * question, a text search, the questions picked so far and an answer view that is built only when
 * needed. The constructor puts the all-questions entry first in categoryMap, then adds each
 * category the questions name. applyFilter adds a search-results entry and clearFilter removes it.
 * The two inner table models copy their rows only on refresh, so after a change of category or
 * filter they must be refreshed before their rows are read. getAnswerComponent builds a new answer
 * view only when the current question has changed since its previous call.
 */
package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.components.questionanswer.QuestionsModel;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.CategoryAssociation;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link QuestionSelectorModel} of the portal wizards: a given set of questions, in all
 * questions and in their own categories. An answer is shown in the given context, with the given
 * value as the question's primary input.
 */
public class QuestionSetSelectorModel implements QuestionSelectorModel {
    /**
     * Keeps insertion order, so the all-questions key, put first by the constructor, stays first,
     * and categories follow in the order the questions first name them; the search-results key
     * goes to the end when it is first added, and keeps its place when it is replaced.
     */
    private final Map<CategoryAssociation, Set<QuestionAssociation>> categoryMap =
            new LinkedHashMap<CategoryAssociation, Set<QuestionAssociation>>();
    /**
     * Picked questions in the order they were added; a question that is already picked is kept
     * only once.
     */
    private final Set<QuestionAssociation> selected = new LinkedHashSet<QuestionAssociation>();
    private final Context context;
    private final Object primaryValue;
    private final TableModel categoriesModel = new CategoriesTableModel();
    private final TableModel questionsModel = new QuestionsTableModel();
    /**
     * Usually a key of categoryMap, but it stays on the search-results category after clearFilter
     * removes that key, and getQuestions then gives an empty set.
     */
    private CategoryAssociation currentCategory = QuestionsModel.ALL_CATEGORY;
    private QuestionAssociation currentQuestion;
    private String filterText;
    private boolean selectAll;
    /**
     * The question that answer was built for, compared by identity; it starts null, so while the
     * current question is also null no answer is built.
     */
    private QuestionAssociation answerQuestion;
    private ViewComponent answer;

    public QuestionSetSelectorModel(@NotNull Set<QuestionAssociation> questions, @NotNull Context context, @Nullable Object primaryValue) {
        this.context = context;
        this.primaryValue = primaryValue;
        // The all-questions entry is a copy of the given set, so later changes to that set do not
        // reach the model, though each category's set holds the same question objects.
        categoryMap.put(QuestionsModel.ALL_CATEGORY, new LinkedHashSet<QuestionAssociation>(questions));
        for (QuestionAssociation question : questions) {
            for (CategoryAssociation category : question.getCategories()) {
                Set<QuestionAssociation> inCategory = categoryMap.get(category);
                if (inCategory == null) {
                    inCategory = new LinkedHashSet<QuestionAssociation>();
                    categoryMap.put(category, inCategory);
                }
                inCategory.add(question);
            }
        }
        // Starts on the first question in the given set's order, or on null when the set is empty.
        currentQuestion = questions.isEmpty() ? null : questions.iterator().next();
    }

    @NotNull
    public Map<CategoryAssociation, Set<QuestionAssociation>> getCategoryMap() {
        return categoryMap;
    }

    @NotNull
    public Set<QuestionAssociation> getQuestions(@NotNull ComponentContext componentContext) {
        // A category with no entry gives an empty set, for example the search-results category
        // after clearFilter.
        Set<QuestionAssociation> questions = categoryMap.get(currentCategory);
        return questions != null ? questions : Collections.<QuestionAssociation>emptySet();
    }

    @NotNull
    public CategoryAssociation getCurrentCategory() {
        return currentCategory;
    }

    @Nullable
    public String getFilterText() {
        return filterText;
    }

    @NotNull
    public TableModel getCategoriesModel() {
        return categoriesModel;
    }

    @NotNull
    public TableModel getQuestionsModel() {
        return questionsModel;
    }

    @Nullable
    public QuestionAssociation getCurrentQuestion() {
        return currentQuestion;
    }

    /** The answer view of the current question, made once while it stays current. */
    @Nullable
    public ViewComponent getAnswerComponent(@NotNull ComponentContext componentContext) {
        // Compares by identity, so an equal but distinct question object still causes the view to
        // be rebuilt.
        if (currentQuestion != answerQuestion) {
            answerQuestion = currentQuestion;
            View view = currentQuestion == null ? null : currentQuestion.getView();
            // Cleared first, so a question with no view gives null instead of the previous
            // question's answer.
            answer = null;
            if (view != null) {
                // Each answer gets its own context on top of the model's context; the primary
                // value is put in it, under the name of the question's primary input, only when
                // both that input and the value exist.
                Context answerContext = new SimpleContext(context);
                ContextInput primary = currentQuestion.getPrimaryContextInput();
                if (primary != null && primaryValue != null) {
                    answerContext.put(primary.getName(), primaryValue);
                }
                answer = new BaseViewComponent.SimpleBuilder(view, answerContext).build();
                // The answer's context is pushed only while initContext runs, so the component is
                // set up with its own inputs, and the caller's context stack is the same
                // afterwards.
                componentContext.pushContext(answerContext);
                answer.initContext(componentContext);
                componentContext.popContext();
            }
        }
        return answer;
    }

    /** A category that holds no questions here shows all questions; the current question moves into the category. */
    public void setCurrentCategory(@NotNull ComponentContext componentContext, @Nullable CategoryAssociation category) {
        // A null category, or one with no entry here, falls back to all questions.
        currentCategory = category != null && categoryMap.containsKey(category) ? category : QuestionsModel.ALL_CATEGORY;
        Set<QuestionAssociation> questions = getQuestions(componentContext);
        // A current question that is in the new category stays current; otherwise the first
        // question of that category becomes current. For example, with question Q3 current, a
        // switch to a category holding Q1 and Q2 makes Q1 current, and a switch to an empty
        // category makes the current question null.
        if (currentQuestion == null || !questions.contains(currentQuestion)) {
            currentQuestion = questions.isEmpty() ? null : questions.iterator().next();
        }
    }

    /**
     * No check is made that the question belongs to the current category, and null clears the
     * current question; the next getAnswerComponent call then returns null.
     */
    public void setCurrentQuestion(@NotNull ActionContext actionContext, @Nullable QuestionAssociation question) {
        currentQuestion = question;
    }

    @NotNull
    public Collection<QuestionAssociation> getSelectedQuestions() {
        return selected;
    }

    public void addSelectedQuestion(@NotNull QuestionAssociation question) {
        selected.add(question);
    }

    public void removeSelectedQuestion(@NotNull String fullyQualifiedId) {
        // Iterates over a copy so that removing from the set during the loop does not throw; every
        // picked question with that id is removed.
        for (QuestionAssociation question : new ArrayList<QuestionAssociation>(selected)) {
            if (question.getFullyQualifiedId().equals(fullyQualifiedId)) {
                selected.remove(question);
            }
        }
    }

    /**
     * Only stores the flag; nothing here changes the picked questions because of it.
     */
    public void updateSelectAllState(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    /** The questions whose text holds the filter text, ignoring case, make the search results category. */
    public void applyFilter(@NotNull ComponentContext componentContext, @Nullable String filterText) {
        // A blank text becomes null, and then every question matches. For example, "  Disk "
        // becomes "Disk" and matches the question text "disk usage"; a question with null text
        // matches only when there is no filter.
        this.filterText = StringUtils.trimToNull(filterText);
        Set<QuestionAssociation> found = new LinkedHashSet<QuestionAssociation>();
        // Searches all questions, not earlier results, so each search starts afresh instead of
        // narrowing the previous one.
        for (QuestionAssociation question : categoryMap.get(QuestionsModel.ALL_CATEGORY)) {
            String text = question.getQuestionText(componentContext);
            if (this.filterText == null || (text != null && text.toLowerCase().contains(this.filterText.toLowerCase()))) {
                found.add(question);
            }
        }
        categoryMap.put(QuestionsModel.SEARCH_RESULTS_CATEGORY, found);
    }

    /**
     * Does not change the current category; if that was the search results, getQuestions now gives
     * an empty set until the category changes.
     */
    public void clearFilter() {
        filterText = null;
        categoryMap.remove(QuestionsModel.SEARCH_RESULTS_CATEGORY);
    }

    /** The categories: column 0 the name, column 1 the order, all questions and search results first. */
    private final class CategoriesTableModel extends SimplifiedAbstractTableModel {
        /**
         * A copy of categoryMap's keys as they were at the last refresh.
         */
        private final List<CategoryAssociation> rows = new ArrayList<CategoryAssociation>();

        private CategoriesTableModel() {
            super(new String[]{"categories", "order"}, Constants.I18N);
        }

        public void refresh(@NotNull ComponentContext componentContext) {
            rows.clear();
            rows.addAll(categoryMap.keySet());
        }

        public int getRowCount(@NotNull ComponentContext componentContext) {
            return rows.size();
        }

        public Object getRowAt(int row) {
            return rows.get(row);
        }

        public int getRowIndexOf(@NotNull Object row) {
            return rows.indexOf(row);
        }

        public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
            CategoryAssociation category = rows.get(row);
            // The all-questions and search-results categories are matched by identity; their names
            // come from the I18N bundle, keyed by their ids, while every other category gives its
            // own text.
            boolean virtual = category == QuestionsModel.ALL_CATEGORY || category == QuestionsModel.SEARCH_RESULTS_CATEGORY;
            String text = virtual ? Constants.I18N.getString(componentContext.getLocale(), category.getId())
                    : category.getText(componentContext);
            if (column == 0) {
                return text;
            }
            // Sort key: a prefix of "0" for search results, "1" for all questions and "2" for the
            // rest, followed by the name, so sorting by this column lists the two fixed entries
            // first and the others by name, for example "2Network". A null name counts as "".
            return (category == QuestionsModel.SEARCH_RESULTS_CATEGORY ? "0" : virtual ? "1" : "2") + StringUtils.defaultString(text);
        }
    }

    /** The current category's questions, by their text. */
    private final class QuestionsTableModel extends SimplifiedAbstractTableModel {
        /**
         * A copy of the current category's questions as they were at the last refresh.
         */
        private final List<QuestionAssociation> rows = new ArrayList<QuestionAssociation>();

        private QuestionsTableModel() {
            super(new String[]{"questions"}, Constants.I18N);
        }

        public void refresh(@NotNull ComponentContext componentContext) {
            rows.clear();
            rows.addAll(getQuestions(componentContext));
        }

        public int getRowCount(@NotNull ComponentContext componentContext) {
            return rows.size();
        }

        public Object getRowAt(int row) {
            return rows.get(row);
        }

        public int getRowIndexOf(@NotNull Object row) {
            return rows.indexOf(row);
        }

        public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
            // Every column shows the question's text.
            return rows.get(row).getQuestionText(componentContext);
        }
    }
}
