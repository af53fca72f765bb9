package com.raldaro.wcf.portal.editors.test;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.TestCase;
import com.raldaro.wcf.core.module.test.RunStatus;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableSelectionModel;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.TaskManagerService;
import com.raldaro.wcf.services.task.QueueType;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

/**
 * Dialog containing controls to view, add, edit and remove tests for a {@link Entity}.
 */
public class UnitTestManager extends Dialog implements Container {

	private static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);

	private static final Log            LOG                = LogFactory.getLog(UnitTestManager.class);
	private static final String[][]     BUTTON_ATTRS       = new String[][]{{"style", "width: 100%"}};

	private final        Table                               table;
	private final        TestCasesModel                      model;
	private final        TestCaseEditor                      editor;
	private final        Map<String, Component>               components = new HashMap<String, Component>();
	private              Entity                              entity;
	private              RunTestProcess                      runningProcess;

    private static final String                              TEST_RAN_PART = "testRan";
    private static final String                              ERRORS_PART   = "errors";

	UnitTestManager(@Nullable String parentPath) {
		super(parentPath, "unitTest", Constants.I18N, "manageUnitTests", null, (String[][]) null);

		table = new Table(path, "unitTestTable");
        // Column 1 is the Results column. The renderer, the disabled sorting and ResultsRenderer's
        // RunStatus cast all assume the model puts a RunStatus there.
        table.setColumnCellRenderer(1, new ResultsRenderer());
		addComponent(table);
		model = new TestCasesModel();
		TableState state = table.getTableState();
		state.setModel(model);
		// disable sorting for the Results column
		TableColumn col1 = state.getColumns().get(1);
		col1.setSortable(false);

		editor = new TestCaseEditor(path);
		addComponent(editor);
	}

	void setEntity(@NotNull Entity entity) {
		ModuleItemType itemType = entity.getItemType();
		// Only functions and queries are accepted. For any other type this throws and leaves the
		// previous entity in place.
		boolean ok = itemType == ModuleItemType.function || itemType == ModuleItemType.query;
		if (!ok) {
			throw new IllegalArgumentException("unsupported entity type: " + itemType.name());
		}
		this.entity = entity;
		model.setEntity(entity);
	}

	private void addComponent(Component component) {
		// Components are keyed by ID for getComponent. A second component with the same ID
		// replaces the first.
		components.put(component.getId(), component);
	}

	@Override
	public Component getComponent(@NotNull String componentId) {
		return components.get(componentId);
	}

    /**
	 * Renders the main dialog.
	 *
	 * @param renderContext the render context
	 * @throws IOException if there is an error rendering the dialog
	 */
	@Override
	protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
		Locale locale = renderContext.getLocale();
		Writer out = renderContext.getOut();
		boolean disableButtons = true;
		int rowCount = model.getRowCount(renderContext);
		if (rowCount != 0) {
			// automatically select the first row on render
			TableState state = table.getTableState();
			// zero base
			state.getTableSelectionModel().setSelectionIndex(0, renderContext);
			disableButtons = false;
		}
		// main div
		out.write("<div style=\"height: 330px; width: 550px;\"><div style=\"margin-bottom: 3px;\"><a");
		if (renderContext.getUserAgent().getType() == UserAgent.Type.ie) {
			out.write(" href=\"#\"");
		}
		out.write(" style=\"cursor: pointer;\" onclick=\"UnitTestableDefinitionDisplay.displayUnitTestDashboard()\">");
		out.write(Constants.I18N.getHtmlString(locale, "goToUnitTestsDashboard"));
		out.write("</a></div>");
		// div containing the table
		out.write("<div class=\"nested\" style=\"position: absolute; overflow: auto; left: 10px; height: 320px; width: 480px;\">");
		table.render(renderContext);
		out.write("</div>");
		// div containing the buttons
		out.write("<div style=\"position: absolute; right: 10px; height: 320px; width: 60px;\">");
		out.write("<div style=\"margin-bottom: 3px;\">");

		boolean canStore = entity.getModule().getSuite().canStore(locale);
		String[][] attrs;
        String[][] attrsWithTitle = {
                {"style", "width: 100%"},
                {"title", Constants.I18N.getString(locale, "moduleUnitTestsReadOnly")}
        };
		// The read-only title is added to edit/remove only when lack of store access is what
		// disables them. With no rows, the plain attributes are used even without store access.
		if (canStore || disableButtons) {
			attrs = BUTTON_ATTRS;
		} else {
			attrs = attrsWithTitle;
		}

		// add always enabled if edit is allowed
		RenderUtils.renderButton(out, Constants.I18N, locale,
								 "add", "add", "UnitTestableDefinitionDisplay.change('add', '" + path + "')",
								 !canStore, (canStore ? BUTTON_ATTRS : attrsWithTitle));
		out.write("</div><div style=\"margin-bottom: 3px;\">");

		RenderUtils.renderButton(out, Constants.I18N, locale,
								 "edit", "edit", "UnitTestableDefinitionDisplay.change('edit', '" + path + "')",
								 disableButtons || !canStore, attrs);
		out.write("</div><div style=\"margin-bottom: 3px;\">");
		RenderUtils.renderButton(out, Constants.I18N, locale,
								 "remove", "remove", "UnitTestableDefinitionDisplay.remove('" + path + "')",
								 disableButtons || !canStore, attrs);
		out.write("</div>");

		out.write("<div>");
		// run does not depend on write access, only on having a test to run
		RenderUtils.renderButton(out, Constants.I18N, locale,
								 "run", "run", "UnitTestableDefinitionDisplay.runTest()",
								 disableButtons, BUTTON_ATTRS);
		out.write("</div></div></div>");
		out.write("<div class=\"error\" style=\"display:none\" id=\"testErrorBox\"></div>");
	}

	/**
	 * Renders the close button in the dialog button bar.
	 *
	 * @param renderContext the render context
	 * @throws IOException if there is an error rendering the dialog
	 */
    @Override
    protected void renderButtons(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        RenderUtils.renderButton(out, Constants.I18N, locale,
                "close", "close", "Dialog.close()",
                false, (String[][]) null);
    }

	/**
	 * Action to add a test.
	 *
	 * @param actionContext the action context
	 * @return the target to process next
	 */
	@ProcessAction("addTest")
	public String processAddTest(ActionContext actionContext) {
		TestCase testCase = model.getNewTestCase(actionContext.getLocale());
		editor.setTestCase(testCase, entity, true);
		// Returning the editor's path hands the next render to the editor.
		return editor.getPath();
	}

	/**
	 * Action to edit the selected test.
	 *
	 * @param actionContext the action context
	 * @return the target to process next
	 */
	@ProcessAction("editTest")
	public String processEditTest(ActionContext actionContext) {
		TestCase testCase = getSelectedTestCase();
		if (testCase == null) {
			actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "errorCurrentSelection"));
			actionContext.setPart(ERRORS_PART);
			// Returning this dialog's path with the errors part renders the message list through
			// renderErrors.
			return path;
		}
		editor.setTestCase(testCase, entity, false);
		return editor.getPath();
	}

	/**
	 * Action to display the warning confirmation dialog before removing a test.
	 *
	 * @param actionContext the action context
	 * @return the target to process next
	 */
	@ProcessAction("removeTest")
	public String processRemoveTest(ActionContext actionContext) {
		TestCase testCase = getSelectedTestCase();
		if (testCase == null) {
			actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "errorCurrentSelection"));
			actionContext.setPart(ERRORS_PART);
			return path;
		}
		// Nothing is removed here. The confirm dialog's doRemove triggers removeSelection, which
		// reads the selection again at that point.
		actionContext.setPart("removeWarning", testCase);
		return path;
	}

	/**
	 * Renders the warning confirmation dialog.
	 *
	 * @param fragmentContext the fragment context
	 * @param testCase the testcase to remove
	 * @throws IOException if there is an error rendering the fragment
	 */
	@RenderPart("removeWarning")
	public void renderRemoveWarning(FragmentContext fragmentContext, @NotNull TestCase testCase) throws IOException {
		Dialog.renderConfirmDialog(fragmentContext, Constants.I18N, "warning",
								   "UnitTestableDefinitionDisplay.doRemove('" + path + "')",
								   "confirmRemoveTest", testCase.getName());
	}

	/**
	 * Action to remove the selected test case.
	 *
	 * @param actionContext the action context
	 * @return the target to process next
	 */
	@ProcessAction("removeSelection")
	public String processRemoveSelection(ActionContext actionContext) {
		// The selection is read when the user confirms, not when the warning was shown.
		TestCasesModel.Entry entry = getSelectedEntry();
		if (entry == null) {
			actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "errorCurrentSelection"));
			actionContext.setPart(ERRORS_PART);
			return path;
		}
		LogBuffer log = new LogBuffer();
		model.removeTest(entry, log, actionContext.getLocale());
		if (log.hasErrors()) {
			actionContext.getErrors().addAll(log.getErrors());
			actionContext.setPart(ERRORS_PART);
			return path;
		}
		TableState tableState = table.getTableState();
		// The selection is cleared before the refresh. Otherwise the removed row's index would
		// point at the next test, or past the end of the table.
		tableState.getTableSelectionModel().clearSelection();
		try {
			tableState.refreshModel(actionContext);
		} catch (TableModelException e) {
			LOG.error("unexpected error refreshing model", e);
			actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "errorRefreshingModel"));
			actionContext.setPart(ERRORS_PART);
			return path;
		}
		actionContext.setPart("rows");
		return table.getPath();
	}

	@Nullable
	private TestCase getSelectedTestCase() {
		TestCasesModel.Entry entry = getSelectedEntry();
		if (entry == null) {
			return null;
		}
		return entry.getTestCase();
	}

	@Nullable
	private TestCasesModel.Entry getSelectedEntry() {
		TableState tableState = table.getTableState();
		TableSelectionModel selectionModel = tableState.getTableSelectionModel();
		Integer selectedTypeIndex = selectionModel.getSelectionIndex(null);
		if (selectedTypeIndex == null) {
			return null;
		}
		return (TestCasesModel.Entry) tableState.getModel().getRowAt(selectedTypeIndex);
	}

	/**
	 * Called when the running process finishes.
	 */
	void processDone() {
		// A null runningProcess means no run is in progress. processRunTest, processStopRun and
		// renderRunDone all rely on this.
		runningProcess = null;
	}

	/**
	 * Action to run a selected test. If the test is successfully started then it is run inside a separate thread. The
	 * completion of the thread is signalled via the {@link #processDone()} method.
	 *
	 * @param actionContext the action context
	 * @return the target to process next
	 */
	@ProcessAction("runTest")
	public String processRunTest(ActionContext actionContext) {
		TestCasesModel.Entry entry = getSelectedEntry();
		if (entry == null) {
			actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "errorCurrentSelection"));
			actionContext.setPart(ERRORS_PART);
			return path;
		}
		RunStatus status = entry.getRunStatus();
		// The state is set to RUNNING before the task is queued. Re-rendered rows then show the
		// busy/stop image even if the task has not begun.
		status.setState(RunStatus.State.RUNNING);
		// The field is assigned before the task is started because processDone() clears it. If the
		// task finishes or is stopped inside start(), the null it leaves must not be overwritten
		// afterwards, since line 334 reads that null as "done".
		runningProcess = new RunTestProcess(entry, entity, this, actionContext);
		TASK_MANAGER_SERVICE.start(runningProcess, actionContext.getSubSessionId(), QueueType.session, 0L);
		// indicate whether the runner is done, an error occurred or stop was invoked causing it to be removed here
		actionContext.setPart(TEST_RAN_PART, runningProcess == null);
		return path;
	}

	/**
	 * Renders part containing true if the test runner is done or false otherwise.
	 *
	 * @param fragmentContext the fragment context
	 * @param done if the test runner is done
	 * @throws IOException if there is an error rendering the fragment
	 */
	@RenderPart(TEST_RAN_PART)
	public void renderRunFinished(FragmentContext fragmentContext, boolean done) throws IOException {
		StringBuilder sb = new StringBuilder(64);
		// The client reads completion from the X-JSON header, for example {"done":true}. The rows
		// are always re-rendered alongside it.
		sb.append("{\"done\":").append(done).append("}");
		fragmentContext.addHeader("X-JSON", sb.toString());
		table.renderGetRows(fragmentContext);
	}

	/**
	 * Action to stop a running test.
	 *
	 * @param actionContext the action context
	 * @return the target to process next
	 */
	@ProcessAction("stopRun")
	public String processStopRun(ActionContext actionContext) {
		// Stopping when nothing runs is a no-op, but the rows are still re-rendered.
		if (runningProcess != null) {
			runningProcess.stopRun();
		}
		actionContext.setPart("rows");
		return table.getPath();
	}

	/**
	 * Renders part containing true if the test runner is done or false otherwise.
	 *
	 * @param fragmentContext the fragment context
	 * @throws IOException if there is an error rendering the fragment
	 */
	@RenderPart("runDone")
	public void renderRunDone(FragmentContext fragmentContext) throws IOException {
		// Rows are re-rendered only once the run has finished. While it runs, the client gets only
		// the {"done":false} header.
		boolean done = (runningProcess == null);
		StringBuilder sb = new StringBuilder(64);
		sb.append("{\"done\":").append(done).append("}");
		fragmentContext.addHeader("X-JSON", sb.toString());
		if (done) {
			table.renderGetRows(fragmentContext);
		}
	}

	/**
	 * Renders the result of running a TestCase.
	 *
	 * @param fragmentContext the fragment context
	 * @throws IOException if there is an error rendering the fragment
	 */
	@RenderPart("result")
	public void renderResult(FragmentContext fragmentContext) throws IOException {
		Locale locale = fragmentContext.getLocale();
		// The index is the zero-based table row sent by the client. A row that cannot be found
		// produces the selection error message.
		int index = Integer.valueOf(fragmentContext.getParameter("index"));
		TestCasesModel.Entry entry = model.getRowAt(index);
		if (entry == null) {
			Dialog.renderMessage(fragmentContext, Constants.I18N, "error",
								 Constants.I18N.getHtmlString(locale, "testResultError",
															  Constants.I18N.getString(locale, "errorCurrentSelection")));
			return;
		}
		RunStatus status = entry.getRunStatus();
		RunStatus.State state = status.getState();
		// A null state means the test has never been run.
		if (state == null) {
			Dialog.renderMessage(fragmentContext, Constants.I18N, "error",
								 Constants.I18N.getHtmlString(locale, "testResultError",
															  Constants.I18N.getString(locale, "errorCurrentSelection")));
			return;
		}
		TestCase testCase = entry.getTestCase();
		switch (state) {
			case FAIL:
				Dialog.renderMessage(fragmentContext, Constants.I18N, "testRunResult",
									 formatMessage("testFailed", testCase, status, locale));
				break;
			case ERROR:
				Dialog.renderMessage(fragmentContext, Constants.I18N, "testRunResult",
									 formatMessage("testErrorOccured", testCase, status, locale));
				break;
			case PASS:
				Dialog.renderMessage(fragmentContext, Constants.I18N, "error",
									 Constants.I18N.getHtmlString(locale, "testResultError",
																  Constants.I18N.getString(locale, "testPassed")));
				break;
			case STOPPED:
				Dialog.renderMessage(fragmentContext, Constants.I18N, "error",
									 Constants.I18N.getHtmlString(locale, "testResultError",
																  Constants.I18N.getString(locale, "testStopped")));
				break;
			case TIMEOUT:
				Dialog.renderMessage(fragmentContext, Constants.I18N, "error",
									 Constants.I18N.getHtmlString(locale, "testResultError",
																  Constants.I18N.getString(locale, "testTimedOut")));
				break;
			case RUNNING:
				Dialog.renderMessage(fragmentContext, Constants.I18N, "error",
									 Constants.I18N.getHtmlString(locale, "testResultError",
																  Constants.I18N.getString(locale, "testRunning")));
				break;
		}
	}

	private static String formatMessage(String msgKey, TestCase testCase, RunStatus status, Locale locale) {
		StringBuilder sb = new StringBuilder(1024);
		sb.append(Constants.I18N.getHtmlString(locale, msgKey, testCase.getName()));
		Throwable throwable = status.getThrowable();
		// FAIL and ERROR statuses are expected to carry a throwable. Only those two cases call
		// this method.
		assert throwable != null;
		String height = null;
		int length = getStackLength(throwable);
		// The box height is capped at 50em when the throwable and its causes hold more than 30
		// frames in total. For example, 20 + 15 = 35 frames gives a capped box, while shorter
		// traces size to their content.
		if (length > 30) {
			height = "50em";
		}
		sb.append("<br/><div class=\"error\" style=\"overflow: auto; width: 80em");
		if (height != null) {
			sb.append("; height: ").append(height);
		}
		sb.append(";\"><pre>");
		Writer sw = new CharArrayWriter(1024);
		PrintWriter pw = new PrintWriter(sw);
		// The full trace, causes included, is written into the <pre> block.
		throwable.printStackTrace(pw);
		sb.append(StringEscapeUtils.escapeHtml(sw.toString())).append("</pre></div><br/>");

		return sb.toString();
	}

	/**
	 * This sums the stack frames of the throwable and of every cause in its chain. Suppressed
	 * exceptions are not counted.
	 */
	private static int getStackLength(Throwable t) {
		int length = t.getStackTrace().length;
		Throwable cause = t.getCause();
		while (cause != null) {
			length += cause.getStackTrace().length;
			cause = cause.getCause();
		}
		return length;
	}

	/**
	 * Action to save changes made to a test case.
	 *
	 * @param actionContext the action context
	 * @return the target to process next
	 */
	@ProcessAction("saveTest")
	public String processSave(ActionContext actionContext) {
		TestCase current = editor.getTestCase();
		// Only existing tests get a snapshot. Any failure below restores the edited object in
		// place from it, while a new test case is left as edited.
		TestCase currentBeforeUpdate = null;
		// Only the presence of the parameter matters, not its value.
		boolean isNew = actionContext.getParameter("isNew") != null;
		if (!isNew) {
			try {
				currentBeforeUpdate = current.createCopy();
			} catch (JiBXException e) {
				LOG.error("error creating currentBeforeUpdate of TestCase: " + current.getName(),
						  e);
				actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(),
																	   "errorSavingTest"));
				actionContext.setPart(ERRORS_PART);
				return path;
			}
		}
		// update the TestCase object being edited
		LogBuffer log = new LogBuffer();
		editor.updateTestCase(actionContext, log);
		if (log.hasErrors()) {
			// restore the TestCase object
			if (currentBeforeUpdate != null) {
				// Validation errors stop the save before the model is touched.
				current.loadFrom(currentBeforeUpdate);
			}
			actionContext.getErrors().addAll(log.getErrors());
			actionContext.setPart(ERRORS_PART);
			return path;
		}
		model.save(current, isNew, log, actionContext);
		if (log.hasErrors()) {
			// restore the TestCase object
			if (currentBeforeUpdate != null) {
				current.loadFrom(currentBeforeUpdate);
			}
			actionContext.getErrors().addAll(log.getErrors());
			actionContext.setPart(ERRORS_PART);
			return path;
		}
		if (isNew) {
			// select the newly added TestCase
			TableState tableState = table.getTableState();
			TableSelectionModel selectionModel = tableState.getTableSelectionModel();
			// zero based
			selectionModel.setSelectionIndex(model.getRowCount(actionContext) - 1, actionContext);
			try {
				table.getTableState().refreshModel(actionContext);
			} catch (TableModelException e) {
				LOG.error("unexpected error refreshing model", e);
				actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "errorRefreshingModel"));
				actionContext.setPart(ERRORS_PART);
				return path;
			}
		}
		actionContext.setPart("rows");
		return table.getPath();
	}

    /**
     * Renders the errors associated with the specified fragment context.
     *
     * @param fragmentContext the fragment context
     * @throws IOException if there is an error rendering the errors fragment
     */
    @RenderPart(ERRORS_PART)
    public void renderErrors(@NotNull FragmentContext fragmentContext) throws IOException {
        List<String> errors = fragmentContext.getErrors();
        ComponentUtils.renderErrorsList(fragmentContext, errors);
    }

	private static class ResultsRenderer extends DefaultCellRenderer {

		private static final String[][] RUNNING_ATTRS = new String[][]{{"onclick", "UnitTestableDefinitionDisplay.stopRun()"}};

		@Override
		public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out, @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig config) throws IOException {
			// Every Results cell must hold a non-null RunStatus. A null state leaves the cell
			// empty.
			RunStatus status = (RunStatus) object;
			assert status != null;
			RunStatus.State state = status.getState();
			if (state == null) {
				// not run
				return;
			}
			Locale locale = renderContext.getLocale();
			switch (state) {
				case FAIL: {
					renderResultLink(out, Constants.I18N.getHtmlString(locale, "failed"));
					break;
				}
				case ERROR: {
					renderResultLink(out, Constants.I18N.getHtmlString(locale, "errorOccurred"));
					break;
				}
				case PASS: {
					// display run time
					int duration = status.getDuration();
					// The duration is in milliseconds and is shown in seconds, for example 1500
					// gives 1.5.
					out.append(Constants.I18N.getHtmlString(locale, "passed", (duration / 1000.0)));
					break;
				}
				case STOPPED: {
					out.append(Constants.I18N.getHtmlString(locale, "stopped"));
					break;
				}
				case TIMEOUT: {
					out.append(Constants.I18N.getHtmlString(locale, "testTimedOut"));
					break;
				}
				case RUNNING: {
					// stop button
					String themePath = renderContext.getTheme().getRequestUrl();
					RenderUtils.renderImage(out, renderContext.getContextPath(), Constants.I18N, locale,
											themePath + "/images/busy/medium.gif", "stop",
											null, "12", "12", RUNNING_ATTRS);
					break;
				}
			}
		}

		/**
		 * Only FAIL and ERROR results render as links that open the result details.
		 */
		private static void renderResultLink(Appendable out, String text) throws IOException {
			StringBuilder sb = new StringBuilder(256);
			sb.append("<a href=\"#\" onclick=\"UnitTestableDefinitionDisplay.showResultDetails(this)\">")
					.append(text).append("</a>");
			out.append(sb.toString());
		}
	}
}
