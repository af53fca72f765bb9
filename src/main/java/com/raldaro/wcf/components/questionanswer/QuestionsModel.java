/*
 * Holds the state behind a question viewer. update is the entry point: shouldRefreshModel compares
 * the provider's domains and activities with the cached ones, getQuestions rebuilds categoryMap
 * when a refresh is pending and returns the current category's questions, and selectQuestion
 * settles the current question and writes its id back to the provider. buildCategories scans every
 * module's question associations and filters them by the cached domains, the cached activities and
 * the context inputs. The answer component is cached per current question, and both nested table
 * models read categoryMap and currentQuestions directly, so they show the state of the last
 * update.
 */
package com.raldaro.wcf.components.questionanswer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Activity;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.CategoryAssociation;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The questions a question viewer offers: those of the modules whose domain and activity the
 * settings name and whose inputs the context satisfies, grouped by category, with the virtual
 * categories of all questions, the user's own module's questions, the favourites and the search
 * results; the current category and question, and the view component that answers the question.
 */
public class QuestionsModel {

    /**
     * Each virtual category is its own anonymous instance, found in maps only by identity, so a
     * module category with the same id never matches one.
     */
    public static final CategoryAssociation ALL_CATEGORY = virtualCategory("allCategory");
    public static final CategoryAssociation MY_CATEGORY = virtualCategory("myCategory");
    public static final CategoryAssociation FAVOURITES_CATEGORY = virtualCategory("favouritesCategory");
    public static final CategoryAssociation SEARCH_RESULTS_CATEGORY = virtualCategory("searchResultsCategory");

    /** A category of no module: it equals only itself (module categories compare by module, id and label, which it lacks). */
    private static CategoryAssociation virtualCategory(String id) {
        return new CategoryAssociation(false, id) {
            @Override
            public boolean equals(Object o) {
                // Identity equality, paired with the identity hash code below, keeps these
                // instances usable as keys in categoryMap.
                return this == o;
            }

            @Override
            public int hashCode() {
                return System.identityHashCode(this);
            }
        };
    }

    /** The virtual categories, in the order they are listed before the module's categories. */
    private static final List<CategoryAssociation> VIRTUAL_CATEGORIES =
            java.util.Arrays.asList(SEARCH_RESULTS_CATEGORY, ALL_CATEGORY, FAVOURITES_CATEGORY, MY_CATEGORY);

    protected final QuestionSettingsProvider settings;
    /**
     * Insertion order is display order: buildCategories puts the virtual categories in before the
     * module categories.
     */
    protected final Map<CategoryAssociation, Set<QuestionAssociation>> categoryMap = new LinkedHashMap<CategoryAssociation, Set<QuestionAssociation>>();
    /** The questions by guid. */
    protected final Map<String, QuestionAssociation> questionIDMap = new HashMap<String, QuestionAssociation>();
    /**
     * The favourites outlive rebuilds; only the shown subset under FAVOURITES_CATEGORY is
     * recomputed from them.
     */
    protected final Set<QuestionAssociation> favourites = new LinkedHashSet<QuestionAssociation>();
    /**
     * Never null after update, which replaces a null result with an empty set.
     */
    protected Set<QuestionAssociation> currentQuestions = Collections.emptySet();
    protected QuestionAssociation currentQuestion;
    protected QuestionAssociation firstQuestion;
    protected CategoryAssociation currentCategory;
    /**
     * Starts true so the first update builds the categories.
     */
    protected boolean refreshModel = true;
    /**
     * The settings seen at the last check; buildCategories filters by these caches, not by asking
     * the provider again.
     */
    protected Set<DomainAssociation> cachedDomains = Collections.emptySet();
    protected List<Activity> cachedActivities = Collections.emptyList();
    protected String filterText;
    private ViewComponent answerComponent;
    private QuestionAssociation answerQuestion;

    public QuestionsModel(@NotNull QuestionSettingsProvider provider) {
        this.settings = provider;
    }

    /** Rebuilds the model for a new context. */
    public void contextInitialize(@NotNull ComponentContext componentContext) {
        // Forces a rebuild even when the domains and activities are unchanged.
        refreshModel = true;
        update(componentContext);
    }

