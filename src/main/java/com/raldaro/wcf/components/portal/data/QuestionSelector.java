/*
 * A portal container that shows three panes, all driven by one QuestionSelectorModel: a category
 * table, a question table with a text filter, and a read-only answer view for the current
 * question. Client actions update the model, and each one then picks the fragment part to render
 * next. A click on a question, a category or a filter apply picks ANSWER_PART when the current
 * question changed, otherwise UPDATE_TABLES_PART; a filter clear always picks UPDATE_TABLES_PART.
 * Before writing output, updateTableSelection refreshes both table models and rebuilds row
 * selection from the model. updateAnswer then replaces the wrapped answer delegate whenever the
 * model hands back a different view. In multi-selection mode the question table gets checkboxes,
 * and the select-all state is kept in the model and sent to the client in an X-JSON header.
 */
package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.components.questionanswer.QuestionsModel;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.association.CategoryAssociation;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.ChildComponent;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.TimestampProvider;
import com.raldaro.wcf.portal.ajax.AjaxDelegateFactory;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilterModel;
import com.raldaro.wcf.portal.components.filter2.BaseFilterModel;
import com.raldaro.wcf.portal.components.filter2.BaseTextFilter;
import com.raldaro.wcf.portal.components.filter2.FilterActionHandler;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.filter2.FilterModel;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableSelectionModel;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QuestionSelector
    extends AbstractContainer
    implements FilterActionHandler, TimestampProvider, ChildComponent
{
    /**
     * Every instance passes this same id to the superclass; the table ids below are made distinct
     * by appending the guid instead.
     */
    public static final String ID = "fullQuestionViewer";

    private static final Log LOG = LogFactory.getLog(QuestionSelector.class);

    private static final String CATEGORY_TABLE_ID = "qvCategoryTable";

    private static final String QUESTION_TABLE_ID = "qvQuestionTable";

    private static final String ANSWER_PART = "answer";

    private static final String UPDATE_TABLES_PART = "updateTables";

    private static final String SELECT_CATEGORY = "selectCategory";

    private static final String SELECT_QUESTION = "selectQuestion";

    private static final String UPDATE_SELECT_ALL = "updateSelectAll";

    private final QuestionSelectorModel selectorModel;

    private final LargeDataTable categoryTable;

    private final LargeDataTable questionTable;

    private TableModel questionModel;

    private TableModel categoryModel;

    private final FilterForm filterForm;

    /**
     * Handed to the filter machinery through getLockObject; nothing in this class synchronizes on
     * it.
     */
    private final Object lockObject = new Object();

    /**
     * Delegate wrapping the answer view; updateAnswer suspends and drops it when the model's
     * answer view changes, and it stays null while there is no answer or no current question.
     */
    private AjaxDelegate currentAnswer;

    /**
     * The view currentAnswer was built from, compared by identity in updateAnswer to detect that
     * the model now offers a different view.
     */
    private ViewComponent currentQuestionView;

    /**
     * Child id under which getComponent exposes currentAnswer, built as ID_PREFIX followed by the
     * current question's guid; null whenever there is no answer.
     */
    private String currentQuestionID;

    private boolean multiSelection;

    /**
     * Instance initializers run after the superclass constructor, so path here holds whatever that
     * constructor assigned, and the client selectAll handler receives this container's path.
     */
    private final String[][] selectAllAttrs = {{"onclick", "QuestionViewer.selectAll(this, '" + path + "')"}};

    private final Calendar timeStamp;

    public QuestionSelector(
        @NotNull final String parentPath,
        @NotNull final QuestionSelectorModel selectorModel,
        final boolean multiSelection,
        @NotNull final Calendar timeStamp)
    {
        super(ID, parentPath);

        this.selectorModel = selectorModel;
        this.multiSelection = multiSelection;

        this.timeStamp = timeStamp;

        categoryTable = new CategoriesTable(path, CATEGORY_TABLE_ID + '_' + guid);
        categoryModel = selectorModel.getCategoriesModel();
        categoryTable.getTableSupport().setContainerDivWidth("100%");
        categoryTable.setOption("onSelect", "QuestionViewer.selectCategory");
        // The path is wrapped in single quotes so the client receives it as a JavaScript string
        // literal rather than a bare token.
        categoryTable.setOption("path", '\'' + path + '\'');

        final LargeDataTableState cTableState = categoryTable.getTableState();
        cTableState.setShowGrid(false);
        cTableState.setModel(categoryModel);
        // Sorting is by column 1, which is hidden below, while the only visible column 0 is made
        // unsortable, so the user sees a fixed order.
        cTableState.setSortColumn(1);

        TableColumn column = cTableState.getColumns().get(0);
        column.setWidth("117px");
        column.setSortable(false);

        column = cTableState.getColumns().get(1);
        column.setVisible(false);

        addComponent(categoryTable);

        questionTable = new QuestionsTable(path, QUESTION_TABLE_ID + '_' + guid);
        questionModel = selectorModel.getQuestionsModel();
        questionTable.getTableSupport().setContainerDivWidth("100%");
        questionTable.setOption("onSelect", "QuestionViewer.selectQuestion");
        questionTable.setOption("path", '\'' + path + '\'');

        final LargeDataTableState qTableState = questionTable.getTableState();
        qTableState.setRefreshOnRender(true);
        qTableState.setShowGrid(false);
        qTableState.setModel(questionModel);
        // Multi-selection shows row checkboxes, allows several selected rows and turns off column
        // resizing.
        if (multiSelection) {
            qTableState.setCheckboxVisible(true);
            qTableState.setMultiSelection(true);
            qTableState.setAllowColumnResizing(false);
        }
        qTableState.setSortColumn(0);

        qTableState.getScrollBarState().setLargeDataRowHeight(2.7, Length.Unit.em);

        column = qTableState.getColumns().get(0);
        // The question column is 22px narrower when the checkbox column is shown.
        column.setWidth(multiSelection ? "223px" : "245px");

        addComponent(questionTable);

        // Passing this as the handler makes the filter form call postHandleApplyFilter,
        // postHandleClearFilter and preFilterHandling on this container.
        filterForm = new FilterForm(path, new QuestionsFilterModel(), this);
        addComponent(filterForm);
    }

    @Nullable
    @Override
    public Component getComponent(@NotNull final String componentId)
    {
        // Requests addressed to the answer delegate's id are routed to currentAnswer; every other
        // id falls through to the regular child lookup.
        if (currentQuestionID != null && currentQuestionID.equals(componentId)) {
            return currentAnswer;
        }
        return super.getComponent(componentId);
    }

    @Override
    public void render(@NotNull final RenderContext renderContext)
        throws IOException
    {
        // Selection and answer are brought in line with the model before any output, so the
        // tables, title and answer body below all reflect the same state.
        updateTableSelection(renderContext);
        updateAnswer(renderContext);

        // Client-side QuestionViewer is bound to the element guid_componentBody and this
        // container's path; actions it posts come back to the ProcessAction handlers below.
        renderContext.getScriptOut().append("new QuestionViewer('")
            .append(getGuid()).append("_componentBody")
            .append("','").append(getPath()).append("', false);\n");

        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();

        out.append("<div class=\"questionViewer\">");

        out.append("<div id=\"").append(getGuid()).append("_categories\" class=\"categories\">");
        out.append("<div class=\"questionTitle\">");
        StringEscapeUtils.escapeHtml(out, Constants.I18N.getString(locale, "categories"));
        out.append("</div>");
        out.append("<div class=\"toolbar\">");
        out.append("<span style=\"line-height: 22px;\">&nbsp;</span>");
        out.append("</div>");
        categoryTable.render(renderContext);
        out.append("</div>");

        // Read after updateTableSelection and updateAnswer so the title matches the rendered
        // answer.
        final QuestionAssociation q = selectorModel.getCurrentQuestion();
        out.append("<div id=\"").append(getGuid()).append("_questions\" class=\"questions\">");
        out.append("<div class=\"questionTitle\">");
        StringEscapeUtils.escapeHtml(out, Constants.I18N.getString(locale, "questions"));
        out.append("</div>");
        out.append("<div class=\"toolbar\">");
        if (multiSelection) {
            // Passes the select-all state and whether the current category's question set is
            // empty, the same two values updateSelectAll later sends in the X-JSON header.
            RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "selectAll", "selectAllQuestion", null, null,
                selectorModel.isSelectAll(), selectorModel.getQuestions(renderContext).isEmpty(), selectAllAttrs);
        }
        out.append("<span style=\"width: 153px; display: inline-block; margin: 2px 0px 2px 10px\">");
        filterForm.render(renderContext);
        out.append("</span>");
        out.append("</div>");
        questionTable.render(renderContext);
        out.append("</div>");

        // The answer group holds the title element guid_answerTitle and the body element
        // guid_answer, the two targets renderAnswerPart later replaces.
        out.append("<div id=\"").append(getGuid()).append("_answerGroup\"")
            .append(" style=\"position: absolute;\">");
        out.append("<div class=\"questionTitle\" id=\"").append(getGuid()).append("_answerTitle\">");
        // With no current question the title falls back to the localized "noQuestions" text.
        final String title = q == null
            ? Constants.I18N.getString(renderContext.getLocale(), "noQuestions")
            : q.getQuestionText(renderContext);
        StringEscapeUtils.escapeHtml(out, title);
        out.append("</div>");

        out.append("<div class=\"answerContainer\">")
            .append("<div id=\"").append(getGuid()).append("_answer\">");
        renderCurrentAnswer(renderContext, out);
        out.append("</div></div>");
        out.append("</div>");
        out.append("</div>");
    }

    private void renderCurrentAnswer(
        @NotNull final RenderContext renderContext,
        @NotNull final Writer out)
        throws IOException
    {
        // With a delegate, a sizing-pane script is emitted for its view and the delegate renders
        // inside a "maximized" div; otherwise an empty placeholder div is written.
        if (currentAnswer != null) {
            final ViewComponent answerComponent = currentAnswer.getViewComponent();
            ComponentUtils.renderSizingPane(renderContext.getScriptOut(), getGuid(), "_answer", answerComponent);

            final Writer out1 = renderContext.getOut();

            out1.append("<div class=\"maximized\" id=\"").append(currentAnswer.getGuid()).append("_componentBody")
                .append("\">");
            // The answer view is pushed and read-only is set only for the delegate's render, then
            // both are undone in reverse order so later output is not rendered read-only.
            renderContext.pushViewComponent(answerComponent);
            renderContext.setReadOnly(true);
            currentAnswer.render(renderContext);
            renderContext.setReadOnly(false);
            renderContext.popViewComponent();
            out1.append("</div>");
        } else {
            out.append("<div class=\"placeholder\"></div>");
        }
    }

    @RenderPart(ANSWER_PART)
    public void renderAnswerPart(@NotNull final FragmentContext fragmentContext)
        throws IOException
    {
        // The select-all header is computed before the answer body is written.
        if (multiSelection) {
            updateSelectAll(fragmentContext);
        }
        // Syncs the delegate with the model, since the action that chose this part may have
        // changed the current question.
        updateAnswer(fragmentContext);

        final Writer out = fragmentContext.getOut();

        fragmentContext.setContentType("text/xml; charset=UTF-8");

        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n");
        // First fragment target replaces the answer body, second the title; both are wrapped in
        // CDATA so the HTML needs no XML escaping.
        out.append("<html target=\"").append(getGuid()).append("_answer\" release=\"true\"><![CDATA[");
        renderCurrentAnswer(fragmentContext, out);
        out.append("]]></html>\n");
        out.append("<html target=\"").append(getGuid()).append("_answerTitle\"><![CDATA[");
        final QuestionAssociation q = selectorModel.getCurrentQuestion();
        final String title = q == null
            ? Constants.I18N.getString(fragmentContext.getLocale(), "noQuestions")
            : q.getQuestionText(fragmentContext);
        StringEscapeUtils.escapeHtml(out, title);
        out.append("]]></html>\n");

        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);

        out.write("</fragment>");
    }

    @RenderPart(UPDATE_TABLES_PART)
    public void renderUpdateTablesPart(@NotNull final FragmentContext fragmentContext)
        throws IOException
    {
        // Unlike renderAnswerPart, this part rebuilds both tables' selection itself, so actions
        // choosing it need not call updateTableSelection first.
        updateTableSelection(fragmentContext);

        if (multiSelection) {
            updateSelectAll(fragmentContext);
        }

        fragmentContext.setContentType("text/javascript; charset=UTF-8");

        final Writer out = fragmentContext.getOut();
        fragmentContext.setContentType("text/xml; charset=UTF-8");
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n");

        final Writer scriptOut = fragmentContext.getScriptOut();
        // Asks the client component to reload both tables instead of shipping their HTML in the
        // fragment.
        scriptOut.append("Component.forElement('").append(getGuid()).append("_componentBody")
            .append("').refreshTables();\n");

        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
        out.write("</fragment>");
    }

    /**
     * Builds a small JSON object, e.g. {"isSelectAll":true, "isSelectAllDisabled":false}, where
     * disabled means the current category has no questions.
     */
    private void updateSelectAll(final FragmentContext fragmentContext)
    {
        final StringBuilder sb = new StringBuilder(64);

        sb.append("{\"isSelectAll\":").append(String.valueOf(selectorModel.isSelectAll()))
            .append(", \"isSelectAllDisabled\":")
            .append(selectorModel.getQuestions(fragmentContext).isEmpty()).append("}");
        fragmentContext.addHeader("X-JSON", sb.toString());
    }

    //
    // Handle category selection
    //
    @ProcessAction(SELECT_CATEGORY)
    public String processSelectCategory(final ActionContext actionContext)
    {
        // The "index" parameter is a row index into categoryModel; a missing or non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        final int rowIndex = Integer.parseInt(actionContext.getParameter("index"));
        final CategoryAssociation category = (CategoryAssociation) categoryModel.getRowAt(rowIndex);

        // Captured before the category changes because setCurrentCategory can change the current
        // question.
        final QuestionAssociation previousQ = selectorModel.getCurrentQuestion();

        selectorModel.setCurrentCategory(actionContext, category);

        final QuestionAssociation currentQ = selectorModel.getCurrentQuestion();

        // Null-safe inequality: null then a question counts as changed, and null then null does
        // not. Only the ANSWER_PART branch refreshes selection here, because that part's render
        // does not call updateTableSelection itself.
        if (previousQ == null ? currentQ != null : !previousQ.equals(currentQ)) {
            updateTableSelection(actionContext);
            actionContext.setPart(ANSWER_PART);
        } else {
            actionContext.setPart(UPDATE_TABLES_PART);
        }
        return path;
    }

    //
    // Handle question selection
    //
    @ProcessAction(SELECT_QUESTION)
    public String processSelectQuestion(final ActionContext actionContext)
    {
        // The index is a row in questionModel; the clicked question becomes current in both
        // selection modes.
        final int rowIndex = Integer.parseInt(actionContext.getParameter("index"));
        final QuestionAssociation question = (QuestionAssociation) questionModel.getRowAt(rowIndex);

        selectorModel.setCurrentQuestion(actionContext, question);
        // In multi-selection the clicked row's checkbox state is copied into the model, then
        // select-all is set when every row is selected, e.g. 5 rows with 5 selected indexes gives
        // true.
        if (multiSelection && question != null) {
            updateSelections(actionContext, rowIndex, question);

            final int rowCount = questionModel.getRowCount(actionContext);
            @SuppressWarnings("deprecation")
            final TableSelectionModel tsm = questionTable.getTableState().getTableSelectionModel();
            selectorModel.updateSelectAllState(rowCount == tsm.getSelectionIndexes(rowCount, actionContext).size());
        }

        // Always re-renders the answer, since a question click always updates the current
        // question.
        actionContext.setPart(ANSWER_PART);
        return path;
    }

    private void updateSelections(
        final ActionContext actionContext,
        final int rowIndex,
        @NotNull final QuestionAssociation question)
    {
        // Mirrors one table row's checked state into the model: a checked row adds the question,
        // an unchecked one removes it by fully qualified id.
        @SuppressWarnings("deprecation")
        final TableSelectionModel tsm = questionTable.getTableState().getTableSelectionModel();
        if (tsm.isSelectedIndex(rowIndex, actionContext)) {
            selectorModel.addSelectedQuestion(question);
        } else {
            selectorModel.removeSelectedQuestion(question.getFullyQualifiedId());
        }
    }

    @ProcessAction(UPDATE_SELECT_ALL)
    public String processUpdateSelectAll(final ActionContext actionContext)
    {

        // Each question's position i in the set's iteration order is used as its table row index
        // when reading the checked state.
        final Set<QuestionAssociation> questions = selectorModel.getQuestions(actionContext);
        if (!questions.isEmpty()) {
            for (int i = 0; i < questions.size(); i++) {
                updateSelections(actionContext, i, (QuestionAssociation) questions.toArray()[i]);
            }
        }
        // Select-all follows the posted checkbox field: any non-blank "selectAllQuestion" value
        // means checked, and an absent or blank one means unchecked. No part is set on this path.
        selectorModel.updateSelectAllState(StringUtils.trimToNull(actionContext.getParameter("selectAllQuestion")) != null);

        return null;
    }

    @Override
    public String postHandleApplyFilter(@NotNull final ActionContext actionContext)
        throws IOException
    {
        // The filter text is applied first, then the search-results category is selected; the
        // current question is read before and after the switch.
        selectorModel.applyFilter(actionContext, filterForm.getModel().getInputText());

        final QuestionAssociation q0 = selectorModel.getCurrentQuestion();
        selectorModel.setCurrentCategory(actionContext, QuestionsModel.SEARCH_RESULTS_CATEGORY);
        final QuestionAssociation q1 = selectorModel.getCurrentQuestion();

        // Same null-safe comparison as in processSelectCategory, with the branches reversed: an
        // unchanged question only needs the tables refreshed.
        if (q0 == null ? q1 == null : q0.equals(q1)) {
            actionContext.setPart(UPDATE_TABLES_PART);
        } else {
            updateTableSelection(actionContext);
            actionContext.setPart(ANSWER_PART);
        }

        return path;
    }

    @Override
    public void preFilterHandling() {}

    @Override
    @NotNull
    public Object getLockObject()
    {
        return lockObject;
    }

    @Override
    public String postHandleClearFilter(@NotNull final ActionContext actionContext)
        throws IOException
    {
        // Clearing returns to the "all" category and always re-renders only the tables.
        selectorModel.clearFilter();
        selectorModel.setCurrentCategory(actionContext, QuestionsModel.ALL_CATEGORY);

        actionContext.setPart(UPDATE_TABLES_PART);

        return path;
    }

    private void updateTableSelection(@NotNull final ComponentContext componentContext)
    {
        // Both table states reload from their models first, so the row scans below see current
        // rows; a TableModelException is only logged.
        try {
            questionTable.getTableState().refreshModel(componentContext);
            categoryTable.getTableState().refreshModel(componentContext);
        } catch (final TableModelException tme) {
            LOG.error(LogUtils.addViewAndUserToMessage("Impossible exception"), tme);
        }

        @SuppressWarnings("deprecation")
        TableSelectionModel tsm = questionTable.getTableState().getTableSelectionModel();
        // Selection is rebuilt from scratch each time, so the model rather than the table state is
        // the source of truth.
        tsm.clearSelection();
        if (multiSelection) {
            final Collection<QuestionAssociation> selectedQuestions = selectorModel.getSelectedQuestions();
            final int rowCount = questionModel.getRowCount(componentContext);
            // Every selected question is matched against every row by fully qualified id, costing
            // selected × rows lookups; a question found on several rows selects all of them.
            for (final QuestionAssociation selected : selectedQuestions) {
                final String qId = selected.getFullyQualifiedId();
                for (int row = 0; row < rowCount; row++) {
                    final QuestionAssociation current = (QuestionAssociation) questionModel.getRowAt(row);
                    if (current != null && current.getFullyQualifiedId().equals(qId)) {
                        tsm.addSelectionIndex(row);
                    }
                }
            }
            // Select-all is true only when every row is selected and there is at least one row, so
            // an empty category yields false rather than vacuously true.
            selectorModel.updateSelectAllState(rowCount == tsm.getSelectionIndexes(rowCount, componentContext).size() && rowCount != 0);
        } else {
            // In single-selection mode only the current question's row is selected.
            final QuestionAssociation q = selectorModel.getCurrentQuestion();
            if (q != null) {
                tsm.addSelectionIndex(questionModel.getRowIndexOf(q));
            }
        }

        tsm = categoryTable.getTableState().getTableSelectionModel();
        tsm.clearSelection();
        // Exactly one category row, the model's current category, is selected after each rebuild.
        tsm.addSelectionIndex(categoryModel.getRowIndexOf(selectorModel.getCurrentCategory()));
    }

    private void updateAnswer(@NotNull final ComponentContext componentContext)
    {
        // The view is compared by identity; a different instance suspends the old delegate even if
        // it shows the same question.
        final ViewComponent answer = selectorModel.getAnswerComponent(componentContext);
        if (answer != currentQuestionView) {
            if (currentAnswer != null) {
                currentAnswer.suspend();
            }
            currentAnswer = null;
        }

        // No answer clears all three answer fields together, so getComponent stops routing to a
        // stale delegate.
        if (answer == null) {
            currentQuestionView = null;
            currentQuestionID = null;
            return;
        }

        final QuestionAssociation currentQuestion = selectorModel.getCurrentQuestion();

        // A new delegate is created only after the old one was dropped and a current question
        // exists; an unchanged view keeps its existing delegate and id.
        if (currentAnswer == null && currentQuestion != null) {
            currentQuestionID = QuestionSelectorModel.ID_PREFIX
                + currentQuestion.getGuid();

            currentQuestionView = answer;
            currentAnswer = AjaxDelegateFactory.create(this, answer);
        }
    }

    @NotNull
    @Override
    public Calendar getTimestamp()
    {
        // Returns the Calendar instance given to the constructor.
        return timeStamp;
    }

    @Nullable
    @Override
    public Container getContainer()
    {
        // Always returns null.
        return null;
    }

    /*********************************************************************
     * Inner classes.
     */

    private static class QuestionsFilterModel
        extends BaseFilterModel
    {
        public QuestionsFilterModel()
        {
            // Plain-text filtering: regex is neither used nor allowed, and advanced mode is off
            // with no advanced model.
            super(new BaseTextFilter());
        }

        @NotNull
        @Override
        public String getSearchFieldWidth()
        {
            // Width is returned as a string, here "15".
            return "15";
        }

        @NotNull
        @Override
        public String getSearchContext(@NotNull final ComponentContext componentContext)
        {
            // The localized "questions" label names what the search applies to.
            return Constants.I18N.getString(componentContext.getLocale(), "questions");
        }

        @Override
        public boolean isRegexUsed()
        {
            return false;
        }

        @NotNull
        @Override
        public FilterModel.FilterStyle getFilterStyle()
        {
            return FilterModel.FilterStyle.text;
        }

        @Override
        public boolean isAdvancedMode()
        {
            return false;
        }

        @Override
        public boolean isRegexAllowed()
        {
            return false;
        }

        @NotNull
        @Override
        public String getFilterJSClassName()
        {
            // Name of the client-side script class that drives this filter.
            return "QuestionsFilter";
        }

        @Override
        public void addJSOptions(@NotNull final List<Pair<String, String>> options)
        {
        }

        @Nullable
        @Override
        public AdvancedFilterModel getAdvancedFilterModel()
        {
            return null;
        }
    }

    private static class QuestionsTable
        extends LargeDataTable
    {
        /**
         * @param parentPath the parent path
         * @param id         the id
         */
        private QuestionsTable(final String parentPath, @NotNull final String id)
        {
            super(parentPath, id);
        }

        @Override
        protected void addBodyCellStyleClasses(
            @NotNull final ComponentContext componentContext,
            @NotNull final Set<String> classes,
            @NotNull final StringBuilder styles,
            final int row, final int column) throws IOException
        {
            // The superclass styles are applied first; cells in the selector column are then
            // top-aligned.
            super.addBodyCellStyleClasses(componentContext, classes, styles, row, column);
            if (column == TableState.SELECTOR_COLUMN_INDEX) {
                styles.append("vertical-align: top;");
            }
        }
    }

    private static class CategoriesTable
        extends LargeDataTable
    {
        private CategoriesTable(@NotNull final String parentPath, @NotNull final String id)
        {
            super(parentPath, id);
        }

        /**
         * Adds styles and classes for each row, separating the 'My Questions' as a new category
         * <p/>
         * {@inheritDoc}
         */
        @Override
        protected void addTableRowClassesAndStyles(
            @NotNull final Set<String> classes,
            @NotNull final StringBuilder styles,
            final int row, @NotNull final ComponentContext componentContext)
        {
            // The superclass classes are applied first; this override can only add the
            // "categorySeparator" class.
            super.addTableRowClassesAndStyles(classes, styles, row, componentContext);

            final LargeDataTableState tState = getTableState();
            // The row is an unsorted index, so the entry is read from the original model; it is
            // compared by identity against the shared category constants.
            final CategoryAssociation association = (CategoryAssociation) tState.getOriginalModel().getRowAt(row);

            boolean addBottomBorder = false;
            if (association == QuestionsModel.SEARCH_RESULTS_CATEGORY) {
                addBottomBorder = true;
            } else if (association == QuestionsModel.MY_CATEGORY) {
                // The "my" category gets a separator only when another row follows it in display
                // order and that row is not the search-results row, which draws its own separator.
                // For example, sorted position 3 of 5 rows checks position 4 and maps it back to
                // its unsorted index.
                final int sortedRow = tState.getSortedRow(row);
                final int nextSortedRowIndex = sortedRow + 1;
                if (nextSortedRowIndex < tState.getModel().getRowCount(componentContext)) {
                    final int nextUnsortedRowIndex = tState.getUnsortedRow(nextSortedRowIndex);
                    final CategoryAssociation nextAssociation = (CategoryAssociation) tState.getOriginalModel().getRowAt(nextUnsortedRowIndex);
                    if (nextAssociation != QuestionsModel.SEARCH_RESULTS_CATEGORY) {
                        addBottomBorder = true;
                    }
                }
            }

            if (addBottomBorder) {
                classes.add("categorySeparator");
            }
        }
    }
}
