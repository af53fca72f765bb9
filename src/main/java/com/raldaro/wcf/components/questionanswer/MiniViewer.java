/*
 * Renders a compact question browser: the current question's text, a show-answer button, previous
 * and next arrows with a "k of N" counter, and a link that opens a list of categories and
 * questions. render loads the configured category's questions into instance fields, and the
 * navigation actions then step through that snapshot and ask for only the question fragment to be
 * re-rendered. render must therefore run before any navigation action. Category and question
 * choices arrive from two LargeDataTables, and answers either open as permanent popups or render
 * through Ajax delegates kept per answer. getComponent resolves the tables and the cached
 * delegates by id so their own actions can be dispatched.
 */
package com.raldaro.wcf.components.questionanswer;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.association.CategoryAssociation;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.PopupWindow;
import com.raldaro.wcf.portal.ajax.AjaxDelegateFactory;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableSelectionModel;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.util.PortalActionScriptHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MiniViewer extends AbstractContainer {

    private static final Log LOG = LogFactory.getLog(MiniViewer.class);

    private static final String NEXT_QUESTION = "nextQuestion";
    private static final String PREVIOUS_QUESTION = "previousQuestion";

    private static final String QUESTION_PART = "questionPart";
    private static final String QUESTION_LIST_PART = "questionList";
    private static final String SHOW_ANSWER = "showAnswer";

    private static final String ANSWER_PART = "answer";
    private static final String SELECT_CATEGORY = "selectCategory";

    private static final String SELECT_QUESTION = "selectQuestion";

    /**
     * Used both as the tables' ids and as the keys getComponent matches.
     */
    private static final String CATEGORY_TABLE_ID = "qvCategoryTable";
    private static final String QUESTION_TABLE_ID = "qvQuestionTable";
    private final MiniViewerQuestionsModel model;
    private final AjaxDelegate parentComponent;
    /**
     * Snapshot filled on each render and read by the navigation actions between renders.
     */
    private List<QuestionAssociation> questions = new ArrayList<>();
    /**
     * Always set together with questions, so it equals questions.size() as of the last render.
     */
    private int questionCount;
    private QuestionAssociation currentQuestion;
    /**
     * Position of currentQuestion in questions, or -1 when there is no current question or it is
     * not in the list.
     */
    private int currentIndex;
    /**
     * Each delegate is stored twice, under the answer's id and under the delegate's GUID.
     * renderAnswer looks it up by answer id, while getComponent can find it by GUID.
     */
    private Map<String, AjaxDelegate> cachedAnswers = new HashMap<>();
    private final LargeDataTable categoryTable;
    private final LargeDataTable questionTable;
    private TableModel questionModel;
    private TableModel categoryModel;

    public MiniViewer(String id, String path, MiniViewerQuestionsModel model, AjaxDelegate parent) {
        super(id, path);
        this.model = model;
        parentComponent = parent;
        categoryTable = new LargeDataTable(getPath(), CATEGORY_TABLE_ID);
        // Column 0 holds the visible category text; column 1 is hidden but is set as the sort
        // column below, so rows are ordered by that hidden value.
        categoryModel = new QuestionsModel.CategoriesTableModel(model);
        categoryTable.getTableSupport().setContainerDivWidth("140px");
        categoryTable.setOption("onSelect", "MiniViewerList.selectCategory");
        // The path is wrapped in single quotes so the client receives it as a JavaScript string
        // literal, for example 'root/miniView'.
        categoryTable.setOption("path", '\'' + getPath() + '\'');
        LargeDataTableState cTableState = categoryTable.getTableState();
        cTableState.setShowGrid(false);
        cTableState.setModel(categoryModel);
        cTableState.setSortColumn(1);
        TableColumn column = cTableState.getColumns().get(0);
        column.setWidth("117px");
        column.setSortable(false);
        column = cTableState.getColumns().get(1);
        column.setVisible(false);
        questionTable = new LargeDataTable(getPath(), QUESTION_TABLE_ID);
        questionModel = new QuestionsModel.QuestionsTableModel(model);
        questionTable.getTableSupport().setContainerDivWidth("280px");
        questionTable.setOption("onSelect", "MiniViewerList.selectQuestion");
        questionTable.setOption("path", '\'' + getPath() + '\'');
        LargeDataTableState qTableState = questionTable.getTableState();
        qTableState.setShowGrid(false);
        qTableState.setModel(questionModel);
        qTableState.setSortColumn(0);
        qTableState.getScrollBarState().setLargeDataRowHeight(2.7, Length.Unit.em);
        column = qTableState.getColumns().get(0);
        column.setWidth("255px");
    }

    /**
     * @see com.raldaro.wcf.portal.Component#render(com.raldaro.wcf.core.component.RenderContext)
     */
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        String contextPath = renderContext.getContextPath();
        String themePath = renderContext.getTheme().getRequestUrl();
        String ext = renderContext.getUserAgent().getImageExt();
        // The list is rebuilt from the model on every render, so categories or questions changed
        // since the last render take effect here.
        questions.clear();
        questions.addAll(model.getCategoryQuestions(renderContext));
        questionCount = questions.size();
        currentQuestion = model.getCurrentQuestion();
        currentIndex = computeIndex();
        // If the stored question is absent from this category, the first question is selected and
        // written back to the model. With an empty list the index stays -1, so the counter below
        // receives 0 and 0.
        if (currentIndex < 0) {
            if (currentQuestion != null) {
                LOG.debug("Current question does not appear in the current category!");
            }
            if (!questions.isEmpty()) {
                currentIndex = 0;
                currentQuestion = questions.get(0);
                model.setCurrentQuestion(renderContext, currentQuestion);
            }
        }

        // Registers the client-side MiniViewer on the body div written next, passing the server
        // path used for later action requests.
        renderContext.getScriptOut().append("new MiniViewer('")
            .append(getGuid()).append("_componentBody").append("','")
            .append(getPath()).append("');\n");
        out.append("<div id=\"").append(getGuid()).append("_componentBody").append("\">");
        out.append("<div class=\"miniViewerContent\">");
        out.append("<img class=\"miniViewerIcon\" src=\"").append(contextPath).append(themePath)
            .append("/images/questions/questionMark").append(ext).append("\"/>");
        // The renderQuestion fragment replaces this span's content by its id, as it does the
        // spinner span below.
        out.append("<span id=\"").append(getGuid()).append("_question\">");
        String text = currentQuestion == null ? Constants.I18N.getString(renderContext.getLocale(), "noQuestions")
            : currentQuestion.getQuestionText(renderContext);
        StringEscapeUtils.escapeHtml(out, text);
        out.append("</span></div>");
        out.append("<div style=\"text-align: center\">");
        RenderUtils.renderButton(out, Constants.I18N, locale, "ShowAction", "showMe", "MiniViewer" +
            ".showAnswer(this, event)", false, new String[][]{{"style", "text-align: center"}});
        out.append("</div>");
        out.append("<div>");
        out.append("<div class=\"miniViewerSpinner\">");

        String leftArrow = themePath + "/images/questions/left.png";
        // Each arrow posts its action to this viewer's path; nextQuestion and previousQuestion
        // then answer with the question part.
        ActionScriptHandler ah = new PortalActionScriptHandler(ActionScriptHandler.Type.normal, path,
            PREVIOUS_QUESTION);
        String[][] l_attrs = {{"onclick", ah.toString()}};
        RenderUtils.renderImage(out, contextPath, leftArrow, null, "previous", "9", "9", l_attrs);
        out.append("<span id=\"").append(getGuid()).append("_spinner\">");
        // The counter is 1-based; with currentIndex 2 and five questions the message receives 3
        // and 5.
        StringEscapeUtils.escapeHtml(out, Constants.I18N.getString(locale, "kOfN",
            new Object[]{currentIndex + 1, questionCount}));
        out.append("</span>");
        String rightArrow = themePath + "/images/questions/right.png";
        ah = new PortalActionScriptHandler(ActionScriptHandler.Type.normal, path, NEXT_QUESTION);
        String[][] r_attrs = {{"onclick", ah.toString()}};
        RenderUtils.renderImage(out, contextPath, rightArrow, null, "previous", "9", "9", r_attrs);
        out.append("</div>");
        // The list link calls listQuestions on the client object registered for the body div
        // above.
        out.append("<div class=\"miniViewerList\" ").append("onclick=\"Component.forElement('").append(getGuid())
            .append("_componentBody").append("').listQuestions(event)\">");
        out.append(Constants.I18N.getString(locale, "list"));
        String imgPath = themePath + "/images/questions/list" + ext;
        RenderUtils.renderImage(out, contextPath, imgPath, null, null, "16", "16", (String[][])null);
        out.append("</div>");
        out.append("</div>");
        out.append("</div>");
    }

    /**
     * @see com.raldaro.wcf.portal.components.AbstractContainer#getComponent(String)
     */
    @Nullable
    public Component getComponent(@NotNull String componentId) {
        // Checked in this order: the two tables, then the cached answer delegates by either key,
        // then the base container.
        if (CATEGORY_TABLE_ID.equals(componentId)) {
            return categoryTable;
        } else if (QUESTION_TABLE_ID.equals(componentId)) {
            return questionTable;
        } else if (cachedAnswers.containsKey(componentId)) {
            return cachedAnswers.get(componentId);
        } else {
            return super.getComponent(componentId);
        }
    }

    /**
     * Linear search using equals that returns the first matching position, or -1 for a null or
     * absent question.
     */
    private int computeIndex() {
        if (null == currentQuestion) {
            return -1;
        }
        int index = 0;
        for (QuestionAssociation q : questions) {
            if (q.equals(currentQuestion)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @ProcessAction(NEXT_QUESTION)
    public String nextQuestion(@NotNull ActionContext actionContext) {
        // Wraps around: with 5 questions, next from index 4 goes to 0. On an empty list nothing
        // changes.
        if (questions.isEmpty()) {
            return null;
        }
        currentIndex++;
        // Relies on questionCount from the same render as questions, so the index stays within the
        // list.
        if (currentIndex >= questionCount) {
            currentIndex = 0;
        }
        currentQuestion = questions.get(currentIndex);
        // The selection is written back to the model so the next render keeps it, and only the
        // question part is re-rendered.
        model.setCurrentQuestion(actionContext, currentQuestion);
        actionContext.setPart(QUESTION_PART);
        return path;
    }

    @ProcessAction(PREVIOUS_QUESTION)
    public String previousQuestion(@NotNull ActionContext actionContext) {
        // Wraps backwards: with 5 questions, previous from index 0 goes to 4. On an empty list
        // nothing changes.
        if (questions.isEmpty()) {
            return null;
        }
        currentIndex--;
        // Stepping below 0 wraps to the last index, for example 4 when there are five questions.
        if (currentIndex < 0) {
            currentIndex = questionCount - 1;
        }
        currentQuestion = questions.get(currentIndex);
        model.setCurrentQuestion(actionContext, currentQuestion);
        actionContext.setPart(QUESTION_PART);
        return path;
    }

    @ProcessAction(SHOW_ANSWER)
    public String processShowAnswer(ActionContext actionContext) {
        // The answer belongs to the model's current question; it opens as a permanent popup under
        // the root component, and the popup's path is returned.
        ViewComponent answer = model.getAnswerComponent(actionContext);
        PopupWindow popup = parentComponent.getRootComponent().createPopupWindow(actionContext,
            answer.getView().getFullyQualifiedId(), PopupType.permanent, answer.getContext());
        return popup.getPath();
    }

    @RenderPart(QUESTION_PART)
    public void renderQuestion(@NotNull FragmentContext fragmentContext) throws IOException {
        Writer out = fragmentContext.getOut();
        Locale locale = fragmentContext.getLocale();
        // The response is an XML fragment whose two html elements target the question and spinner
        // spans by id; text is HTML-escaped inside the CDATA sections.
        fragmentContext.setContentType("text/xml; charset=UTF-8");
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n");
        out.append("<html target=\"").append(getGuid()).append("_question").append("\"><![CDATA[");
        // With no current question the question span is emptied.
        if (currentQuestion != null) {
            StringEscapeUtils.escapeHtml(out, currentQuestion.getQuestionText(fragmentContext));
        }
        out.append("]]></html>\n");
        out.append("<html target=\"").append(getGuid()).append("_spinner").append("\"><![CDATA[");
        StringEscapeUtils.escapeHtml(out, Constants.I18N.getString(locale, "kOfN",
            new Object[]{currentIndex + 1, questionCount}));
        out.append("]]></html>\n");
        out.write("</fragment>");
    }

    @RenderPart(QUESTION_LIST_PART)
    public void renderQuestionList(@NotNull FragmentContext fragmentContext) throws IOException {
        // Registers the client-side MiniViewerList on the viewerList div written below.
        fragmentContext.getScriptOut().append("new MiniViewerList('")
            .append(getGuid()).append("_viewerList").append("','")
            .append(getPath()).append("');\n");
        Writer out = fragmentContext.getOut();
        Locale locale = fragmentContext.getLocale();
        out.append("<div id=\"").append(getGuid()).append("_viewerList").append("\"")
            .append(" class=\"miniViewerQuestions\">");
        out.append("<div id=\"").append(getGuid()).append("_categories").append("\"")
            .append(" style=\"position: absolute;\">");
        out.append("<div class=\"questionTitle\">");
        StringEscapeUtils.escapeHtml(out, Constants.I18N.getString(locale, "categories"));
        out.append("</div>");
        categoryTable.render(fragmentContext);
        out.append("</div>");
        out.append("<div id=\"").append(getGuid()).append("_questions").append("\" class=\"questions\"")
            .append(" style=\"position: absolute;\">");
        out.append("<div class=\"questionTitle\">");
        StringEscapeUtils.escapeHtml(out, Constants.I18N.getString(locale, "questions"));
        out.append("</div>");
        // Refreshes both table models and sets the selection before the question table renders.
        updateTableSelection(fragmentContext);
        questionTable.render(fragmentContext);
        out.append("</div>");
        out.append("</div>");
        // Writes the script collected for this fragment, including the MiniViewerList constructor,
        // into the fragment output.
        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
    }

    /**
     * Updates the current table selection from the model.
     *
     * @param componentContext A component context.
     */
    private void updateTableSelection(@NotNull ComponentContext componentContext) {
        try {
            // A TableModelException is logged and the method continues, so the selections are
            // still updated with whatever the models hold.
            questionTable.getTableState().refreshModel(componentContext);
            categoryTable.getTableState().refreshModel(componentContext);
        } catch (TableModelException tme) {
            LOG.error(LogUtils.addViewAndUserToMessage("Impossible exception"), tme);
        }
        TableSelectionModel tsm = questionTable.getTableState().getTableSelectionModel();
        // No question row is shown as selected; only the category row matching the model's current
        // category is selected.
        tsm.clearSelection();

        tsm = categoryTable.getTableState().getTableSelectionModel();
        tsm.clearSelection();
        tsm.addSelectionIndex(categoryModel.getRowIndexOf(model.getCurrentCategory()));
    }

    @ProcessAction(SELECT_CATEGORY)
    public String processSelectCategory(ActionContext actionContext) {
        // While the flag is true, MiniViewerQuestionsModel.shouldRefreshModel does not reset
        // currentCategory to the configured category, so the user's choice survives this action.
        // The flag is cleared once the category is stored.
        model.settingCategory(true);
        // The client table sends the clicked row as "index"; a non-numeric value throws
        // NumberFormatException.
        int rowIndex = Integer.parseInt(actionContext.getParameter("index"));
        CategoryAssociation category = (CategoryAssociation)categoryModel.getRowAt(rowIndex);
        model.setCurrentCategory(actionContext, category);
        updateTableSelection(actionContext);
        model.settingCategory(false);
        // Returning null yields no path, so no part is requested for re-rendering.
        return null;
    }

    @ProcessAction(SELECT_QUESTION)
    public String processSelectQuestion(ActionContext actionContext) {
        // The clicked row becomes the model's current question, and its answer opens in a
        // permanent popup just as in processShowAnswer.
        int rowIndex = Integer.parseInt(actionContext.getParameter("index"));
        QuestionAssociation question = (QuestionAssociation)questionModel.getRowAt(rowIndex);
        model.setCurrentQuestion(actionContext, question);
        ViewComponent answer = model.getAnswerComponent(actionContext);
        PopupWindow popup = parentComponent.getRootComponent().createPopupWindow(actionContext,
            answer.getView().getFullyQualifiedId(), PopupType.permanent, answer.getContext());
        return popup.getPath();
    }

    @RenderPart(ANSWER_PART)
    public void renderAnswer(@NotNull FragmentContext fragmentContext) throws IOException {
        ViewComponent answer = model.getAnswerComponent(fragmentContext);
        // Writes nothing when the model has no answer component.
        if (answer == null) {
            return;
        }
        String answerID = answer.getId();
        AjaxDelegate ad = cachedAnswers.get(answerID);
        // A delegate is created only the first time an answer id is seen; later renders reuse it
        // and its GUID.
        if (ad == null) {
            ad = AjaxDelegateFactory.create(this, answer);
            cachedAnswers.put(answerID, ad);
            cachedAnswers.put(ad.getGuid(), ad);
        }
        Writer out = fragmentContext.getOut();
        // The wrapper div id follows the same GUID plus "_componentBody" pattern the client
        // scripts use to find component bodies.
        out.append("<div id=\"").append(ad.getGuid()).append("_componentBody").append("\">");
        ad.render(fragmentContext);
        out.append("</div>");
        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
    }
}