    /** Rebuilds the questions when the settings changed, and selects the current question among them. */
    public void update(@NotNull ComponentContext componentContext) {
        // shouldRefreshModel also replaces the caches, so it must run before getQuestions, which
        // builds from them.
        if (shouldRefreshModel(componentContext)) {
            refreshModel = true;
        }
        currentQuestions = getQuestions(componentContext);
        if (currentQuestions == null) {
            currentQuestions = Collections.emptySet();
        }
        // The pending refresh is consumed here, after getQuestions has used it, so each refresh
        // builds once.
        refreshModel = false;
        selectQuestion(componentContext);
    }

    /** True when the domains or activities the settings give have changed since the last build. */
    protected boolean shouldRefreshModel(ComponentContext componentContext) {
        Set<DomainAssociation> domains = settings.getDomains(componentContext);
        List<Activity> activities = settings.getActivities(componentContext);
        domains = domains != null ? domains : Collections.<DomainAssociation>emptySet();
        activities = activities != null ? activities : Collections.<Activity>emptyList();
        // Domains are compared as sets, but activities as lists, so the same activities in another
        // order count as a change and trigger a rebuild.
        boolean changed = !domains.equals(cachedDomains) || !activities.equals(cachedActivities);
        cachedDomains = domains;
        cachedActivities = activities;
        return refreshModel || changed;
    }

    /** Rebuilds the categories when a refresh is pending, and returns the current category's questions. */
    protected Set<QuestionAssociation> getQuestions(@NotNull ComponentContext componentContext) {
        if (refreshModel) {
            buildCategories(componentContext);
        }
        // A category dropped by a rebuild, or none chosen yet, falls back to ALL_CATEGORY, which
        // every build inserts.
        if (currentCategory == null || !categoryMap.containsKey(currentCategory)) {
            currentCategory = ALL_CATEGORY;
        }
        return categoryMap.get(currentCategory);
    }

    protected void buildCategories(@NotNull ComponentContext componentContext) {
        // Domains are matched by fully qualified id against each question's domain id.
        Set<String> domainIds = new HashSet<String>();
        for (DomainAssociation domain : cachedDomains) {
            domainIds.add(domain.getFullyQualifiedId());
        }
        Module workingModule = componentContext.getWorkingModule();

        // Both maps are cleared before the scan, so questions from the previous build do not
        // linger.
        categoryMap.clear();
        questionIDMap.clear();
        Set<QuestionAssociation> all = new LinkedHashSet<QuestionAssociation>();
        Set<QuestionAssociation> mine = new LinkedHashSet<QuestionAssociation>();
        Map<CategoryAssociation, Set<QuestionAssociation>> categories = new LinkedHashMap<CategoryAssociation, Set<QuestionAssociation>>();
        for (Module module : ModuleManager.getModules()) {
            for (Association association : module.getAssociations()) {
                if (!(association instanceof QuestionAssociation)) {
                    continue;
                }
                QuestionAssociation question = (QuestionAssociation) association;
                // An empty domain set means no domain filter.
                if (!domainIds.isEmpty() && !domainIds.contains(question.getDomainID())) {
                    continue;
                }
                // An empty activity list means no activity filter, and a question with no activity
                // always passes it.
                if (!cachedActivities.isEmpty() && question.getActivity() != null && !cachedActivities.contains(question.getActivity())) {
                    continue;
                }
                if (!question.areInputsSatisfied(componentContext.getContext())) {
                    continue;
                }
                all.add(question);
                questionIDMap.put(question.getGuid(), question);
                // The working module is matched by identity.
                if (module == workingModule) {
                    mine.add(question);
                }
                // A question goes into every category it names; each category keeps its questions
                // in first-seen order.
                for (CategoryAssociation category : question.getCategories()) {
                    Set<QuestionAssociation> questions = categories.get(category);
                    if (questions == null) {
                        questions = new LinkedHashSet<QuestionAssociation>();
                        categories.put(category, questions);
                    }
                    questions.add(question);
                }
            }
        }

        // A copy is trimmed so the favourites themselves survive: favourites {Q1, Q2} with listed
        // questions {Q2, Q3} show {Q2}, and Q1 shows again after a build that lists it.
        Set<QuestionAssociation> favouritesShown = new LinkedHashSet<QuestionAssociation>(favourites);
        favouritesShown.retainAll(all);
        // The search results category exists only while a filter is set, and is inserted first so
        // it is listed first.
        if (filterText != null) {
            categoryMap.put(SEARCH_RESULTS_CATEGORY, search(componentContext, all, filterText));
        }
        categoryMap.put(ALL_CATEGORY, all);
        categoryMap.put(FAVOURITES_CATEGORY, favouritesShown);
        categoryMap.put(MY_CATEGORY, mine);
        // Module categories follow the four virtual ones; being compared by identity, the virtual
        // ones cannot collide with them.
        categoryMap.putAll(categories);
    }

