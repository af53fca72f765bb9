/*
 * Shows the context entries of an input view as a table in which every row starts checked,
 * alongside "reuse" and "advanced" checkboxes. A copy/data option selector is added when the panel
 * is built with directCopy. The flags reuse, advanced and directCopy are shared by the full
 * render, by the fragment handlers reuseClicked, advancedClicked and optionClicked, and by
 * reuseChanged. reuseChanged applies these flags to column visibility and to the type column's
 * renderer. On submit, processInput does one of two things: it replaces reportalView with a copy
 * of inputView, or it pushes the checked rows into the existing reportalView through the model.
 * getReportalView then hands back whichever view resulted.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.wizards.models.SelectObjectsModel;
import com.raldaro.wcf.components.portal.wizards.models.TypeEntry;
import com.raldaro.wcf.components.portal.wizards.models.WizardOption;
import com.raldaro.wcf.components.portal.wizards.models.WizardOptionModel;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.components.design.ValueRenderer;
import com.raldaro.wcf.portal.components.optionselect.OptionSelect;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableSelectionModel;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.layouts.PortalToReportBuilderConverter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard panel that allows the user to choose if the selected dataobjects become inputs or data building blocks in next steps of
 * the wizard flow depending on if a portal or a report will be created using them.
 */
public class SelectObjectsPanel extends AbstractContainer implements WizardPanel {
   /**
    * Used only by createCopy to log a failed copy or conversion.
    */
   private static final Log LOG = LogFactory.getLog(SelectObjectsPanel.class);

   private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");

   /**
    * The constructor picks the S_PANEL_ID variant when directCopy is true. render compares getId()
    * against it to decide whether to show the copy/data selector. The layout is therefore fixed at
    * construction, even though directCopy can change later through optionClicked.
    */
   private static final String PANEL_ID = "wcf.selectObjects";
   private static final String S_PANEL_ID = "wcf.reportSelectObjects";

   /**
    * The table's data comes from the model. Its selection model records which context rows
    * processInput passes to updateReportalView.
    */
   private final Table contextTable;
   private final boolean createPortal;

   private final View inputView;
   private final SelectObjectsModel model;

   /**
    * Not final, because a successful direct copy in processInput replaces it with the copied view.
    */
   private CompositeView reportalView;

   /**
    * reuse starts true and advanced starts false. Both, along with directCopy, are read by render
    * and reuseChanged and rewritten by the fragment handlers.
    */
   private boolean reuse = true;
   private boolean advanced;
   private boolean directCopy;

   /**
    * Creates a new panel and adds a {@link Table} component with a visible checkbox and one selected row per context entry.
    *
    * @param parentPath  is the wizard component id
    * @param reportalView is the reportal to populate the inputs
    * @param inputView is the portal or workflow (moduleViews) to copy
    * @param context         are the objects from the portal that will become wizard inputs
    * @param locale          is the user locale
    * @param createPortal    true if this wizard is to create a portal, false for report
    * @param directCopy      true if the input view is to be copied directly
    */
   public SelectObjectsPanel(
         @NotNull final String parentPath,
         @NotNull final CompositeView reportalView,
         @NotNull final View inputView,
         @NotNull final Context context,
         @NotNull final Locale locale,
         final boolean createPortal,
         final boolean directCopy) {
      super(directCopy ? S_PANEL_ID : PANEL_ID, parentPath);

      this.directCopy = directCopy;
      this.inputView = inputView;
      this.reportalView = reportalView;
      this.createPortal = createPortal;
      model = new SelectObjectsModel(inputView, context, locale);

      // The option values are strings naming client-side ReportWizard functions and settings that
      // the table passes to the page.
      contextTable = new Table(path, "contextTable_" + hashCode());
      contextTable.setOption("startCellEdit", "ReportWizard.startCellEdit");
      contextTable.setOption("getEditableCell", "ReportWizard.getEditableCell");
      contextTable.setOption("colIndex", "0");
      contextTable.setOption("enableMouseRowSelection", "false");

      TableState contextTableState = contextTable.getTableState();
      contextTableState.setModel(model);
      contextTableState.setRefreshOnRender(false);
      contextTableState.setCheckboxVisible(true);
      contextTableState.setMultiSelection(true);
      contextTable.setHighlightSelected(false);
      contextTableState.setAllowColumnResizing(false);
      contextTableState.setSortable(false);
      // Column 0 falls back to a localized "notSet" text for empty names. Column 3's renderer is
      // assigned separately in reuseChanged because it depends on the flags.
      contextTable.setColumnCellRenderer(0, new DisplayNameRenderer());
      contextTable.setColumnCellRenderer(1, new ValueRenderer(null));

      TableSelectionModel selectionModel = contextTableState.getTableSelectionModel();

      // Every context row starts selected. For example, a context of 3 entries yields selection
      // indexes 0, 1 and 2, so by default all objects reach processInput.
      for (int i = 0; i < context.size(); i++) {
         selectionModel.addSelectionIndex(i);
      }

      addComponent(contextTable);
      // Applies the initial flags (reuse true, advanced false) to the columns before the first
      // render.
      reuseChanged();
   }

