/*
 * Renders and drives a question viewer through ajax: a category table, a question table with a
 * favourite/report toolbar and a text filter, and an answer pane that embeds the ajax delegate of
 * the model's current answer view together with links to related questions. Actions from the
 * client change the shared QuestionsModel and pick a render part, which either replaces the
 * answer, title and related list or only makes the client refresh its tables. Before any output,
 * updateTableSelection and updateAnswer copy the model's state into the table selections and the
 * answer delegate. A full render records lastAnswer, and that lets later renders send only what
 * changed.
 */
package com.raldaro.wcf.components.questionanswer;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.CategoryAssociation;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.AjaxDelegateFactory;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.Wizard;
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
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.frames.CreatePortalDirector;
import com.raldaro.wcf.portal.frames.ViewComponentFrame;
import com.raldaro.wcf.portal.frames.WizardDirectorFactory;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.DefinitionUtils;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tables and the filter form are built once, in the constructor. Which question and category
 * are selected lives in the model and is copied into these components on each render or action.
 */
public class AjaxQuestionViewer extends BaseAjaxDelegate<QuestionViewer> implements FilterActionHandler
{
	private static final String SELECT_CATEGORY = "selectCategory";
	private static final String SELECT_QUESTION = "selectQuestion";
	private static final String SELECT_RELATED = "selectRelated";
	private static final String QUESTION_ID = "questionID";
	private static final String ANSWER_PART = "answer";
	private static final String UPDATE_TABLES_PART = "updateTables";
	private static final String TOGGLE_FAVOURITE = "toggleFavourite";
	private static final String FAVOURITE_PART = "favouriteAction";

	/**
	 * Each id is passed to its LargeDataTable and is also the key that getComponent matches to
	 * route requests back to that table.
	 */
	private static final String CATEGORY_TABLE_ID = "qvCategoryTable";
	private static final String QUESTION_TABLE_ID = "qvQuestionTable";

	/** The fake component id for the ajax delegate of current view component */
	private static final String CURRENT_ANSWER_ID = "qvCurrentAnswer";
	
	private static final Log LOG = LogFactory.getLog(AjaxQuestionViewer.class);
	/**
	 * Looked up once from the registry and shared by every instance. Only getReportWizard uses it.
	 */
	protected static final WizardDirectorFactory WIZARD_DIRECTOR_FACTORY
			= Registry.getInstance(WizardDirectorFactory.class);

	/** The ajax delegate of the currently visible answer, so that it can be
	 * refreshed via ajax */
	private AjaxDelegate currentAnswer;
	/** The view component of the current answer, used to detect when the
	 * answer has changed. */
	private ViewComponent currentQuestionView;
	/** The answer ajax delegate that was rendered in the last full rendering
	 * step. If it equals currentAnswer, only the changed parts of the answer
	 * need to be rendered. */
	private AjaxDelegate lastAnswer;

	/**
	 * The tables are final, while the models are assigned only in the constructor. getRowIndexOf
	 * and getRowAt on these models give the indices that the selection code and the action
	 * handlers use.
	 */
	private final LargeDataTable categoryTable;
	private final LargeDataTable questionTable;
	private TableModel questionModel;
	private TableModel categoryModel;
	private final FilterForm filterForm;

	/**
	 * Per-instance monitor, returned by getLockObject to the filter machinery.
	 */
	private final Object lockObject = new Object();
	/**
	 * Guid of the question whose answer delegate is current, so getComponent can route it as an
	 * alias for that delegate. It is set and cleared only in updateAnswer.
	 */
	private String currentQuestionID;
	/**
	 * Created by getReportWizard and read by handleAddReportal, so adding a report needs the
	 * wizard to have been built first through getComponent("wcf.createReport").
	 */
	private CreatePortalDirector reportalDirector;
	/**
	 * Built lazily by getComponent and set back to null when a report is added or cancelled.
	 */
	private Wizard createReportalWizard;
	private QuestionsModel model;