    /** The questions whose text holds the filter text, ignoring case. */
    private static Set<QuestionAssociation> search(ComponentContext componentContext, Set<QuestionAssociation> questions, String text) {
        Set<QuestionAssociation> found = new LinkedHashSet<QuestionAssociation>();
        // Both sides are lowercased in the context's locale, so the filter "Sales" matches "Top
        // sales by region".
        String lowerText = text.toLowerCase(componentContext.getLocale());
        for (QuestionAssociation question : questions) {
            String questionText = question.getQuestionText(componentContext);
            // A question without text never matches.
            if (questionText != null && questionText.toLowerCase(componentContext.getLocale()).contains(lowerText)) {
                found.add(question);
            }
        }
        return found;
    }

    /** Keeps the current question while it is listed, else the persisted one, else the first. */
    protected void selectQuestion(@NotNull ComponentContext componentContext) {
        // Recomputed on every call as the first question in iteration order, or null for an empty
        // category.
        firstQuestion = currentQuestions.isEmpty() ? null : currentQuestions.iterator().next();
        // The current question is kept as long as the current category still lists it.
        if (currentQuestion != null && currentQuestions.contains(currentQuestion)) {
            return;
        }
        QuestionAssociation previous = currentQuestion;
        currentQuestion = null;
        String persistedId = settings.getPersistedQuestionID();
        if (persistedId != null) {
            for (QuestionAssociation question : currentQuestions) {
                // The persisted id is the fully qualified id, which is the form
                // updateCurrentQuestion stores.
                if (question.getFullyQualifiedId().equals(persistedId)) {
                    currentQuestion = question;
                    break;
                }
            }
        }
        if (currentQuestion == null) {
            currentQuestion = firstQuestion;
        }
        // The provider is told only when the choice actually changed, compared by reference.
        if (previous != currentQuestion) {
            updateCurrentQuestion(componentContext);
        }
    }

    /** Records the new current question in the settings. */
    protected void updateCurrentQuestion(@NotNull ComponentContext componentContext) {
        // A null question stores null, clearing the persisted id.
        settings.setPersistedQuestionID(currentQuestion != null ? currentQuestion.getFullyQualifiedId() : null);
    }

    public QuestionAssociation getCurrentQuestion() {
        return currentQuestion;
    }

    public CategoryAssociation getCurrentCategory() {
        return currentCategory;
    }

    public void setCurrentCategory(@NotNull ComponentContext componentContext, CategoryAssociation category) {
        // The category is not checked here; an unknown one falls back to ALL_CATEGORY inside
        // update.
        currentCategory = category;
        update(componentContext);
    }

    public void setCurrentQuestion(@NotNull ComponentContext componentContext, @Nullable QuestionAssociation question) {
        // The question is not checked against the current category's list, so a later update may
        // replace it.
        if (question != currentQuestion) {
            currentQuestion = question;
            updateCurrentQuestion(componentContext);
        }
    }

    /** The questions that share a category with the current one. */
    public List<QuestionAssociation> getRelatedQuestions(@NotNull ComponentContext componentContext) {
        // Related questions come from the last build's categories, in category order and then
        // question order, with the current question removed.
        Set<QuestionAssociation> related = new LinkedHashSet<QuestionAssociation>();
        if (currentQuestion != null) {
            for (CategoryAssociation category : currentQuestion.getCategories()) {
                Set<QuestionAssociation> questions = categoryMap.get(category);
                if (questions != null) {
                    related.addAll(questions);
                }
            }
            related.remove(currentQuestion);
        }
        return new ArrayList<QuestionAssociation>(related);
    }

    /**
     * The component that shows the current question's answer view; the same one while the question
     * stays current, and null without a question or view.
     */
    @Nullable
    public ViewComponent getAnswerComponent(@NotNull ComponentContext componentContext) {
        // A new answer component is created only when the current question changes by reference. A
        // question without a view is still recorded, so its null component is not retried until
        // the question changes.
        if (currentQuestion != answerQuestion) {
            answerQuestion = currentQuestion;
            View view = currentQuestion != null ? currentQuestion.getView() : null;
            answerComponent = view == null ? null
                    : settings.createQuestionViewComponent(currentQuestion.getFullyQualifiedId(), currentQuestion.getGuid(), view.getFullyQualifiedId());
        }
        return answerComponent;
    }