   @Override
   public void render(@NotNull RenderContext renderContext) throws IOException {
      Writer out = renderContext.getOut();
      Locale locale = renderContext.getLocale();
      Writer scriptOut = renderContext.getScriptOut();
      boolean showCopyOption = S_PANEL_ID.equals(getId());

      // The BorderLayout script is bound to the guid of the outer div written on the next line.
      scriptOut.append("new BorderLayout('").append(guid).append("');");
      out.append("<div id=\"").append(guid).append("\" class=\"maximized\">");

      // The plain layout gets a summary header. The copy-capable layout instead renders a selector
      // with "copy" at index 0 and "data" at index 1 in its north region.
      if (!showCopyOption) {
         PanelHelper.
            renderPanelSummary(renderContext, I18N.getHtmlString(locale, "selectObjectsTitle"),
                  I18N.getHtmlString(locale, "selectInputsHelp"), "10", true);
         out.append("<table class=\"center\" width=\"100%\" height=\"100%\"><tr><td>");
      } else {
         List<WizardOption> optionList = new ArrayList<WizardOption>();
         optionList.add(new WizardOption("copy"));
         optionList.add(new WizardOption("data"));

         WizardOptionModel viewOptionsModel = new ViewOptionModel(optionList);
         // In the copy-capable layout the option matching directCopy is preselected on every full render.
         viewOptionsModel.setSelectedOption(directCopy ? 0 : 1);
         OptionSelect<WizardOption> optionSelect =
            new OptionSelect<WizardOption>("optionSelect", viewOptionsModel, "ReportWizard.createOptionOnChange(this)");

         out.append("<div class=\"north\">");
         optionSelect.render(renderContext);
         out.append("</div>");

         out.append("<table class=\"center\" style=\"margin: 0px 33px; width: 705px;\"><tr><td>");
      }

      // The table is read-only whenever direct copy is chosen.
      model.setReadOnly(directCopy);

      String tableId = contextTable.getId();
      // One name/value pair is reused for both checkboxes. With table id t, the reuse handler
      // reads "ReportWizard.reuseClicked(this, 't', true, true)" when creating a portal and
      // "ReportWizard.reuseClicked(this, 't', true)" for a report.
      String[][] attrs = new String[][] {{
         "onclick", "ReportWizard.reuseClicked(this, '" + tableId + "', true" + (createPortal ? ", true)" : ")")
      }};

      // The label key is prefixed with "portal" or "report" to match what the wizard creates.
      RenderUtils.renderCheckboxField(out, I18N, renderContext.getLocale(),
         (createPortal ? "portal" : "report") + ".reuseOption", "reuse", null, null, reuse, showCopyOption, attrs);
      out.append("<label class=\"whatsThis\" onmouseover=\"Tooltip.setupFromText(this, '")
         .append(StringEscapeUtils.escapeHtml(I18N.getHtmlString(locale, (createPortal ? "portal" : "report") + ".reuseObjects")))
         .append("', false, 0)\">")
         .append(I18N.getHtmlString(locale, "whatsThis")).append("</label>");

      out.append("</td><td style=\"text-align: right\"><div");

      // The advanced checkbox is hidden while reuse is off, because reuseChanged only ever shows
      // the type column when reuse is on.
      if (!reuse) {
         out.append(" style=\"display: none\"");
      }

      out.append(">");

      // Overwrites the onclick value in place so that the same attrs array carries the advanced
      // handler for the second checkbox.
      attrs[0][1] = "ReportWizard.advancedClicked(this, '" + tableId + "', true)";

      RenderUtils.renderCheckboxField(out, I18N, renderContext.getLocale(), "advanced", "advanced", null, "advancedHelp",
         advanced, showCopyOption, attrs);

      // The scroll box is 25em tall and 700px wide in the copy-capable layout, and 31em tall and
      // full width otherwise.
      out.append("</div></td></tr><tr><td colspan=\"2\" style=\"vertical-align: top;\">")
         .append("<div class=\"border\" style=\"height: ").append(showCopyOption ? "25" : "31")
         .append("em; width: ").append(showCopyOption ? "700px" : "100%").append("; overflow: auto;\">");

      contextTable.render(renderContext);
      out.append("</div></td></tr></table></div>");
   }

   @RenderPart("reuseClicked")
   public void renderReuseClicked(FragmentContext fragmentContext) throws IOException {
      // Any non-blank "reuse" parameter counts as checked; an absent or whitespace-only one counts
      // as unchecked. Only the table is re-rendered as a fragment, followed by the collected
      // scripts.
      reuse = null != StringUtils.trimToNull(fragmentContext.getParameter("reuse"));
      reuseChanged();

      contextTable.render(fragmentContext);
      RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
   }