	/**
	 * Wires both tables to models over the same QuestionsModel. Column 0 of the category table
	 * gets a fixed width and cannot be sorted, and column 1 is hidden.
	 */
	public AjaxQuestionViewer(@NotNull QuestionViewer viewComponent, @NotNull Container container)
	{
		super(viewComponent, container);

		model = viewComponent.getModel();
		categoryTable = new CategoriesTable(this.path, CATEGORY_TABLE_ID);
		categoryModel = new QuestionsModel.CategoriesTableModel(model);
		categoryTable.getTableSupport().setContainerDivWidth("100%");
		categoryTable.setOption("onSelect", "QuestionViewer.selectCategory");
		// Wrapped in single quotes so that the option is emitted as a JavaScript string literal,
		// so a path a/b is sent as 'a/b'.
		categoryTable.setOption("path", '\'' + this.path + '\'');

		LargeDataTableState cTableState = categoryTable.getTableState();
		cTableState.setShowGrid(false);
		cTableState.setAllowReselection(true);
		cTableState.setModel(categoryModel);
		// Sorts by column 1, which is hidden below, while column 0 is made unsortable, so the
		// category order comes from a column the user does not see.
		cTableState.setSortColumn(1);

		TableColumn column = cTableState.getColumns().get(0);
		column.setWidth("117px");
		column.setSortable(false);

		column = cTableState.getColumns().get(1);
		column.setVisible(false);
		
		questionTable = new LargeDataTable(this.path, QUESTION_TABLE_ID);
		questionModel = new QuestionsModel.QuestionsTableModel(model);
		questionTable.getTableSupport().setContainerDivWidth("100%");
		questionTable.setOption("onSelect", "QuestionViewer.selectQuestion");
		questionTable.setOption("path", '\'' + this.path + '\'');
		questionTable.setOption("framePath", '\'' + container.getPath() + '\'');

		LargeDataTableState qTableState = questionTable.getTableState();
		// Only the question table refreshes on render. Its rows depend on the current category and
		// filter, which actions change between renders.
		qTableState.setRefreshOnRender(true);
		qTableState.setAllowReselection(true);
		qTableState.setShowGrid(false);
		qTableState.setModel(questionModel);
		qTableState.setSortColumn(0);
		qTableState.getScrollBarState().setLargeDataRowHeight(2.7, Length.Unit.em);

		column = qTableState.getColumns().get(0);
		column.setWidth("245px");

		QuestionsFilterModel filterModel = new QuestionsFilterModel();
		// Passing this as the FilterActionHandler makes apply and clear on the form call back into
		// postHandleApplyFilter and postHandleClearFilter.
		filterForm = new FilterForm(this.path, filterModel, this);
	}