    public boolean isFavourite() {
        return currentQuestion != null && favourites.contains(currentQuestion);
    }

    /**
     * The shown set is updated in place so the change appears without a rebuild.
     */
    public void addFavourite(@NotNull QuestionAssociation question) {
        favourites.add(question);
        Set<QuestionAssociation> shown = categoryMap.get(FAVOURITES_CATEGORY);
        if (shown != null) {
            shown.add(question);
        }
    }

    public void removeFavourite(@NotNull QuestionAssociation question) {
        favourites.remove(question);
        Set<QuestionAssociation> shown = categoryMap.get(FAVOURITES_CATEGORY);
        if (shown != null) {
            shown.remove(question);
        }
    }

    /** A question of the user's own module may be edited. */
    public boolean isQuestionEditable(@NotNull ComponentContext componentContext) {
        // Editable means listed under MY_CATEGORY in the last build, that is, found in the working
        // module.
        Set<QuestionAssociation> mine = categoryMap.get(MY_CATEGORY);
        return currentQuestion != null && mine != null && mine.contains(currentQuestion);
    }

    /** Lists the questions whose text holds the text in the search results category. */
    public void applyFilter(@NotNull ComponentContext componentContext, @Nullable String text) {
        // An empty text counts as no filter, so the rebuild leaves out the search results
        // category.
        filterText = text == null || text.length() == 0 ? null : text;
        refreshModel = true;
        update(componentContext);
    }

    public void clearFilter() {
        filterText = null;
        // No update runs here. If the search results were the current category, the next
        // getQuestions falls back to ALL_CATEGORY, and no rebuild adds the category back while
        // filterText is null.
        categoryMap.remove(SEARCH_RESULTS_CATEGORY);
    }

    public Set<DomainAssociation> getCachedDomains() {
        return cachedDomains;
    }

    /** The shown name of a category: the virtual ones by their i18n key, the others by their text. */
    protected static String getCategoryText(@NotNull ComponentContext componentContext, @NotNull CategoryAssociation category) {
        // contains relies on the virtual categories' identity equality.
        if (VIRTUAL_CATEGORIES.contains(category)) {
            return Constants.I18N.getString(componentContext.getLocale(), category.getId());
        }
        return category.getText(componentContext);
    }

    /**
     * The categories as table rows: column 0 the name, column 1 a hidden key that lists the virtual
     * categories first.
     */
    public static class CategoriesTableModel extends SimplifiedAbstractTableModel {
        private final QuestionsModel model;
        private final List<CategoryAssociation> rows = new ArrayList<CategoryAssociation>();

        public CategoriesTableModel(@NotNull QuestionsModel model) {
            super(new String[]{"categories", "order"}, Constants.I18N);
            this.model = model;
        }

        public void refresh(@NotNull ComponentContext componentContext) {
            rows.clear();
            // A snapshot of the category order at refresh time; later rebuilds show only after the
            // next refresh.
            rows.addAll(model.categoryMap.keySet());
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
            String text = getCategoryText(componentContext, category);
            if (column == 0) {
                return text;
            }
            // The hidden sort key gives the virtual categories "0" to "3" and the others "4" plus
            // their name: FAVOURITES_CATEGORY gives "2" and a category "Finance" gives "4Finance".
            // A missing name gives "4".
            int virtual = VIRTUAL_CATEGORIES.indexOf(category);
            return virtual >= 0 ? String.valueOf(virtual) : VIRTUAL_CATEGORIES.size() + (text != null ? text : "");
        }
    }

    /** The current category's questions as table rows of their text. */
    public static class QuestionsTableModel extends SimplifiedAbstractTableModel {
        private final QuestionsModel model;
        private final List<QuestionAssociation> rows = new ArrayList<QuestionAssociation>();

        public QuestionsTableModel(@NotNull QuestionsModel model) {
            super(new String[]{"questions"}, Constants.I18N);
            this.model = model;
        }

        public void refresh(@NotNull ComponentContext componentContext) {
            // update runs first, so the rows follow the current category and any pending rebuild.
            model.update(componentContext);
            rows.clear();
            rows.addAll(model.currentQuestions);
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
            // The single column holds the question text, so column is not consulted.
            return rows.get(row).getQuestionText(componentContext);
        }
    }
}
