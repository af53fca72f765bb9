/*
 * Shows the outcome of a test evaluation in a dialog, either as a tree table of result data or as
 * read-only error text. When results is a ProgressTracker that is still running, renderBody emits
 * a busy image and starts a client-side EvaluationTimer with the dialog path. The checkEvaluation
 * fragment renders the body again only once the tracker reports completion. isComplete copies the
 * tracker's error, results, execution time and trace into this dialog's fields, so later renders
 * show the tracker's own results. Subclasses of EvaluationTracker supply those values.
 */
package com.raldaro.wcf.portal.dialogs;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.async.AsyncProgressTracker;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.models.DataResultsTreeTableModel;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestResults extends Dialog implements Container {
  public static final String ID = "wcf.testResults";

  private static final Log LOG = LogFactory.getLog(TestResults.class);

  /**
   * Cancelling onsubmit keeps the dialog's form from being submitted; the only button closes the
   * dialog by script.
   */
  private static final String[][] DLG_ATTRS = {{"onsubmit", "return false"}};

  /**
   * Attributes for the error text area: styled as an error, read-only, and sized to fill the
   * dialog body.
   */
  private static final String[][] ERROR_ATTRS = {
      {"class", "error"},
      {"readonly", "readonly"},
      {"style", "height: 33em"}
  };

  /**
   * Holds either a running tracker or, once isComplete has read a finished one, the tracker's
   * result data, which becomes the tree root.
   */
  private Object results;

  private final DataResultsTreeTableModel model;

  private final TreeTable treeTable;

  private final String errorHeaderKey;

  /**
   * Set only by isComplete, from the tracker or from a ProgressException; when non-null,
   * renderBody shows it instead of the tree.
   */
  private String errorMessage;

  /**
   * Boxed so that null can mean no finished evaluation. The tracker returns a primitive long, so
   * after isComplete reads a finished tracker without an exception, this is non-null even at zero,
   * and the details section appears.
   */
  private Long executionTime;

  @NotNull
  private List<String> traceInfo = Collections.emptyList();

  public TestResults(String path, I18n i18n, String titleKey, @Nullable String emptyResultsKey, String errorMessageHeaderKey) {
    super(path, ID, i18n, titleKey, null, DLG_ATTRS);
    this.errorHeaderKey = errorMessageHeaderKey;
    model = new DataResultsTreeTableModel(false, emptyResultsKey, false, true);
    treeTable = new TreeTable(this.path, "testTree", model, true);
    treeTable.getTableState().setSortable(false);
    treeTable.getTableState().setRefreshOnRender(false);
    treeTable.getTableState().setAllowReselection(true);
    treeTable.setHighlightSelected(false);
    treeTable.setOption("enableMouseRowSelection", "false");
    treeTable.setOption("destroyChildrenOnCollapse", "true");

    Tree tree = treeTable.getTree();
    // The model root is not rendered, so only its descendants show as rows.
    tree.getTreeState().setRenderRoot(false);  
    tree.getTreeState().setProgressiveDisclosureMode(true);
  }

  public void setResults(Object results) {
    this.results = results;
  }

  /**
   * Every id resolves to the tree table, the dialog's only child component.
   */
  public Component getComponent(@NotNull String id) {
    return treeTable;
  }

  protected void renderBody(@NotNull RenderContext context) throws IOException {
    Writer out = context.getOut();
    // Short-circuit evaluation calls isComplete only for trackers. The call refreshes the error,
    // time and trace fields and may replace results; when it returns false, the busy view is
    // shown.
    if (results instanceof ProgressTracker && isComplete() == false) {
      out.append("<div class=\"nested\" style=\"width:60em; height:35em;\">").
          append("<div style=\"position:relative; top:15em; text-align:center\">");
      String contextPath = context.getContextPath();
      String requestUrl = context.getTheme().getRequestUrl();
      out.append("<img src=\"").
          append(contextPath).
          append(requestUrl).
          append("/images/busy/medium.gif\" alt=\"\"/>").
          append("</div></div>");
      // The dialog path is passed to the client-side timer; the checkEvaluation part below stays
      // empty until the tracker finishes, then returns this body.
      context.getScriptOut().append("new TypedInputValuesEditor.EvaluationTimer('").append(getPath()).append("');\n");
    } else if (errorMessage != null) {
      if (errorHeaderKey != null) {
        RenderUtils.renderLabel(out, i18n, context.getLocale(), errorHeaderKey);
      }
      out.append("<div style=\"width: 60em; height: 35em;\">");
          RenderUtils.renderTextArea(out, "", "120", "", errorMessage, false, ERROR_ATTRS);
      out.append("</div>");
    } else {
      out.append("<div class=\"nested\" style=\"width: 60em; height: 35em; overflow: auto;\">");
      // The root is set on every render so that a replaced results object is picked up; a refresh
      // failure is only logged, and the table still renders.
      model.setRoot(results);
      try {
        treeTable.getTableState().refreshModel(context);
      } catch (TableModelException e) {
        LOG.error("Error refreshing model", e);
      }
      TreeForTreeTableState treeState = treeTable.getTree().getTreeState();
      // Clearing the selection and the disclosure state makes each render start fresh rather than
      // keep the previous render's state.
      treeState.getTreeSelectedModel().clearSelection();
      treeState.resetProgressiveDisclosureState();
      treeTable.render(context);
      out.append("</div>");

      // Details appear only when there is a time or a trace; their body starts hidden, and a
      // Collapsible script is started on the testResult_details id.
      if (executionTime != null || !traceInfo.isEmpty()) {
        Locale locale = context.getLocale();
        String requestUrl = context.getTheme().getRequestUrl();
        String imageExt = context.getUserAgent().getImageExt();
        String contextPath = context.getContextPath();
        out.append("<div id=\"testResult_details\" class=\"collapsible\" style=\"margin-top: 6px\">")
        .append("<div class=\"collapsibleHeader\">")
           .append("<img src=\"")
           .append(contextPath)
           .append(requestUrl)
           .append("/images/common/")
           .append("expand")
           .append(imageExt)
           .append("\" alt=\"\" width=\"9\" height=\"9\" style=\"cursor: pointer\"/>")
           .append("<label>").append(i18n.getHtmlString(locale, "details")).append("</label>")
        .append("</div>");
        out.append("<div class=\"collapsibleBody\" style=\"display: none\" >");
        if (executionTime != null) {
          out.append("<div>");
            out.append("<label>");
              StringEscapeUtils.escapeHtml(out, Constants.I18N.getString(locale, "executionTime"));
            out.append("</label> ");
            // The execution time is the argument to the executionTimeValue pattern; both the label
            // and the value are HTML-escaped.
            StringEscapeUtils.escapeHtml(out, Constants.I18N.getString(locale, "executionTimeValue", new Object[] { executionTime } ));
          out.append("</div>");
        }
        if (!traceInfo.isEmpty()) {
          for (String line : traceInfo) {
            out.append("<div>");
            // Each trace line is escaped and gets its own div, in list order.
            StringEscapeUtils.escapeHtml(out, line);
            out.append("</div>");
          }
        }
        out.append("</div>");
        out.append("</div>");
        context.getScriptOut().append("new Collapsible('testResult_details')");
      }
    }
  }

  /**
   * Fragment requested while the busy view is showing: it writes nothing until the tracker is
   * complete, then writes the full body plus the collected script buffer.
   */
  @SuppressWarnings("unused")
  @RenderPart("checkEvaluation")
  public void renderCheckEvaluation(@NotNull FragmentContext fragmentContext) throws IOException {
    if (results instanceof ProgressTracker && isComplete()) {
      renderBody(fragmentContext);
      RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
    }
  }

  /**
   * Precondition: results is an EvaluationTracker, or the cast fails. Error, time and trace are
   * cleared first, so values from a previous evaluation never show. A finished tracker hands over
   * its results, which replace the tracker in results. A ProgressException counts as finished: one
   * level of cause is unwrapped, then one UndeclaredThrowableException wrapper. The message
   * becomes the error text, or toString when there is no message.
   */
  private boolean isComplete() {
    EvaluationTracker tracker = (EvaluationTracker) results;
    errorMessage = null;
    executionTime = null;
    traceInfo = Collections.emptyList();
    try {
      boolean isComplete = tracker.isComplete();
      if (!isComplete)
        return false;
      errorMessage = tracker.getErrorMessage();
      results = tracker.getResults();
      executionTime = tracker.getExecutionTime();
      traceInfo = tracker.getTraceInfo();
    } catch (ProgressException e) {
      Throwable t = e;
      if (t.getCause() != null) {
        t = t.getCause();
      }
      if (t instanceof UndeclaredThrowableException && t.getCause() != null) {
        t = t.getCause();
      }
      errorMessage = t.getMessage() != null ? t.getMessage() : t.toString();
    }
    return true;
  }

  /**
   * Renders a Close button and the help button only; there is no submit button.
   */
  protected void renderButtons(@NotNull RenderContext context) throws IOException {
    Writer out = context.getOut();
    out.append("<input type=\"button\" value=\"").
        append(Constants.I18N.getHtmlString(context.getLocale(), "close")).
        append("\" onclick=\"Dialog.close()\" />");
    renderHelpButton(context);
  }

  /**
   * Base for background evaluations: a subclass fills the protected fields, and TestResults reads
   * them through the getters once isComplete sees the tracker finished.
   */
  public static abstract class EvaluationTracker extends AsyncProgressTracker {

    protected String errorMessage;

    protected Object results;

    protected long executionTime;

    protected List<String> traceInfo = Collections.emptyList();

    protected EvaluationTracker(@NotNull ComponentContext componentContext) {
      super(componentContext);
    }

    @Nullable
    public String getErrorMessage() {
      return errorMessage;
    }

    @Nullable
    public Object getResults() {
      return  results;
    }

    public long getExecutionTime() {
      return executionTime;
    }

    @NotNull
    public List<String> getTraceInfo() {
      return traceInfo;
    }

    /**
     * Joins the optional message and each error, with a line separator before every error. For
     * message "x" and errors ["a","b"] the result is x, a and b on separate lines. For null with
     * ["a"] the result starts with a separator, and null with no errors gives an empty string.
     */
    @NotNull
    protected static String appendErrors(@Nullable String errorMessage, @NotNull Collection<String> errors) {
      StringBuilder sb = new StringBuilder(256);
      if (errorMessage != null) {
        sb.append(errorMessage);
      }
      for (String error : errors) {
        sb.append(IOUtils.LINE_SEPARATOR).append(error);
      }
      return sb.toString();
    }

  }
}