	/**
	 * Both update calls run before any markup, so the selected rows and the embedded answer match
	 * the model's current state.
	 */
	@Override
	protected void renderComponent(@NotNull RenderContext renderContext) throws IOException
	{
		updateTableSelection(renderContext);
		updateAnswer(renderContext);

		// Builds the client object; for guid g, path p and a favourite question it emits new
		// QuestionViewer('g_componentBody','p',true);
		renderContext.getScriptOut().append("new QuestionViewer('").append(getGuid()).append("_componentBody").append("','").
				append(this.getPath()).
				append("',").
				append(String.valueOf(model.isFavourite())).
				append(");\n");

		Writer out = renderContext.getOut();
		Locale locale = renderContext.getLocale();
		String contextPath = renderContext.getContextPath();
		String themePath = renderContext.getTheme().getRequestUrl();
		String ext = renderContext.getUserAgent().getImageExt();

		// ---------- categories ----------
		out.append("<div class=\"questionViewer\"><div id=\"").append(getGuid())
				.append("_categories\" class=\"categories\"><div class=\"questionTitle\">")
				.append(Constants.I18N.getHtmlString(locale, "categories")).
				append("</div><div class=\"toolbar\"><span style=\"line-height: 22px;\">&nbsp;</span>");

		// The category toolbar holds only the spacer span opened above, which keeps its height in
		// line with the question toolbar.
		out.append("</div>");
		categoryTable.render(renderContext);

		out.append("</div>");
		// ---------- end categories ---------

		// ---------- questions ----------
		QuestionAssociation q = model.getCurrentQuestion();

		out.append("<div id=\"").append(getGuid()).
				append("_questions\" class=\"questions\"><div class=\"questionTitle\">").
				append(Constants.I18N.getHtmlString(locale, "questions")).
				append("</div><div class=\"toolbar\">");

		// Both favourite buttons fire the same TOGGLE_FAVOURITE action, and both pass q == null as
		// the final argument, so they depend on whether a question is selected. The report button
		// passes false.
		RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "questions/notFavorite",
				ext, "setFavourite", TOGGLE_FAVOURITE, false, q == null);
		RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "questions/favorite",
				ext, "unsetFavourite", TOGGLE_FAVOURITE, false, q == null);
		out.append("<span class=\"separator\"></span>");
		RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "questions/createReport",
				ext, "createReport", "createReport", false, false);
		out.append("<span style=\"margin-left: 6px;\">");
		filterForm.render(renderContext);
		out.append("</span>");

		out.append("</div>");
		questionTable.render(renderContext);

		out.append("</div>");
		// ---------- end questions ----------

		// ---------- answer ----------

		out.append("<div id=\"").append(getGuid()).
				append("_answerGroup\"").
				append(" style=\"position: absolute;\">");
		// The element id _answerTitle is what the fragment updates later replace with a new title.
		out.append("<div class=\"questionTitle\" id=\"").
				append(this.getGuid()).append("_answerTitle\">");
		
		// Falls back to the localized "noQuestions" text. The title is HTML-escaped because
		// question text is written straight into markup.
		String title = q == null ? Constants.I18N.getString(renderContext.getLocale(), "noQuestions") :
				q.getQuestionText(renderContext);

		StringEscapeUtils.escapeHtml(out, title);

		out.append("</div>");

		out.append("<div class=\"answerContainer\">").
				append("<div id=\"").append(getGuid()).append("_answer\">");

		// The _answer div is the target that renderAnswerPart replaces with release="true".
		renderCurrentAnswer(renderContext, out);

		out.append("</div>").append("</div>");

		out.append("<div class=\"actionZone\" style=\"position: absolute; bottom: 0px;\" id=\"").
				append(getGuid()).append("_answerActions\">");
		// The _related div is the target that both incremental paths rewrite with a fresh list.
		out.append("<div class=\"relatedQuestions\" id=\"").append(getGuid()).append("_related\">");
		renderRelatedQuestions(renderContext);
		out.append("</div>");
		out.append("</div>");
		out.append("</div>");

		// ---------- end answer ----------
		out.append("</div>");

		// Records which delegate the client now holds in full. renderComponentIfChanged compares
		// against it to decide whether a partial render is enough.
		lastAnswer = currentAnswer;
	}

	/**
	 * Writes the answer delegate inside a div whose id is the delegate's own guid plus
	 * _componentBody, or an empty placeholder when there is no answer. The wrapper goes to the
	 * context's writer and the placeholder to out. Both callers pass that same writer, so the two
	 * branches reach the same stream.
	 */
	private void renderCurrentAnswer(RenderContext renderContext, Writer out) throws IOException
	{
		if (currentAnswer != null)
		{
			ViewComponent answerComponent = currentAnswer.getViewComponent();

			// Size the answer component to the answer pane
			ComponentUtils.renderSizingPane(renderContext.getScriptOut(),
					getGuid(), "_answer", answerComponent);

			Writer answerOut = renderContext.getOut();

			answerOut.append("<div id=\"").append(currentAnswer.
					getGuid()).append("_componentBody").append("\">");

			// The answer's view component is pushed for the length of its render so that nested
			// rendering sees it as current. The push and the pop must stay paired.
			renderContext.pushViewComponent(answerComponent);
			currentAnswer.render(renderContext);
			renderContext.popViewComponent();

			answerOut.append("</div>");
		}
		else
		{
			out.append("<div class=\"placeholder\"></div>");
		}
	}

	/**
	 * Refreshes both table models and then replaces the selections with the model's current
	 * question and category. The refresh comes first so that getRowIndexOf reads rows that match
	 * what the tables show.
	 */
	private void updateTableSelection(@NotNull ComponentContext componentContext)
	{
		try
		{	
			questionTable.getTableState().refreshModel(componentContext);
			categoryTable.getTableState().refreshModel(componentContext);
		}
		catch(TableModelException tme)
		{
			// A TableModelException is only logged, and the selection below is still rebuilt from
			// the models.
			LOG.error(LogUtils.addViewAndUserToMessage("Impossible exception"), tme);
		}

		TableSelectionModel selectionModel =
				questionTable.getTableState().getTableSelectionModel();
		selectionModel.clearSelection();

		QuestionAssociation q = model.getCurrentQuestion();
		if (q != null)
		{
			// With no current question the question table keeps no selected row, while the
			// category row below is always selected.
			selectionModel.addSelectionIndex(questionModel.getRowIndexOf(q));
		}
		selectionModel = categoryTable.getTableState().getTableSelectionModel();
		selectionModel.clearSelection();
		selectionModel.addSelectionIndex(categoryModel.getRowIndexOf(model.getCurrentCategory()));
	}

	private void renderRelatedQuestions(@NotNull RenderContext renderContext) throws IOException
	{
		Writer out = renderContext.getOut();

		out.append("<span class=\"relatedQTitle\">").
				append(Constants.I18N.getHtmlString(renderContext.getLocale(), "relatedQuestions")).
						append("</span><ul class=\"relatedQList\">");

		// One handler object serves every link. setParameter overwrites questionID on each pass
		// before render, so each onclick carries its own question guid for
		// processSelectRelatedQuestion.
		ActionScriptHandler actionHandler =
				getActionScriptHandler(ActionScriptHandler.Type.normal, SELECT_RELATED);

		for (QuestionAssociation q : model.getRelatedQuestions(renderContext))
		{
			out.append("<li><a href=\"#\" onclick=\"");
			
			actionHandler.setParameter(QUESTION_ID, q.getGuid()).render(out);
			out.append("\">");
			StringEscapeUtils.escapeHtml(out, q.getQuestionText(renderContext));
			out.append("</a></li>");
		}

		out.append("</ul>");
	}

	/**
	 * Matches the answer delegate to the model's answer view, compared by identity. With A's view
	 * VA it creates delegate DA; asking again while VA is returned keeps DA; switching to B's view
	 * VB suspends and drops DA and creates DB. A null view clears the tracked view and question
	 * id.
	 */
	private void updateAnswer(@NotNull ComponentContext componentContext)
	{
		ViewComponent answer = model.getAnswerComponent(componentContext);

		if (answer != currentQuestionView)
		{
			if (currentAnswer != null)
			{
				currentAnswer.suspend();
			}

			currentAnswer = null;
		}

		if (answer == null)
		{
			currentQuestionView = null;
			currentQuestionID = null;
			return;
		}

		if (currentAnswer == null)
		{
			currentAnswer = AjaxDelegateFactory.create(this, answer);
			// Relies on the model having a current question whenever it returns an answer
			// component.
			currentQuestionID = model.getCurrentQuestion().getGuid();
			currentQuestionView = answer;
		}
	}

	/**
	 * When the client already holds the current delegate from the last full render, only deltas go
	 * out: the favourite flag, a client table refresh, the child's changed background and
	 * contents, the title and the related list. Otherwise, including when there is no answer, the
	 * whole viewer is rendered again in a fragment.
	 */
	@Override
	public void renderComponentIfChanged(@NotNull RenderContext renderContext,
			boolean maximizeBrowserPerformance) throws IOException
	{
		updateAnswer(renderContext);

		if (currentAnswer != null && lastAnswer == currentAnswer)
		{
			Writer scriptOut = renderContext.getScriptOut();
			// Same favourite script as in renderAnswerPart; for guid g it emits
			// Component.forElement('g_componentBody').setFavourite(false);
			scriptOut.append("Component.forElement('").append(getGuid()).append("_componentBody").
					append("').setFavourite(").append(Boolean.toString(model.isFavourite())).append(");\n");
			scriptOut.append("Component.forElement('").append(getGuid()).append("_componentBody").
					append("').refreshTables();\n");

			Writer out = renderContext.getOut();

			viewComponent.loadDisabledProperty(renderContext);

			// The answer is unchanged, so only render its background and contents if they changed
			ViewComponent childViewComponent = currentAnswer.getViewComponent();

			renderContext.pushViewComponent(childViewComponent);
			currentAnswer.renderBackgroundIfChanged(renderContext);
			currentAnswer.renderContentsIfChanged(renderContext, maximizeBrowserPerformance);
			renderContext.popViewComponent();

			// Each html block names the element id to replace, and its content sits in CDATA, so
			// the escaped title is not read as XML.
			out.append("<html target=\"").append(getGuid()).append("_answerTitle\"><![CDATA[");
			QuestionAssociation q = model.getCurrentQuestion();
			String title = q == null ? Constants.I18N.getString(renderContext.getLocale(), "noQuestions") :
				q.getQuestionText(renderContext);

			StringEscapeUtils.escapeHtml(out, title);
			out.append("]]></html>\n");

			out.append("<html target=\"").append(this.getGuid()).append("_related\"><![CDATA[");

			renderRelatedQuestions(renderContext);

			out.append("]]></html>\n");

			// Keep monitoring for further changes
			this.registerMonitor(renderContext);
		}
		else
		{
			renderInFragment(renderContext);
		}
	}

	/**
	 * The answer delegate is created and owned here, so it is suspended along with the viewer.
	 */
	@Override
	public void suspend()
	{
		super.suspend();

		if (currentAnswer != null)
		{
			currentAnswer.suspend();
		}
	}

	/**
	 * Routes sub-component ids to their objects. The answer is reachable by the fixed id or by the
	 * current question guid, the report wizard is built on first request, and any other id goes to
	 * the superclass.
	 */
	@Override
	@Nullable
	public Component getComponent(@NotNull String componentId)
	{
		if (CURRENT_ANSWER_ID.equals(componentId) ||
				(currentQuestionID != null && currentQuestionID.equals(componentId)))
		{
			return currentAnswer;
		}
		else if (CATEGORY_TABLE_ID.equals(componentId))
		{
			return categoryTable;
		}
		else if (QUESTION_TABLE_ID.equals(componentId))
		{
			return questionTable;
		}
		else if ("filterForm".equals(componentId))
		{
			return filterForm;
		}
		else if ("wcf.createReport".equals(componentId))
		{
			if (createReportalWizard == null)
			{
				createReportalWizard = getReportWizard();
			}

			return createReportalWizard;
		}

		return super.getComponent(componentId);
	}

	/**
	 * Answers with an XML fragment: an X-JSON header with the editable flag, then the answer
	 * (released on the client), the title and the related list, and last the collected scripts,
	 * including the favourite update added first.
	 */
	@RenderPart(ANSWER_PART)
	public void renderAnswerPart(@NotNull FragmentContext fragmentContext) throws IOException
	{
		updateAnswer(fragmentContext);
		updateEditable(fragmentContext);

		Writer scriptOut = fragmentContext.getScriptOut();
		scriptOut.append("Component.forElement('").append(getGuid()).append("_componentBody").
				append("').setFavourite(").append(Boolean.toString(model.isFavourite())).append(");\n");

		Writer out = fragmentContext.getOut();

		fragmentContext.setContentType("text/xml; charset=UTF-8");
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n");

		out.append("<html target=\"").append(this.getGuid()).append("_answer\" release=\"true\"><![CDATA[");
		renderCurrentAnswer(fragmentContext, out);
		out.append("]]></html>\n");

		out.append("<html target=\"").append(this.getGuid()).append("_answerTitle\"><![CDATA[");
		QuestionAssociation q = model.getCurrentQuestion();
		String title = q == null ? Constants.I18N.getString(fragmentContext.getLocale(), "noQuestions") :
			q.getQuestionText(fragmentContext);

		StringEscapeUtils.escapeHtml(out, title);
		out.append("]]></html>\n");

		out.append("<html target=\"").append(this.getGuid()).append("_related\"><![CDATA[");

		renderRelatedQuestions(fragmentContext);

		out.append("]]></html>\n");

		RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);
		out.write("</fragment>");
	}
	
	/**
	 * Sends the current question's editability in a header, for example {"isEditable":true}.
	 */
	private void updateEditable(FragmentContext fragmentContext)
	{
		StringBuilder sb = new StringBuilder(64);
		
		sb.append("{\"isEditable\":");
		sb.append(String.valueOf(model.isQuestionEditable(fragmentContext)));
		sb.append("}");
		fragmentContext.addHeader("X-JSON", sb.toString());
	}
	
	/**
	 * Syncs the table selections and the editable header, then sends a fragment whose only content
	 * is the script that makes the client refresh its tables.
	 */
	@RenderPart(UPDATE_TABLES_PART)
	public void renderUpdateTablesPart(@NotNull FragmentContext fragmentContext) throws IOException
	{
		updateTableSelection(fragmentContext);
		updateEditable(fragmentContext);
		
		fragmentContext.setContentType("text/javascript; charset=UTF-8");

		Writer out = fragmentContext.getOut();
		fragmentContext.setContentType("text/xml; charset=UTF-8");
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n");

		Writer scriptOut = fragmentContext.getScriptOut();
		scriptOut.append("Component.forElement('").append(getGuid()).append("_componentBody").
				append("').refreshTables();\n");

		RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
		out.write("</fragment>");
	}

	/**
	 * No body is written. The client reads the new state from the header alone, for example
	 * {"isFavourite":false}.
	 */
	@RenderPart(FAVOURITE_PART)
	public void renderFavouritePart(@NotNull FragmentContext fragmentContext) throws IOException
	{
		StringBuilder sb = new StringBuilder(64);
		
		sb.append("{\"isFavourite\":");
		sb.append(String.valueOf(model.isFavourite()));
		sb.append("}");
		fragmentContext.addHeader("X-JSON", sb.toString());
	}
	
	/**
	 * Selecting a category can change the model's current question. The previous and new questions
	 * are compared null-safely: null then Q means a change, so the answer part is sent, while null
	 * then null, or Q then an equal Q, sends only the table part. A non-numeric index makes
	 * parseInt throw NumberFormatException.
	 */
	@ProcessAction(SELECT_CATEGORY)
	public String processSelectCategory(ActionContext actionContext)
	{
		int rowIndex = Integer.parseInt(actionContext.getParameter("index"));
		CategoryAssociation category =
				(CategoryAssociation) categoryModel.getRowAt(rowIndex);
		
		QuestionAssociation previousQ = model.getCurrentQuestion();
		model.setCurrentCategory(actionContext, category);
		
		QuestionAssociation currentQ = model.getCurrentQuestion();

		if (previousQ == null ? currentQ != null : !previousQ.equals(currentQ))
		{
			updateTableSelection(actionContext);
			actionContext.setPart(ANSWER_PART);
		}
		else
		{
			actionContext.setPart(UPDATE_TABLES_PART);
		}

		return path;
	}

	/**
	 * Sets the clicked question and always answers with the answer part. Unlike the category path,
	 * updateTableSelection is not called here.
	 */
	@ProcessAction(SELECT_QUESTION)
	public String processSelectQuestion(ActionContext actionContext)
	{
		int rowIndex = Integer.parseInt(actionContext.getParameter("index"));
		QuestionAssociation question =
				(QuestionAssociation) questionModel.getRowAt(rowIndex);

		model.setCurrentQuestion(actionContext, question);

		actionContext.setPart(ANSWER_PART);

		return path;
	}

	/**
	 * Reads the model's currentQuestion field directly. With no current question it returns null
	 * and sets no part. Otherwise it flips favourite membership and replies with the favourite
	 * header.
	 */
	@ProcessAction(TOGGLE_FAVOURITE)
	public String processToggleFavourite(ActionContext actionContext)
	{
		if(model.currentQuestion != null)
		{
			if(model.isFavourite())
			{
				model.removeFavourite(model.currentQuestion);
			}
			else
			{
				model.addFavourite(model.currentQuestion);
			}

			actionContext.setPart(FAVOURITE_PART);

			return path;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Looks the question up by guid, makes it current, then checks whether the current category
	 * still shows it: the question is in that category, the category is ALL, or it is MY or
	 * FAVOURITES and that set holds the question. Example: current is SEARCH_RESULTS and the
	 * question's categories are [C1, C2], so none of these hold and C1 becomes current. With no
	 * categories, ALL is chosen.
	 */
	@ProcessAction(SELECT_RELATED)
	public String processSelectRelatedQuestion(ActionContext actionContext)
	{
		String qid = actionContext.getParameter(QUESTION_ID);
		QuestionAssociation question = model.questionIDMap.get(qid);

		model.setCurrentQuestion(actionContext, question);

		List<CategoryAssociation> categories = question.getCategories();
		CategoryAssociation current = model.getCurrentCategory();
		Map<CategoryAssociation, Set<QuestionAssociation>> catMap = model.categoryMap;

		if (!categories.contains(current) &&
				current != QuestionsModel.ALL_CATEGORY &&
				(current != QuestionsModel.MY_CATEGORY || !catMap.get(QuestionsModel.MY_CATEGORY).contains(question)) &&
				(current != QuestionsModel.FAVOURITES_CATEGORY || !catMap.get(QuestionsModel.FAVOURITES_CATEGORY).contains(question)))
		{
			current = categories.isEmpty() ? QuestionsModel.ALL_CATEGORY : categories.get(0);
			model.setCurrentCategory(actionContext, current);
		}

		updateTableSelection(actionContext);
		actionContext.setPart(ANSWER_PART);

		return path;
	}

	// ----- reportal creation -----

	@ProcessAction("addReportal")
	public String handleAddReportal(ActionContext actionContext) throws IOException
	{
		// Takes the view built by the director, gives it a default name based on "myReport" in the
		// working module, and hands it to the enclosing ViewComponentFrame. If the root's
		// container is not such a frame it returns null.
		CompositeView reportalView = reportalDirector.getGeneratedView();
		reportalView.setDisplayName(DefinitionUtils.getDefaultName(actionContext.
				getWorkingModule(), ModuleItemType.view, "myReport", actionContext.getLocale()));

		// Dropping the wizard makes the next "wcf.createReport" request build a new director and
		// wizard.
		createReportalWizard = null;

		Container frame = this.getRootComponent().getContainer();
		if (frame instanceof ViewComponentFrame)
		{
			ViewComponentFrame viewFrame = (ViewComponentFrame) frame;
			return viewFrame.updateView(actionContext, reportalView);
		}

		return null;
	}

	@ProcessAction("cancelReportal")
	public String handleCancelReportal(ActionContext actionContext)
	{
		// Cancelling only drops the wizard. reportalDirector stays until getReportWizard replaces
		// it.
		createReportalWizard = null;
		return null;
	}

	/**
	 * The report wizard is discarded after a report is created or cancelled,
	 * so a fresh one is built on the next request.
	 * @return The wizard.
	 */
	@NotNull
	private Wizard getReportWizard()
	{
		// The director's path is this path plus "/wcf.createReport", the same id the wizard is
		// created with and that getComponent answers to.
		reportalDirector = WIZARD_DIRECTOR_FACTORY.createQuestionReportalDirector(
				path + '/' + "wcf.createReport",
					ViewComponentFrame.createView("wcf.report-builder", View.Purpose.report),
					viewComponent, model.getCachedDomains(),
					this.getTimestamp());

		return new Wizard(path, "wcf.createReport", Constants.I18N, "createReport",
				"70", "40", "function(form) { form.done = true }", reportalDirector);
	}

	// ------ implements FilterActionHandler ----------

	@Override
	public String postHandleApplyFilter(@NotNull ActionContext actionContext) throws IOException
	{
		// The previous question is read after the filter is applied but before the switch to
		// search results, so the comparison covers only the effect of that category switch. An
		// unchanged question needs only the tables; a changed one syncs selection and replaces the
		// answer.
		model.applyFilter(actionContext, filterForm.getModel().getInputText());

		QuestionAssociation previousQuestion = model.getCurrentQuestion();
		model.setCurrentCategory(actionContext, QuestionsModel.SEARCH_RESULTS_CATEGORY);
		QuestionAssociation currentQuestion = model.getCurrentQuestion();

		if (previousQuestion == null ? currentQuestion == null : previousQuestion.equals(currentQuestion))
		{
			actionContext.setPart(UPDATE_TABLES_PART);
		} 
		else 
		{
			updateTableSelection(actionContext);
			actionContext.setPart(ANSWER_PART);
		}
		
		return path;
	}

	@Override
	@NotNull
	public Object getLockObject()
	{
		return lockObject;
	}

	@Override
	public void preFilterHandling()
	{
		// Do nothing.
	}

	/**
	 * Always answers with the tables part, without comparing the current question as apply does.
	 */
	@Override
	public String postHandleClearFilter(@NotNull ActionContext actionContext)
			throws IOException
	{
		model.clearFilter();
		model.setCurrentCategory(actionContext, QuestionsModel.ALL_CATEGORY);
		actionContext.setPart(UPDATE_TABLES_PART);
		return path;
	}

	// -----------------------------------------------
	protected static class QuestionsFilterModel extends BaseFilterModel
	{
		public QuestionsFilterModel()
		{
			super(new BaseTextFilter());
		}

		@Override
		@NotNull
		public String getSearchFieldWidth()
		{
			return "15";
		}

		@Override
		@NotNull
		public String getSearchContext(@NotNull ComponentContext componentContext)
		{
			return Constants.I18N.getString(componentContext.getLocale(), "questions");
		}

		@Override
		public boolean isRegexUsed()
		{
			return false;
		}

		@Override
		@NotNull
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

		@Override
		@NotNull
		public String getFilterJSClassName()
		{
			return "QuestionsFilter";
		}

		@Override
		public void addJSOptions(@NotNull List<Pair<String, String>> options)
		{
			// No JS options to add
		}

		@Override
		public AdvancedFilterModel getAdvancedFilterModel()
		{
			// Returning null matches isAdvancedMode returning false.
			return null;
		}
	}

	/**
	 * Adds a "categorySeparator" class to the SEARCH_RESULTS row, and to the MY row unless the row
	 * shown after it is SEARCH_RESULTS. Example: shown order ALL, MY, SEARCH_RESULTS gives no
	 * class on MY and the class on SEARCH_RESULTS; shown order MY, C1 gives the class on MY.
	 */
	private static class CategoriesTable extends LargeDataTable
	{

		private CategoriesTable(@NotNull String parentPath, @NotNull String id)
		{
			super(parentPath, id);
		}

		@Override
		protected void addTableRowClassesAndStyles(
				@NotNull Set<String> classes,
				@NotNull StringBuilder styles,
				int row,
				@NotNull ComponentContext componentContext)
		{
			super.addTableRowClassesAndStyles(classes, styles, row, componentContext);

			LargeDataTableState tState = this.getTableState();
			// row is an index into the unsorted original model, so the row is read from
			// getOriginalModel rather than from the sorted view.
			CategoryAssociation association = (CategoryAssociation)
					tState.getOriginalModel().getRowAt(row);

			boolean addBottomBorder = false;
			
			if (association == QuestionsModel.SEARCH_RESULTS_CATEGORY)
			{
				addBottomBorder = true;
			}
			else if (association == QuestionsModel.MY_CATEGORY) 
			{
				// Moves to the displayed position, steps one row down, and maps back to an
				// original index to find the row that is actually shown next.
				int sortedRow = tState.getSortedRow(row);
				int nextSortedRowIndex = sortedRow + 1;
				// If MY is the last row shown there is no next row, so it gets no separator.
				if (nextSortedRowIndex < tState.getModel().getRowCount(componentContext))
				{
					int nextUnsortedRowIndex = tState.getUnsortedRow(nextSortedRowIndex);
					CategoryAssociation nextAssociation = (CategoryAssociation) tState.getOriginalModel().getRowAt(nextUnsortedRowIndex);
					if (nextAssociation != QuestionsModel.SEARCH_RESULTS_CATEGORY)
					{
						addBottomBorder = true;
					}
				}
			}
			
			if (addBottomBorder)
			{
				classes.add("categorySeparator");
			}
		}
	}
}