   @RenderPart("advancedClicked")
   public void renderAdvancedClicked(FragmentContext fragmentContext) throws IOException {
      // Sets advanced the same way, then delegates to renderReuseClicked, which rereads reuse from
      // the same request. A request that lacks a reuse parameter therefore also turns reuse off.
      advanced = null != StringUtils.trimToNull(fragmentContext.getParameter("advanced"));
      renderReuseClicked(fragmentContext);
   }

   @ProcessAction("updateField")
   public String processUpdateScriptInputField(ActionContext actionContext) {
      // Integer.valueOf throws NumberFormatException when rowIndex is absent or not a number.
      model.updateField(actionContext.getParameter("field"), Integer.valueOf(actionContext.getParameter("rowIndex")),
            actionContext.getParameter("value"));

      return null;
   }

   @RenderPart("optionClicked")
   public void renderOptionClicked(FragmentContext fragmentContext) throws IOException {
      // A non-blank "copy" parameter selects direct copy. The model's read-only state and the type
      // column renderer are updated to match before the table fragment is redrawn. The option
      // selector itself is not re-rendered here.
      directCopy = StringUtils.trimToNull(fragmentContext.getParameter("copy")) != null;
      model.setReadOnly(directCopy);
      reuseChanged();
      contextTable.render(fragmentContext);
      RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
   }

   @Override
   public boolean processInput(@NotNull ComponentContext componentContext) {
      // A direct copy replaces reportalView with the copy; if copying failed, the input is refused
      // and reportalView is kept. Otherwise only the selected rows update the existing reportal.
      if (directCopy) {
         // If the copy comes back null, the input is refused and the previous reportalView stays
         // in place.
         CompositeView copy = createCopy(componentContext, inputView);
         if (copy == null) {
            return false;
         }
         reportalView = copy;
      } else {
         TableState state = contextTable.getTableState();
         // Selection indexes are resolved against the model's current row count for this request.
         Set<Integer> indexes = state.getTableSelectionModel().getSelectionIndexes(model.getRowCount(componentContext),
                     componentContext);
         model.updateReportalView(reportalView, indexes, reuse);
      }

      return true;
   }

   public CompositeView getReportalView() {
      return reportalView;
   }

   /**
    * columns.get(3) requires at least four columns. Column 0 is shown only when reuse is on, and
    * column 3 only when reuse and advanced are both on. For example, reuse true with advanced
    * false shows column 0 and hides column 3. The column 3 renderer is rebuilt on each call so
    * that it sees the current reuse, advanced and directCopy.
    */
   private void reuseChanged() {
      List<TableColumn> columns = contextTable.getTableState().getColumns();
      TableColumn name = columns.get(0);
      TableColumn type = columns.get(3);

      name.setVisible(reuse);
      type.setVisible(reuse && advanced);

      contextTable.setColumnCellRenderer(3, new TypeEntry.TypeEntryRenderer(reuse, advanced, directCopy));
   }

   /**
    * Creates a copy of a view; a portal is converted to a reportal.
    *
    * @param componentContext for the old view.
    * @param inputView                for the old view.
    * @return a copy of the input view, or null if the copy failed.
    */
   @Nullable
   public static CompositeView createCopy(@NotNull ComponentContext componentContext, @NotNull View inputView) {
      Locale locale = componentContext.getLocale();

      // Views with component id "wcf.portal" go through the converter with a fresh LogBuffer. Any
      // other view copies itself into the working module. A ModuleOperationException from either
      // path is logged and becomes null.
      try {
         if ("wcf.portal".equals(inputView.getComponentId())) {
            return (CompositeView)new PortalToReportBuilderConverter().convert(inputView, new LogBuffer(), locale);
         } else {
            return (CompositeView)inputView.createCopy(componentContext.getWorkingModule(), locale);
         }
      } catch (ModuleOperationException e) {
         LOG.error("Failed to convert a portal view to a reportal", e);
      }

      return null;
   }

   /**
    * Before default rendering, swaps a null or empty cell value for the localized "notSet" text.
    * The value is cast to String, so column 0 values must be strings or null.
    */
   private static class DisplayNameRenderer extends DefaultCellRenderer {
      @Override
      public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out,
                         @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
         if (StringUtils.isEmpty((String)object)) {
            object = Constants.I18N.getString(renderContext.getLocale(), "notSet");
         }

         super.render(table, object, out, renderContext, row, column, renderConfig);
      }
   }

   /**
    * Fixed geometry for the copy/data selector built in render: a small box, width 746, height
    * 130, and option height 33.
    */
   private static class ViewOptionModel extends WizardOptionModel {
      public ViewOptionModel(@NotNull List<WizardOption> options) {
         super(options, "selectToCreate");
      }

      @Override
      public boolean isSmallBox() {
         return true;
      }

      @Override
      public int getWidth() {
         return 746;
      }

      @Override
      public int getHeight() {
         return 130;
      }

      @Override
      public int getOptionHeight() {
         return 33;
      }
   }
}
