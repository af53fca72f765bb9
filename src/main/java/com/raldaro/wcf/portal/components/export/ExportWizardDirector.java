package com.raldaro.wcf.portal.components.export;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.settings.PageState;
import com.raldaro.wcf.core.settings.SimpleState;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.PortalComponentContext;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.WizardDirector;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.pdf.RootPDFComponent;
import com.raldaro.wcf.portal.util.SimpleWindow;
import com.raldaro.wcf.portal.viewcomponents.BaseRootViewComponent;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The wizard director for the export wizard.
 * <p/>
 * This manages the export type panel (initial panel), the optional report bits panel (for
 * name, etc), and the report preview panel. In particular, this manages the report that can
 * be used for all exports. This report is not saved into the module. That is explicitly
 * done in the {@link ExportWizardDirector#saveReportAction(ActionContext)} call.
 * <p/>
 * <p/>
 * The title, before text, and after text are managed by the
 * {@link ReportBitsPanel}.
 * <p/>
 * <p/>
 * The preview of the report only takes place for PDF reports.
 */
public class ExportWizardDirector implements WizardDirector {
  private static final Log LOG = LogFactory.getLog(ExportWizardDirector.class);

  /**
   * The export PDF type
   */
  public static final String EXPORT_PDF = "pdfReport";

  /**
   * The export CSV type
   */
  public static final String EXPORT_CSV = "csv";

  /**
   * The export XML type
   */
  public static final String EXPORT_XML = "xml";

  /**
   * The export Excel type
   */
  public static final String EXPORT_EXCEL = "excel";

  /**
   * The view component ajax wrapper.
   */
  protected AjaxDelegate ajax;

  /**
   * The default title for the report.
   */
  protected String defaultTitle;

  /**
   * The export type panel.
   */
  protected ExportTypePanel exportTypePanel;

  /**
   * The report bits panel. If the type of export is not "PDF", then this can be
   * <code>null</code>.
   */
  protected ReportBitsPanel reportBitsPanel;

  /**
   * The report preview panel. If the type of export is not "PDF", then this can be
   * <code>null</code>.
   */
  protected ReportPreviewPanel previewPanel;

  /**
   * The view corresponding to the report that could be saved. We can use this in the
   * preview panel and that's ok. This view is not stored in the module unless the report
   * is saved.
   */
  private CompositeView exportReportView;

  /**
   * Creates a new wizard director. Customization of this wizard, in general, occurs
   * because a different report creator is needed. However, if necessary, this wizard
   * director can be replaced with a different kind but this constructor is required.
   * 
   * @param ajax
   *          the AJAX instance containing the view component
   * @param defaultTitle
   *          the default title for the report; this can be <code>null</code>
   */
  public ExportWizardDirector(@NotNull final AjaxDelegate ajax, @Nullable final String defaultTitle) {
    // The type panel is created once and reused across restarts; the other panels are created
    // lazily in getNextPanel.
    this.ajax = ajax;
    this.defaultTitle = defaultTitle;
    this.exportTypePanel = new ExportTypePanel();
  }

  /**
   * Creates the report for export (but not save). Export will then proceed by rendering
   * this report's view component. This may use the AJAX instance.
   * 
   * @param componentContext
   *          the component context used for evaluating configuration values
   * @return the composite view corresponding to the export report (never <code>null</code>)
   */
  @NotNull
  public CompositeView createExportReport(@NotNull final ComponentContext componentContext) {
    // Each call builds a new view and replaces the cached one. getNextPanel calls it on every
    // entry to the preview, so the last preview's report is the one that gets saved.
    exportReportView = getReportCreator().createView(componentContext);
    return exportReportView;
  }

  /**
   * Gets the report instance. May be null if not yet created. This never creates it
   * because we sometimes need to know whether the instance has been created or not.
   * 
   * @return the export report view
   */
  @Nullable
  public CompositeView getExportReport() {
    return exportReportView;
  }

  /**
   * Gets the report creator.
   * 
   * @return the report creator (never <code>null</code>)
   */
  @NotNull
  protected ReportCreator<?, ?> getReportCreator() {
    // A new creator is made on every call, bound to the current view component and this director.
    return new ReportCreator<>(ajax.getViewComponent(), this);
  }

  // ///////// Hooks for rendering/WCF rendering constraints and workarounds //////////////

  /**
   * Hook called before executing the export; does nothing by default.
   */
  public void prepareExportFromWizard() {
  }

  /**
   * Hook called after the export to restore any state changes made for the export; does
   * nothing by default.
   */
  public void restoreAfterExportFromWizard() {
  }

  /**
   * Creates and renders a PDF report for the given fragment and report view.
   * 
   * @param fragmentContext
   *          the fragment
   * @param reportView
   *          the report view
   * @throws java.io.IOException
   *           thrown if the PDF is not writable
   */
  public void renderPDFReport(@NotNull FragmentContext fragmentContext, @NotNull CompositeView reportView) throws IOException {
    // set up the render context
    PortalComponentContext pcc = (PortalComponentContext) fragmentContext;
    PortalSession portalSession = pcc.getPortalSession();
    BaseRootViewComponent rvc =
        new BaseRootViewComponent(reportView.getFullyQualifiedId(), portalSession.getContext());
    PageState state = new SimpleState();
    SimpleWindow simpleWindow = new SimpleWindow(reportView);
    // The root component must be initialised with the window and state before its nested view
    // component is fetched.
    rvc.init(simpleWindow, state);
    ViewComponent vc = rvc.getNestedViewComponent();

    RenderPDFContext pdfContext = pcc.createPDFContext();
    // The root is prepared against the same PDF context that is rendered and written below.
    rvc.prepareForRender(pdfContext);

    fragmentContext.setTimestamp(ajax.getTimestamp());

    RootPDFComponent rpc =
        new RootPDFComponent(vc, portalSession.getUserSettings());
    // Rendering and writing failures are logged and then passed on to the caller.
    try {
      rpc.renderPDF(pdfContext);
      pdfContext.writeDocument();
    } catch (IOException ioe) {
      LOG.warn("Error rendering component as PDF", ioe);
      throw ioe;
    }
  }

  /**
   * Saves the generated report into the module manager.
   * 
   * @param actionContext
   *          the action context used for storing the final report view
   * @return the path of the stored report (never <code>null</code>)
   * @throws java.io.IOException
   *           if an I/O error occurs
   */
  @NotNull
  public String saveReportAction(@NotNull final ActionContext actionContext) throws IOException {
    // create and add the report view.
    View reportView = getExportReport();
    // Null means no report was built yet. This is the path taken when saving without visiting the
    // preview.
    if (reportView == null) {
      // can have this occur if there are no panels between the type panel and the preview
      // panel
      reportView = createExportReport(actionContext);
    }
    reportView.setId("");
    Module workingModule = actionContext.getWorkingModule();
    workingModule.addView(reportView);
    // A failed store is logged and added to the action errors rather than thrown. The view stays
    // added and is still selected below.
    try {
      ModuleManager.storeModule(workingModule);
    } catch (IOException e) {
      LOG.warn("Error saving module: " + workingModule.getDisplayName());
      actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "errorSavingView"));
    }

    // select the new view in the tree
    FrameContainer container = ((HistoryFrame) ajax.getRootComponent().getContainer()).getContainer();
    // The fully qualified id is read after the view has been added to the module, and the view is
    // selected by that id.
    Component component = container.getComponent(reportView.getFullyQualifiedId());
    container.selectComponent(component);
    return container.getPath();
  }

  // ////////////////////////////////////////////////////////////////////////////////////
  // Implementation methods to allow easy customization of the export report wizard
  // ////////////////////////////////////////////////////////////////////////////////////

  /**
   * Creates and manages the report bits panel. Either create the wizard panel here or
   * create another class using the ones from this class under the hood to make it easier
   * to use this wizard for another object type.
   * 
   * @return the report bits panel instance (never <code>null</code>)
   */
  @NotNull
  protected ReportBitsPanel createNewReportPanel() {
    return new ReportBitsPanel();
  }

  /**
   * Creates the preview panel.
   * 
   * @param path
   *          the path of the wizard (to get the path to add a view component)
   * @return a default report preview panel
   */
  @NotNull
  protected ReportPreviewPanel createNewReportPreviewPanel(String path) {
    return new ReportPreviewPanel(path);
  }

  // /////////////////////////////////////// WizardDirector methods
  // ////////////////////////////////////////

  /**
   * Gets the export type belonging to this wizard.
   * 
   * @return the export type string (never <code>null</code>)
   */
  @NotNull
  public String getExportType() {
    return exportTypePanel.getExportType();
  }

  /**
   * Gets the report title. If there is no report bits panel (e.g., <> "PDF"), the title
   * does not matter.
   * 
   * @return the title (can be <code>null</code>)
   */
  @Nullable
  public String getTitle() {
    // With no bits panel this returns "" rather than null. A bits panel's title can be null when
    // the default title is null.
    if (reportBitsPanel != null) {
      return reportBitsPanel.getTitle();
    } else {
      return "";
    }
  }

  /**
   * Gets the before text. If there is no report bits panel (e.g., <> "PDF"), this message
   * does not matter.
   * 
   * @return the before text (never <code>null</code>)
   */
  @NotNull
  public String getBeforeText() {
    if (reportBitsPanel != null) {
      return reportBitsPanel.getBeforeText();
    } else {
      return "";
    }
  }

  /**
   * Gets the after text. If there is no report bits panel (e.g., <> "PDF"), the after text
   * does not matter.
   * 
   * @return the after text (never <code>null</code>)
   */
  @NotNull
  public String getAfterText() {
    if (reportBitsPanel != null) {
      return reportBitsPanel.getAfterText();
    } else {
      return "";
    }
  }

  @Override
  public void restart() {
    // Existing bits and preview panels are reset but kept. getNextPanel replaces them when the
    // wizard moves forward again.
    exportTypePanel.reset();
    if (reportBitsPanel != null) {
      reportBitsPanel.reset();
    }
    if (previewPanel != null) {
      previewPanel.reset();
    }
  }

  @Override
  @NotNull
  public WizardPanel getFirstPanel(@NotNull ComponentContext componentContext, @NotNull String path) {
    return exportTypePanel;
  }

  @Override
  @NotNull
  public WizardPanel getNextPanel(@NotNull ActionContext actionContext, @NotNull WizardPanel current, @NotNull String path) {
    // Panel order is fixed: type panel, then for PDF the report bits panel and then the preview
    // panel; for other types, an info panel. Asking for the panel after the last one throws
    // IllegalStateException.
    String export = getExportType();
    WizardPanel next = null;
    if (current == exportTypePanel) {
      if (ExportWizardDirector.EXPORT_PDF.equals(export)) {
        // A new bits panel is built on each pass from the type panel, so earlier input is dropped
        // and the title falls back to the default.
        reportBitsPanel = createNewReportPanel();
        next = reportBitsPanel;
      } else {
        // Non-PDF exports go straight to a new "ready to export" panel and never create a bits or
        // preview panel.
        next =
            new InfoPanel(Constants.I18N.getHtmlString(actionContext.getLocale(), "readyToExport"));
      }
    } else if (reportBitsPanel != null && current == reportBitsPanel) {
      if (ExportWizardDirector.EXPORT_PDF.equals(export)) {
        previewPanel = createNewReportPreviewPanel(path);
        next = previewPanel;
      }
    }
    // The preview is rebuilt on every entry from a fresh report, so it reflects the current title
    // and text.
    if (previewPanel != null && next == previewPanel) {
      previewPanel.initialize(actionContext, createExportReport(actionContext));
    }

    if (next != null) {
      return next;
    }

    throw new IllegalStateException(
        "Can't find next panel for current panel: " + current.getId() + " when export type is " + export);
  }

  @Override
  public boolean enableNext(@NotNull WizardPanel current) {
    // Next is enabled exactly when finishing is not.
    return !enableFinish(current);
  }

  @Override
  public boolean enableFinish(@NotNull WizardPanel current) {
    String export = getExportType();
    // PDF exports can finish only on the preview panel; every other type finishes on the info
    // panel.
    if (ExportWizardDirector.EXPORT_PDF.equals(export)) {
      return current instanceof ReportPreviewPanel;
    } else {
      return current instanceof InfoPanel;
    }
  }

  @Override
  @Nullable
  public String finish(@NotNull ActionContext actionContext, @NotNull WizardPanel current) throws IOException {
    // we don't do anything here -- the export handles all of it
    return null;
  }

  /**
   * Gets an action script as a JavaScript method. This is used in the WizardComponent JS
   * module.
   * 
   * @param componentContext
   *          the component context
   * @param actionPath
   *          the action path for AJAX
   * @param saving
   *          <code>true</code> for saving (including export), or
   *          <code>false</code> for export only
   * @return a JavaScript function for the action
   */
  @NotNull
  public String getActionScript(@NotNull ComponentContext componentContext, @NotNull String actionPath, boolean saving) {
    // Example: context "/app", action "/fragment/w", type "csv", saving false give "function(form)
    // { WizardComponent.exportView('/app/fragment/w','csv',false) }". Both strings are
    // JavaScript-escaped because they sit inside single-quoted literals.
    String exportType = getExportType();
    String exportUrl = componentContext.getContextPath() + actionPath;
    StringBuilder statement;
    statement = new StringBuilder(256);
    statement.append("function(form) { ");
    statement.append("WizardComponent.exportView('");
    statement.append(StringEscapeUtils.escapeJavaScript(exportUrl)).append("','");
    statement.append(StringEscapeUtils.escapeJavaScript(exportType)).append("',");
    statement.append(Boolean.toString(saving)).append(")");
    statement.append(" }");
    return statement.toString();
  }

  /**
   * A panel to render the different export types available. The radio buttons, which are
   * mutually exclusive, share the same name.
   */
  protected class ExportTypePanel extends AbstractComponent implements WizardPanel {
    /**
     * The export type. This defaults to "PDF".
     */
    protected String exportType = ExportWizardDirector.EXPORT_PDF;

    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
      // All radios share the name "exportType", so only the selected value is submitted, replacing
      // the current type.
      exportType = componentContext.getParameter("exportType");
      return true;
    }

    /**
     * Gets the export type for this panel. Note that this tells us what the export type
     * for the entire wizard is as well. The default is "PDF".
     * 
     * @return the export type (never <code>null</code>)
     */
    @NotNull
    protected String getExportType() {
      return exportType;
    }

    /**
     * Resets the wizard panel. Defaults to "PDF" as the export type.
     */
    protected void reset() {
      // Must match the field's initial value so a restarted wizard starts on PDF again.
      exportType = ExportWizardDirector.EXPORT_PDF;
    }

    /**
     * Render the use panel. This adds the base input and then calls
     * {@link #renderExportTypes(RenderContext, Writer)} to render the choices.
     * 
     * @see com.raldaro.wcf.portal.components.AbstractComponent#render(RenderContext)
     */
    @Override
    public void render(@NotNull final RenderContext renderContext) throws IOException {
      Locale locale = renderContext.getLocale();
      Writer out = renderContext.getOut();

      out.append("<div class=\"exportWizardPanel\">");
      {
        out.append("<div class=\"exportWizardPanelTitle\">");
        out.append(Constants.I18N.getHtmlString(locale, "exportTypePanel.label"));
        out.append("</div>");

        out.append("<div class=\"exportWizardPanelDescription\">");
        out.append(Constants.I18N.getHtmlString(locale, "exportTypePanel.description"));
        out.append("</div>");

        out.append("<div>&nbsp;</div>");

        out.append("<table align=\"center\">");
        {
          renderExportTypes(renderContext, out);
        }
        out.append("</table>");
      }
      out.append("</div>");
    }

    /**
     * Render the different export types. By default, this renders PDF, Excel, CSV, and
     * XML, but each one is only rendered if it is supported.
     * 
     * @param renderContext
     *          the render context
     * @param out
     *          the output stream
     * @throws java.io.IOException
     *           if the output stream cannot be written
     */
    protected void renderExportTypes(@NotNull final RenderContext renderContext, @NotNull final Writer out) throws IOException {
      final Locale locale = renderContext.getLocale();

      // Determine supported types per component.
      ViewComponent vc = ExportWizardDirector.this.ajax.getViewComponent();
      ComponentInfo info = vc.getInfo();

      // Each choice is rendered only if the view component supports that output type. If the
      // current type is not among them, no radio is preselected.
      if (info.isOutputTypeSupported(OutputType.pdf)) {
        out.append("<tr><td>");
        RenderUtils.renderRadio(out, "exportType", ExportWizardDirector.EXPORT_PDF,
            ExportWizardDirector.EXPORT_PDF.equals(exportType), false, (String[][]) null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "exportTypePDF");
        out.append("</td></tr>");
      }

      if (info.isOutputTypeSupported(OutputType.excel)) {
        out.append("<tr><td>");
        RenderUtils.renderRadio(out, "exportType", ExportWizardDirector.EXPORT_EXCEL,
            ExportWizardDirector.EXPORT_EXCEL.equals(exportType), false, (String[][]) null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "exportTypeExcel");
        out.append("</td></tr>");
      }

      if (info.isOutputTypeSupported(OutputType.csv)) {
        out.append("<tr><td>");
        RenderUtils.renderRadio(out, "exportType", ExportWizardDirector.EXPORT_CSV,
            ExportWizardDirector.EXPORT_CSV.equals(exportType), false, (String[][]) null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "exportTypeCSV");
        out.append("</td></tr>");
      }

      if (info.isOutputTypeSupported(OutputType.xml)) {
        out.append("<tr><td>");
        RenderUtils.renderRadio(out, "exportType", ExportWizardDirector.EXPORT_XML,
            ExportWizardDirector.EXPORT_XML.equals(exportType), false, (String[][]) null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "exportTypeXML");
        out.append("</td></tr>");
      }
    }
  }

  /**
   * This is the report title and sub-title panel.
   */
  protected class ReportBitsPanel extends AbstractComponent implements WizardPanel {
    private String title;
    private String beforeText;
    private String afterText;

    {
      // The title starts as the director's default title, which may be null, and both texts start
      // empty.
      title = ExportWizardDirector.this.defaultTitle;
      beforeText = "";
      afterText = "";
    }

    /**
     * Get the report title (may be <code>null</code> or empty), which will be used in
     * the PDF report.
     * 
     * @return the report title
     */
    @Nullable
    private String getTitle() {
      return title;
    }

    /**
     * Gets the text to go before the report itself, which will be used in the PDF report.
     * 
     * @return the before text (never <code>null</code>)
     */
    @NotNull
    private String getBeforeText() {
      return beforeText;
    }

    /**
     * Gets the text to go after the report itself, which will be used in the PDF report.
     * 
     * @return the after text (never <code>null</code>)
     */
    @NotNull
    private String getAfterText() {
      return afterText;
    }

    /**
     * Reset this panel.
     */
    protected void reset() {
      // Keep these values in step with the instance initializer above.
      title = ExportWizardDirector.this.defaultTitle;
      beforeText = "";
      afterText = "";
    }

    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
      // The parameter names must match the input names written in renderFields.
      title = componentContext.getParameter("reportTitle");
      beforeText = componentContext.getParameter("beforeText");
      afterText = componentContext.getParameter("afterText");
      return true;
    }

    /**
     * Render the use panel. This adds the base input and then calls
     * {@link #renderFields(Writer, Locale)} to render the fields.
     * 
     * @see com.raldaro.wcf.portal.components.AbstractComponent#render(RenderContext)
     */
    @Override
    public void render(@NotNull final RenderContext renderContext) throws IOException {
      Locale locale = renderContext.getLocale();
      Writer out = renderContext.getOut();

      out.append("<div>");
      {
        out.append("<div class=\"exportWizardPanelTitle\">");
        out.append(Constants.I18N.getHtmlString(locale, "reportPanel.label"));
        out.append("</div>");

        out.append("<div class=\"exportWizardPanelDescription\">");
        out.append(Constants.I18N.getHtmlString(locale, "reportPanel.description"));
        out.append("</div>");

        out.append("<div>&nbsp;</div>");

        out.append("<table class=\"exportWizardPropertyTable\" width=\"100%\" cellspacing=\"2px\"><tbody>");
        {
          renderFields(out, locale);
        }
        out.append("</tbody></table>");
      }
      out.append("</div>");
    }

    /**
     * Renders the title, before, and after text fields.
     * 
     * @param out
     *          the output stream to write to
     * @param locale
     *          the locale for the labels
     * @throws java.io.IOException
     *           if the output stream cannot be written
     */
    protected void renderFields(@NotNull final Writer out, @NotNull final Locale locale) throws IOException {
      out.append("<tr>");
      {
        out.append("<td>&nbsp;</td>");
        out.append("<td colspan=2>");
        out.append(Constants.I18N.getHtmlString(locale, "reportPanel.title.description"));
        out.append("</td>");
      }
      out.append("</tr>");
      out.append("<tr>");
      {
        out.append("<td valign=top class=\"exportWizardPropertiesLabel\">");
        out.append(Constants.I18N.getHtmlString(locale, "reportPanel.title.label"));
        out.append("</td>");

        out.append("<td colspan=2>");
        out.append("<input type=\"text\" name=\"reportTitle\" size=\"1\" style=\"width: 100%;\"");
        out.append(" value=\"");
        {
          // A null title renders as an empty field. Values are escaped because they land in an
          // attribute or a textarea.
          out.append(title == null ? "" : StringEscapeUtils.escapeHtml(title));
        }
        out.append("\">");
        out.append("</input>");
        out.append("</td>");
      }
      out.append("</tr>");

      out.append("<tr><td colspan=3>&nbsp;</td></tr>");

      out.append("<tr>");
      {
        out.append("<td>&nbsp;</td>");

        out.append("<td colspan=2>");
        out.append(Constants.I18N.getHtmlString(locale, "reportPanel.beforeText.description"));
        out.append("</td>");
      }
      out.append("</tr>");

      out.append("<tr>");
      {
        out.append("<td valign=top class=\"exportWizardPropertiesLabel\">");
        out.append(Constants.I18N.getHtmlString(locale, "reportPanel.beforeText.label"));
        out.append("</td>");

        out.append("<td colspan=2>");
        out.append("<textarea name=\"beforeText\" rows=\"3\" cols=\"1\" style=\"width: 100%;\">");
        {
          out.append(beforeText == null ? "" : StringEscapeUtils.escapeHtml(beforeText));
        }
        out.append("</textarea>");
        out.append("</td>");
      }
      out.append("</tr>");

      out.append("<tr><td colspan=3>&nbsp;</td></tr>");

      out.append("<tr>");
      {
        out.append("<td>&nbsp;</td>");

        out.append("<td colspan=2>");
        out.append(Constants.I18N.getHtmlString(locale, "reportPanel.afterText.description"));
        out.append("</td>");
      }
      out.append("</tr>");

      out.append("<tr>");
      {
        out.append("<td valign=top class=\"exportWizardPropertiesLabel\">");
        out.append(Constants.I18N.getHtmlString(locale, "reportPanel.afterText.label"));
        out.append("</td>");

        out.append("<td colspan=2>");
        out.append("<textarea name=\"afterText\" rows=\"3\" cols=\"1\" style=\"width: 100%;\">");
        {
          out.append(afterText == null ? "" : StringEscapeUtils.escapeHtml(afterText));
        }
        out.append("</textarea>");
        out.append("</td>");
      }
      out.append("</tr>");

      out.append("<tr><td colspan=3>&nbsp;</td></tr>");
    }
  }

  /**
   * The report preview panel.
   * <p/>
   * <p/>
   * This currently supports only PDF exports.
   */
  protected class ReportPreviewPanel extends AbstractContainer implements WizardPanel {
    /**
     * The panel id
     */
    protected static final String PREVIEW_PANEL_ID = "reportPreview";

    /**
     * The current view for the preview panel. This can be <code>null</code> if the
     * view couldn't be found.
     */
    protected View currentView;

    /**
     * The path leading up to the wizard (used for adding the view window to the
     * component).
     */
    protected String wizardPath;

    /**
     * The view window showing the view component.
     */
    protected Window viewWindow;

    /**
     * Creates a new preview panel.
     * 
     * @param wizardPath
     *          the reference path leading up to the wizard component.
     */
    protected ReportPreviewPanel(@NotNull final String wizardPath) {
      // Every preview panel uses the same id under the wizard's path.
      super(PREVIEW_PANEL_ID, wizardPath);
      this.wizardPath = wizardPath;
    }

    /**
     * Initialize the preview panel with the main window of the report view and its view.
     * 
     * @param componentContext
     *          the component context
     * @param reportView
     *          the report view to preview
     */
    public void initialize(@NotNull ComponentContext componentContext, @NotNull CompositeView reportView) {
      // look up the previewed view
      viewWindow = reportView.getWindow("main");
      try {
        // If the view cannot be found, only a warning is logged and currentView keeps its previous
        // value, which is null on first use.
        currentView = viewWindow.getView();
      } catch (DefinitionNotFoundException dnfe) {
        ExportWizardDirector.LOG.warn("Generated report's view window's view cannot be found", dnfe);
      }
    }

    /**
     * Resets the panel; does nothing.
     */
    protected void reset() {
    }

    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
      return true;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
      Writer out = renderContext.getOut();

      // render a page with a title, before text, graphic, and after text
      out.append("<div class=\"exportWizardPreviewPanel\">");
      out.append("<div class=\"border exportWizardPreviewPage\">");
      {
        renderPreviewTop(renderContext, out);
        renderPreviewBody(renderContext, out);
        renderPreviewBottom(renderContext, out);
      }
      out.append("</div>");
      out.append("</div>");
    }

    /**
     * Renders the top section of the page, which is reserved for the title and
     * before text.
     * 
     * @param renderContext
     *          the render context
     * @param out
     *          the writer object
     * @throws java.io.IOException
     *           thrown if the title and before text are unwritable
     */
    protected void renderPreviewTop(@NotNull final RenderContext renderContext, @NotNull final Writer out) throws IOException {
      // title if non-empty
      final String title = ExportWizardDirector.this.getTitle();
      // The title may be null; a null or empty title is omitted from the preview.
      if (title != null && !title.isEmpty()) {
        out.append("<div class=\"exportWizardPreviewTitle exportWizardPreviewItem\">");
        out.append(StringEscapeUtils.escapeHtml(title));
        out.append("</div>");
      }
      // before text if non-empty
      final String beforeText = ExportWizardDirector.this.getBeforeText();
      // Empty before text is omitted rather than rendered as an empty block.
      if (!beforeText.isEmpty()) {
        out.append("<div class=\"exportWizardPreviewItem\">");
        out.append(StringEscapeUtils.escapeHtml(beforeText));
        out.append("</div>");
      }
    }

    /**
     * Renders the body section that contains the main report output.
     * 
     * @param renderContext
     *          the render context
     * @param out
     *          the writer object
     * @throws java.io.IOException
     *           if the body cannot be written
     */
    protected void renderPreviewBody(@NotNull final RenderContext renderContext, @NotNull final Writer out) throws IOException {
      // this is just a guesstimate of a preview -- it can't be pixel perfect
      out.append("<div").append(" class=\"exportWizardPreviewItem exportWizardPreviewImage\"").append(" style=\"height: 40%;\">");
      {
        // This is a fixed placeholder box; the report itself is not rendered in the preview.
        out.append("<div").append(" class=\"border\"").append(" style=\"width: 100%; height: 100%;\">");
        out.append("Exported View");
        out.append("</div>");
      }
      out.append("</div>");
    }

    /**
     * Renders the bottom part of the page with the after text.
     * 
     * @param renderContext
     *          the render context
     * @param out
     *          the writer object
     * @throws java.io.IOException
     *           thrown if the after text cannot be written
     */
    protected void renderPreviewBottom(@NotNull final RenderContext renderContext, @NotNull final Writer out) throws IOException {
      // after text if non-empty
      String afterText = ExportWizardDirector.this.getAfterText();
      // Empty after text is omitted.
      if (!afterText.isEmpty()) {
        out.append("<div class=\"exportWizardPreviewItem\">");
        out.append(StringEscapeUtils.escapeHtml(afterText));
        out.append("</div>");
      }
    }
  }

  /**
   * The information panel for the wizard.
   */
  public static class InfoPanel extends AbstractComponent implements WizardPanel {
    private String message;

    /**
     * Creates a new information panel.
     * 
     * @param message
     *          the message to render
     */
    public InfoPanel(String message) {
      this.message = message;
    }

    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
      return true;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
      Writer out = renderContext.getOut();
      out.append("<table style=\"height: 100%; width: 100%\">");
      out.append("<tr><td align=\"center\" valign=\"center\">");
      // The message is written unescaped; getNextPanel passes text already in HTML form from
      // getHtmlString.
      out.append(message);
      out.append("</td></tr></table>");
    }
  }
}
