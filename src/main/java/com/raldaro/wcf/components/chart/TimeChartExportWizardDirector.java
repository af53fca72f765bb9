/*
 * Drives the multi-step export wizard for time charts. It picks which panel follows each step from
 * the export type ("pdfReport", "csv" or any other) and from whether the chart's ajax delegate has
 * bound metrics and bound timeline data. The metrics and timeline panels are built once in the
 * constructor, only for data that is bound; the choose-data, report-options and preview panels are
 * created as the user moves forward. The metrics panel shows a checkbox tree over a three-level
 * model of data views and their series, and what the user leaves unchecked becomes the hidden set
 * that prepareExportFromWizard applies and restoreAfterExportFromWizard undoes. For PDF reports,
 * the preview panel embeds an image served back through a fragment part that renders the chart in
 * a separate preview root component.
 */
package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.renderer.basic.StyleRenderer;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.settings.SimpleState;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.ChartDataViewSeries;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.PortalComponentContext;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.components.export.ExportWizardDirector;
import com.raldaro.wcf.portal.components.table.SimplifiedColumnHandler;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.BaseTreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeColumnCellRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;
import com.raldaro.wcf.portal.components.tree.TreeState;
import com.raldaro.wcf.portal.portalcomponents.BaseRootComponent;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Export wizard director for time charts.
 */
public class TimeChartExportWizardDirector extends ChartExportWizardDirector {
  /**
   * Chart component behind the ajax delegate; prepareExportFromWizard and
   * restoreAfterExportFromWizard change its hidden metrics.
   */
  private AbstractChartComponent acc;

  /**
   * Created lazily in getNextPanel, only for CSV exports when both metrics and timeline data are
   * bound; while null, isChooseMetric falls back to true.
   */
  private ChooseDataPanel chooseDataPanel;
  /**
   * Null when the chart has no bound metrics; getNextPanel relies on this null to skip the step.
   */
  private MetricsPanel hideMetricsPanel;
  private HideTimelineDataPanel hideTimelineDataPanel;

  /**
   * Snapshots taken at construction; they decide which panels exist and how getNextPanel skips
   * steps.
   */
  private boolean hasBoundMetrics;
  private boolean hasBoundTimelineData;

  /**
   * Hidden metrics saved by prepareExportFromWizard so restoreAfterExportFromWizard can put them
   * back; null outside an export.
   */
  private List<DataObject> oldMetricsToHide = null;

  /**
   * Constructor.
   *
   * @param componentContext component context
   * @param parentPath       parent path
   * @param wizardId         wizard id
   * @param chart            chart
   * @param ajax             chart ajax
   * @param defaultTitle     default title
   */
  public TimeChartExportWizardDirector(@NotNull ComponentContext componentContext, @NotNull String parentPath, @NotNull String wizardId, @NotNull AbstractBaseChart chart, @NotNull BaseTimeAjaxChart<?> ajax, @Nullable String defaultTitle) {
    super(chart, ajax, defaultTitle);

    // Assumes the delegate's view component is an AbstractChartComponent; any other type fails
    // here with ClassCastException.
    acc = (AbstractChartComponent) ajax.getViewComponent();

    // Panels built here hang under this path, e.g. parent "/page/chart" and id "export" give
    // "/page/chart/export".
    String wizardPath = parentPath + '/' + wizardId;

    hasBoundMetrics = ajax.hasBoundMetrics();
    hasBoundTimelineData = ajax.hasBoundTimelineData();

    // Each data panel exists only for data the delegate actually binds, so a null panel field
    // means that step does not apply.
    if (hasBoundMetrics)
      hideMetricsPanel = new MetricsPanel(componentContext, wizardPath);
    if (hasBoundTimelineData) {
      hideTimelineDataPanel = new HideTimelineDataPanel();
    }
  }

  @Override
  @NotNull
  protected TimeChartReportCreator<?, ?> getReportCreator() {
    return new TimeChartReportCreator<>(((AbstractChartComponent) ajax.getViewComponent()), this);
  }

  /**
   * Hide metrics to prepare for export.
   */
  @Override
  public void prepareExportFromWizard() {
    // Resolves the ids the user left unchecked into metric objects before the chart's current
    // state is touched.
    List<DataObject> metricsToHide = acc.findMetricsFromIDs(getHiddenMetricIds());
    // Saved before clearing so the original hidden set survives the export; this must run before
    // restoreAfterExportFromWizard, which reads and then drops the saved list.
    oldMetricsToHide = acc.getHiddenMetrics();
    acc.clearHiddenMetrics();
    acc.hideMetrics(metricsToHide);
  }

  /**
   * Restore to the original state after export.
   */
  @Override
  public void restoreAfterExportFromWizard() {
    // hide earlier metrics
    acc.clearHiddenMetrics();
    // Reapplies the set saved by prepareExportFromWizard; the field is then cleared so no saved
    // state lingers between exports.
    acc.hideMetrics(oldMetricsToHide);
    oldMetricsToHide = null;
  }

  @Override
  @NotNull
  protected ReportBitsPanel createNewReportPanel() {
    return new TimeChartReportBitsPanel();
  }

  @Override
  @NotNull
  protected ReportPreviewPanel createNewReportPreviewPanel(String wizardPath) {
    return new TimeChartReportPreviewPanel(wizardPath);
  }

  /**
   * Check if user has chosen to export metrics
   *
   * @return true if user has chosen to export metrics, false otherwise.
   */
  public boolean isChooseMetric() {
    if (chooseDataPanel != null)
      return chooseDataPanel.isChooseMetric();
    else
      // return true by default to choose "metric"
      return true;
  }

  /**
   * Get metric ids of hidden metrics.
   *
   * @return metric ids
   */
  @Nullable
  public String[] getHiddenMetricIds() {
    // Returns null, not an empty array, when no metrics are bound, so callers can tell "no panel"
    // apart from "nothing hidden".
    if (hideMetricsPanel == null)
      return null;

    Collection<DataObject> hidden = hideMetricsPanel.getHiddenMetrics();
    // Ids follow the iteration order of the hidden collection; e.g. hiding two of five metrics
    // yields a two-element array.
    String[] ids = new String[hidden.size()];
    int i = 0;
    for (DataObject metric : hidden)
      ids[i++] = metric.getUniqueId();
    return ids;
  }

  /**
   * Get number of visible metrics.
   *
   * @return number of visible metrics
   */
  public int getNumVisibleMetrics() {
    // Zero both when no metrics are bound and when every metric is hidden.
    if (hideMetricsPanel == null)
      return 0;
    return hideMetricsPanel.getNumVisibleMetrics();
  }

  /**
   * Check if user has chosen to show tabular summary when exporting to report.
   *
   * @return true if user has chosen to show tabular summary, false otherwise.
   */
  public boolean hasSummaryTable() {
    // In this class reportBitsPanel is assigned only from createNewReportPanel, which returns a
    // TimeChartReportBitsPanel; the result is false until the PDF branch of getNextPanel has
    // created it.
    if (reportBitsPanel != null)
      return ((TimeChartReportBitsPanel) reportBitsPanel).hasSummaryTable();
    else
      return false;
  }

  /**
   * Resets the state of this wizard director and its panels.
   */
  @Override
  public void restart() {
    // Parent state resets first, then each panel that exists; the metrics panel keeps its table
    // and tree selection, and only its hidden list is emptied.
    super.restart();
    if (chooseDataPanel != null)
      chooseDataPanel.reset();
    if (hideMetricsPanel != null)
      hideMetricsPanel.reset();
    if (hideTimelineDataPanel != null)
      hideTimelineDataPanel.reset();
  }

  @NotNull
  @Override
  public WizardPanel getNextPanel(@NotNull ActionContext actionContext, @NotNull WizardPanel current, @NotNull String path) {
    // Export type chosen on the first panel; it is compared by literal to "pdfReport" and "csv",
    // and any other value takes the generic path.
    String export = getExportType();
    WizardPanel next = null;
    // From the type panel, PDF goes to a newly created report options panel and CSV picks a data
    // panel directly. Other types head for the metrics panel, which may be null and is then
    // replaced by the skip rules below.
    if (current == exportTypePanel) {
      if ("pdfReport".equals(export)) {
        reportBitsPanel = createNewReportPanel();
        next = reportBitsPanel;
      }
      else if ("csv".equals(export)) {
        // CSV with nothing bound ends at an info panel; with one kind bound it jumps straight to
        // that panel; with both it first asks which kind to export.
        if (hideMetricsPanel == null && hideTimelineDataPanel == null)
          next = new InfoPanel(CHART_I18N.getHtmlString(actionContext.getLocale(), "noData"));
        else if (hideMetricsPanel == null)
          next = hideTimelineDataPanel;
        else if (hideTimelineDataPanel == null)
          next = hideMetricsPanel;
        else {
          chooseDataPanel = new ChooseDataPanel();
          next = chooseDataPanel;
        }
      }
      else {
        // go straight to the metrics panel for other export types
        next = hideMetricsPanel;
      }
    }
    else if (chooseDataPanel != null && current == chooseDataPanel) {
      // Follows the radio choice made on the choose-data panel: metrics unless the user picked
      // timeline.
      if (isChooseMetric())
        next = hideMetricsPanel;
      else
        next = hideTimelineDataPanel;
    }
    else if (reportBitsPanel != null && current == reportBitsPanel)
      next = hideMetricsPanel;
    else if (hideMetricsPanel != null && current == hideMetricsPanel)
      next = hideTimelineDataPanel;
    else if (hideTimelineDataPanel != null && current == hideTimelineDataPanel) {
      // Only PDF continues past the timeline panel, to a freshly built preview; other types leave
      // next null here and reach the exception below, since enableFinish already allows finishing
      // on that panel.
      if ("pdfReport".equals(export)) {
        previewPanel = createNewReportPreviewPanel(path);
        next = previewPanel;
      }
    }

    // Skip rules apply to every type but CSV. Because a missing panel field is null, a null next
    // also matches it: e.g. an image export with nothing bound gets null from the type panel,
    // which matches both null panel fields and becomes the no-data info panel.
    if (!"csv".equals(export)) {
      // If we're next to be going to the metrics-panel but there are no bound metrics, skip the metrics-panel.
      if (next == hideMetricsPanel && !hasBoundMetrics)
        next = hideTimelineDataPanel;

      // If we're next to be going to the timeline data panel but there is no bound timeline data, instead of going
      // to the timeline data panel, just skip.
      if (next == hideTimelineDataPanel && !hasBoundTimelineData) {
        // PDF still needs its preview when the timeline step is skipped; other types have nothing
        // left to show.
        if ("pdfReport".equals(export)) {
          previewPanel = createNewReportPreviewPanel(path);
          next = previewPanel;
        }
        else {
          next = new InfoPanel(CHART_I18N.getHtmlString(actionContext.getLocale(), "noData"));
        }
      }
    }

    // Every route into the preview, whether from the timeline step or through a skip, builds the
    // export report here so the preview reflects the choices made so far.
    if (previewPanel != null && next == previewPanel) {
      previewPanel.initialize(actionContext, createExportReport(actionContext));
    }

    // A null next means the current panel has no successor for this export type, e.g. pressing
    // next on the timeline panel during a CSV export.
    if (next != null)
      return next;
    else
      throw new IllegalStateException("Can't find next panel for current panel: " + current.getId() + " when export type is " + export + ", metrics are " + (hasBoundMetrics ? "" : "not") + " bound and " + " timeline data is " + (hasBoundTimelineData ? "" : "not") + " bound");
  }

  @Override
  public boolean enableFinish(@NotNull WizardPanel current) {
    // PDF finishes only from a preview and the type panel never finishes; CSV may finish on either
    // data panel or the info panel.
    String export = getExportType();
    if ("pdfReport".equals(export)) {
      return current instanceof ReportPreviewPanel;
    }
    else if (current == exportTypePanel) {
      return false;
    }
    else if ("csv".equals(export)) {
      return current == hideMetricsPanel || current == hideTimelineDataPanel || current instanceof InfoPanel;
    }
    else {
      // For non-CSV types the metrics panel allows finish only when no timeline data is bound,
      // because getNextPanel would otherwise still lead on to the timeline panel.
      return (current == hideMetricsPanel && !hasBoundTimelineData) || current == hideTimelineDataPanel || current instanceof ExportWizardDirector.InfoPanel;
    }
  }

  /**
   * Radio choice between exporting metric data and timeline data, shown only for CSV when both
   * kinds are bound; the choice lasts until restart resets it to metrics.
   */
  private static class ChooseDataPanel extends AbstractComponent implements WizardPanel {
    // by default, let user export metric data.
    private boolean chooseMetric = true;

    /**
     * Check if user has chosen to export metrics
     *
     * @return true if user has chosen to export metrics, false otherwise.
     */
    private boolean isChooseMetric() {
      return chooseMetric;
    }

    private void reset() {
      chooseMetric = true;
    }

    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
      // Anything other than "timeline", including a missing parameter, counts as choosing metrics.
      chooseMetric = !"timeline".equals(componentContext.getParameter("chooseDataType"));
      return true;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
      Locale locale = renderContext.getLocale();
      Writer out = renderContext.getOut();

      out.append("<div>");

      out.append("<div class=\"exportWizardPanelTitle\">");
      out.append(CHART_I18N.getHtmlString(locale, "dataTypePanel.label"));
      out.append("</div>");

      out.append("<div class=\"exportWizardPanelDescription\">");
      out.append(CHART_I18N.getHtmlString(locale, "dataTypePanel.description"));
      out.append("</div>");

      out.append("<div>&nbsp;</div>");

      out.append("<table align=\"center\">");

      out.append("<tr><td>");
      // Both radios share the parameter name read by processInput, and the one matching the stored
      // choice is checked so a revisited step keeps the user's pick.
      RenderUtils.renderRadio(out, "chooseDataType", "metric", chooseMetric, false, (String[][]) null);
      RenderUtils.renderLabel(out, CHART_I18N, locale, "chooseMetric");
      out.append("</td></tr><tr><td>");
      RenderUtils.renderRadio(out, "chooseDataType", "timeline", !chooseMetric, false, (String[][]) null);
      RenderUtils.renderLabel(out, CHART_I18N, locale, "chooseTimeline");
      out.append("</td></tr>");

      out.append("</table>");

      out.append("</div>");
    }
  }

  /**
   * Checkbox tree of the chart's metrics grouped by data view; checked rows stay visible and
   * unchecked rows become the hidden set read by getHiddenMetricIds and getNumVisibleMetrics.
   */
  private class MetricsPanel extends AbstractContainer implements WizardPanel {
    /**
     * All metrics.
     */
    private Map<String, DataObject> allMetrics;

    /**
     * Metrics the user has chosen to hide.
     */
    private Collection<DataObject> hiddenMetrics = new ArrayList<>();

    private TreeTable metricsTable;
    private ChartMetricsDataModel model;

    private MetricsPanel(@NotNull ComponentContext componentContext, @NotNull String parentPath) {
      super("metrics", parentPath);
      initTable(componentContext);
    }

    private void initTable(@NotNull ComponentContext componentContext) {
      // Rows come from the delegate's series metrics list, one inner list per group.
      List<List<DataIndexMetaData>> allData = ((BaseTimeAjaxChart) TimeChartExportWizardDirector.this.ajax).getSeriesMetricsList();
      model = new ChartMetricsDataModel(allData);
      Map<DataIndexMetaData, Pair<Integer, Integer>> dataMap = model.getDataMap();
      // Keyed by unique id, so two entries sharing a data object count once in
      // getNumVisibleMetrics.
      allMetrics = model.getAllMetricsMap();

      metricsTable = new TreeTable(path, id, model);
      ChartMetricColumnCellRenderer cellRenderer = new ChartMetricColumnCellRenderer(metricsTable);
      cellRenderer.setDisabledMode(true);
      metricsTable.setTreeColumnCellRenderer(cellRenderer);
      TreeTableState dsTableState = metricsTable.getTableState();
      // Checkboxes with multi-selection let each metric be toggled independently; the root list is
      // not drawn and every group starts expanded.
      dsTableState.setCheckboxVisible(true);
      dsTableState.setMultiSelection(true);
      dsTableState.setAllowReselection(true);
      TreeState treeState = dsTableState.getTreeState();
      treeState.setRenderRoot(false);
      treeState.expandAllTree(componentContext);
      TreeSelectionModel treeSelectedModel = treeState.getTreeSelectedModel();
      // Selection is rebuilt from scratch to mirror the chart's current hidden metrics: e.g. with
      // metrics A, B and C and only B hidden on the chart, A and C start checked.
      treeSelectedModel.clearSelection();

      // select all metrics, except those that are hidden
      for (DataIndexMetaData dimd : dataMap.keySet()) {
        DataObject metric = dimd.dataObject;
        if (!TimeChartExportWizardDirector.this.chart.isMetricHidden(metric)) {
          // Selection is stored by node id, in the "outer.inner" form built by the model.
          treeSelectedModel.addSelectedNodeId(model.getUniqueId(dimd));
        }
      }
      addComponent(metricsTable);
    }

    /**
     * Gets metrics chosen to be hidden.
     *
     * @return metrics to hide
     */
    @NotNull
    private Collection<DataObject> getHiddenMetrics() {
      // Returns the current collection; processInput and reset replace it wholesale rather than
      // editing it.
      return hiddenMetrics;
    }

    /**
     * Get the number of visible metrics.
     *
     * @return number of visible metrics
     */
    private int getNumVisibleMetrics() {
      if (allMetrics == null || hiddenMetrics == null)
        return 0;
      // E.g. five metrics with two unchecked gives 5 - 2 = 3.
      return allMetrics.size() - hiddenMetrics.size();
    }

    private void reset() {
      // Only the hidden list is cleared; the tree's checked rows are left as they were.
      hiddenMetrics = new ArrayList<>();
    }

    @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
      // get all metrics that are marked visible (selected)
      Set<String> visibleMetricNodeIds = metricsTable.getTableState().getTreeState().getTreeSelectedModel().getSelectedNodeIds(componentContext);
      // Initially hide all metrics
      if (allMetrics != null) {
        // Starts with every metric hidden and removes each checked one, so an empty or missing
        // selection hides all metrics.
        Map<String, DataObject> tmpMetricMap = new HashMap<>(allMetrics);
        if (visibleMetricNodeIds != null && !visibleMetricNodeIds.isEmpty()) {
          // show all chosen metrics by removing them from map
          for (String metricNodeId : visibleMetricNodeIds) {
            // The cast expects leaf ids; the model marks only leaf rows as selectable.
            DataIndexMetaData metricMeta = (DataIndexMetaData) model.getNode(metricNodeId);
            if (metricMeta != null) {
              DataObject metric = metricMeta.dataObject;
              if (metric != null) {
                tmpMetricMap.remove(metric.getUniqueId());
              }
            }
          }
        }
        // The remaining map values become the hidden set; keys are unique ids, matching the ids
        // removed above.
        hiddenMetrics = tmpMetricMap.values();
      } else {
        hiddenMetrics.clear();
      }

      return true;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
      Locale locale = renderContext.getLocale();
      Writer out = renderContext.getOut();

      try {
        // The table state refreshes from the model before the table is drawn below.
        metricsTable.getTableState().refreshModel(renderContext);
      } catch (TableModelException e) {
      }

      out.append("<div>");

      out.append("<div class=\"exportWizardPanelTitle\">");
      out.append(CHART_I18N.getHtmlString(locale, "metricsPanel.label"));
      out.append("</div>");

      out.append("<div class=\"exportWizardPanelDescription\">");
      out.append(CHART_I18N.getHtmlString(locale, "metricsPanel.description"));
      out.append("</div>");

      out.append("<div>&nbsp;</div>");

      metricsTable.render(renderContext);

      out.append("</div>");
    }
  }

  /**
   * Three-level tree model over the series metrics: the root is rootList itself, each inner list
   * is a group node, and each DataIndexMetaData is a leaf. Node ids are "root", a group index such
   * as "1", or group and position such as "1.0", and dataMap gives each leaf its pair of indices
   * for the reverse lookup.
   */
  public static class ChartMetricsDataModel extends BaseTreeTableModel {

    /**
     * Holds only the non-empty inner lists, in input order, so a group's index here equals the
     * outer index used in ids.
     */
    List<List<DataIndexMetaData>> rootList = new ArrayList<>();
    /**
     * Maps each leaf to its group index and its position in the group; leaves whose data object is
     * null have no entry.
     */
    Map<DataIndexMetaData, Pair<Integer, Integer>> dataMap;
    /**
     * Data objects by unique id, one per id.
     */
    Map<String, DataObject> dataObjectMap;

    SimplifiedColumnHandler columnHandler;

    private ChartMetricsDataModel(@Nullable List<List<DataIndexMetaData>> rootList) {
      createDataMaps(rootList);
      columnHandler = new SimplifiedColumnHandler(new String[]{"data.header"});
    }

    /**
     * Rebuilds both maps but appends to rootList. Example: input [[a, b], [], [c]] keeps two
     * groups, giving a at (0, 0), b at (0, 1) and c at (1, 0).
     */
    public void createDataMaps(@Nullable List<List<DataIndexMetaData>> rootDataList) {
      dataMap = new HashMap<>();
      dataObjectMap = new HashMap<>();
      if (rootDataList == null) {
        return;
      }
      int outerIndex = 0;
      for (List<DataIndexMetaData> innerList : rootDataList) {
        // Empty or null groups are dropped without advancing outerIndex, keeping indices aligned
        // with rootList.
        if (innerList == null || innerList.isEmpty()) {
          continue;
        }

        rootList.add(innerList);

        int innerIndex = 0;
        for (DataIndexMetaData dimd : innerList) {
          DataObject dobj = dimd.dataObject;
          // A leaf without a data object still advances innerIndex, so later leaves keep their
          // true list position for getNode.
          if (dobj == null) {
            innerIndex++;
            continue;
          }
          dataObjectMap.put(dobj.getUniqueId(), dobj);
          dataMap.put(dimd, new Pair<>(outerIndex, innerIndex));
          innerIndex++;
        }

        outerIndex++;
      }
    }

    @NotNull
    public Map<DataIndexMetaData, Pair<Integer, Integer>> getDataMap() {
      return dataMap;
    }

    @NotNull
    public Map<String, DataObject> getAllMetricsMap() {
      return dataObjectMap;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
    }

    @Nullable
    @Override
    public Object getRoot() {
      return rootList;
    }

    @Nullable
    @Override
    public Object getNode(@NotNull String uniqueId) {
      if ("root".equals(uniqueId))
        return rootList;

      // E.g. "1.0" gives rootList.get(1).get(0) and "1" gives the group rootList.get(1); a
      // non-numeric id makes Integer.valueOf throw NumberFormatException, and an out-of-range
      // index throws from List.get.
      Pair<Integer, Integer> indices = parseNodeId(uniqueId);
      Integer outerIndex = indices.getFirst();
      Integer innerIndex = indices.getSecond();
      if (innerIndex != null) {
        return rootList.get(outerIndex).get(innerIndex);
      }

      return rootList.get(outerIndex);
    }

    @Nullable
    @Override
    public List<?> getNodePath(@NotNull Object node) {
      // Collected from the node upward, then reversed, so a leaf yields [rootList, group, leaf]
      // and a group yields [rootList, group].
      LinkedList<Object> path = new LinkedList<>();
      path.add(node);

      if (node != rootList) {
        if (node instanceof List) {
          List listNode = (List) node;
          // Groups are recognised by their first element; rootList holds only non-empty groups, so
          // get(0) exists for any group it contains.
          if (listNode.get(0) instanceof DataIndexMetaData) {
            path.add(rootList);
          }
        }
        else {
          // A leaf finds its group through its dataMap indices.
          Pair<Integer, Integer> indices = dataMap.get(node);
          path.add(rootList.get(indices.getFirst())); // add direct parent
          path.add(rootList);
        }
      }

      Collections.reverse(path);
      return path;
    }

    @Override
    @NotNull
    public String getUniqueId(@NotNull Object node) {
      if (node == rootList) {
        return "root";
      }

      if (node instanceof List) {
        // A group's id comes from indexOf, the first equal list in rootList.
        return constructNodeId(rootList.indexOf(node), null);
      }

      Pair<Integer, Integer> indices = dataMap.get(node);
      if (indices != null)
        return constructNodeId(indices.getFirst(), indices.getSecond());

      // Leaves missing from dataMap, such as those with a null data object, get an empty id.
      return "";
    }

    @NotNull
    private static Pair<Integer, Integer> parseNodeId(@NotNull String id) {
      // Only the first dot splits: "2.5" parses to (2, 5); without a dot the second value stays
      // null.
      int dotIndex = id.indexOf('.');
      Integer outerIndex, innerIndex = null;
      if (dotIndex < 0) {
        outerIndex = Integer.valueOf(id);
      }
      else {
        outerIndex = Integer.valueOf(id.substring(0, dotIndex));
        innerIndex = Integer.valueOf(id.substring(dotIndex + 1));
      }
      return new Pair<>(outerIndex, innerIndex);
    }

    @NotNull
    private static String constructNodeId(@NotNull Integer outerIndex, @Nullable Integer innerIndex) {
      // Inverse of parseNodeId: (2, null) gives "2" and (2, 5) gives "2.5".
      if (innerIndex == null) {
        return String.valueOf(outerIndex);
      }

      StringBuilder sb = new StringBuilder(64);
      sb.append(outerIndex);
      sb.append('.');
      sb.append(innerIndex);
      return sb.toString();
    }

    @Override
    @NotNull
    public String getText(@NotNull Object node, @NotNull ComponentContext componentContext) {
      if (node == rootList) {
        return "Root";
      }

      if (node instanceof List) {
        // A group is named after the data view of its first leaf; the lists are non-empty by
        // construction.
        DataIndexMetaData dimd = (DataIndexMetaData) ((List) node).get(0);
        ChartDataView dv = dimd.dv;
        return dv.getName();
      }
      else {
        DataIndexMetaData dimd = (DataIndexMetaData) node;
        ChartDataViewSeries series = dimd.series;
        return series.getLabel();
      }
    }

    @Nullable
    @Override
    public String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext) {
      return null;
    }

    @Override
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
      // Only leaves can be checked; groups and the root just organise them.
      return node instanceof DataIndexMetaData;
    }

    @Override
    public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
      return !(node instanceof DataIndexMetaData);
    }

    @NotNull
    @Override
    public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
      // The root's children are its group lists, so rootList is returned as is.
      if (node == rootList) {
        return rootList;
      }
      else if (node instanceof List) {
        return (List) node;
      }

      return Collections.emptyList();
    }

    @Nullable
    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
      if (column == 0) {
        // Leaves return the metadata object itself so ChartMetricColumnCellRenderer can draw its
        // colour box; other nodes return their text.
        if (node instanceof DataIndexMetaData) {
          return node;
        }
        else {
          return getText(node, componentContext);
        }
      }

      return null;
    }

    @Nullable
    @Override
    public Object getTooltip(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
      return null;
    }

    @Override
    public int getLevel(@NotNull Object node) {
      // Depth matches the three node kinds: root 0, group 1, leaf 2.
      if (node == rootList) {
        return 0;
      }
      if (node instanceof List) {
        return 1;
      }
      else {
        return 2;
      }
    }

    @Nullable
    @Override
    public Object getParentNode(@NotNull Object node) {
      if (node == rootList) {
        return null;
      }
      if (node instanceof List) {
        return rootList;
      }
      else {
        // Leaves missing from dataMap fall through to a null parent.
        Pair<Integer, Integer> indices = dataMap.get(node);
        if (indices != null)
          return rootList.get(indices.getFirst());
      }

      return null;
    }

    @Override
    @NotNull
    public String getEmptyMessage(@NotNull ComponentContext componentContext) {
      Locale locale = componentContext.getLocale();
      return CHART_I18N.getString(locale, "noDataToSelect");
    }

    @Nullable
    @Override
    public Object getValueForSortingAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
      if (column == 0) {
        // Sorting uses the same text shown in the cell, so groups sort by view name and leaves by
        // series label.
        return getText(node, componentContext);
      }

      return null;
    }

    @NotNull
    @Override
    public List<?> getTopColumnElements() {
      // A single column, built from the "data.header" key in the constructor.
      return columnHandler.getTopColumnElements();
    }

    @NotNull
    @Override
    public List<?> getChildColumnElements(@NotNull Object columnElement) {
      return columnHandler.getChildColumnElements(columnElement);
    }

    @NotNull
    @Override
    public Object getColumnElement(@NotNull String id) {
      return columnHandler.getColumnElement(id);
    }

    @NotNull
    @Override
    public String getColumnElementId(@NotNull Object columnElement) {
      return columnHandler.getColumnElementId(columnElement);
    }

    @Nullable
    @Override
    public String getHeaderTooltip(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
      return null;
    }

    @Nullable
    @Override
    public String getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
      return null;
    }
  }

  /**
   * Draws a 10 by 12 box in each series' fill colour before its label, then lets the tree renderer
   * draw the rest of the cell.
   */
  private class ChartMetricColumnCellRenderer extends TreeColumnCellRenderer {
    public ChartMetricColumnCellRenderer(TreeTable treeTable) {
      super(treeTable);
    }

    @Override
    protected void renderTreeColumnCellContent(Table table, Object object, Appendable out, RenderContext renderContext, int row, int column, RenderConfig renderConfig) throws IOException {
      if (object instanceof DataIndexMetaData) {
        DataIndexMetaData dimd = (DataIndexMetaData) object;
        StyleRenderer.renderStyleBox(renderContext, out, dimd.series.getStyle().getFillColor(), 10, 12, TimeAjaxChart.customizerStyleBoxImage_attr, ((BaseAjaxChart) TimeChartExportWizardDirector.this.ajax).getFragmentObjectCache(renderContext));
        // render the series label in place of the metadata object
        object = dimd.series.getLabel();
      }
      // Non-leaf rows pass through unchanged; leaf rows reach the parent with the label string
      // instead of the metadata object.
      super.renderTreeColumnCellContent(table, object, out, renderContext, row, column, renderConfig);
    }
  }

  /**
   * Message-only step for timeline data; it reads no input, so passing through it changes no
   * export setting.
   */
  private static class HideTimelineDataPanel extends AbstractComponent implements WizardPanel {
    private void reset() {
      // nothing to reset
    }

    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
      return true;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
      Locale locale = renderContext.getLocale();
      Writer out = renderContext.getOut();

      out.append("<div>");
      out.append(CHART_I18N.getHtmlString(locale, "chooseTimelineDataToExport"));
      out.append("</div>");
    }
  }

  /**
   * Report options panel that adds a yes/no choice for a tabular summary of the metrics to the
   * inherited fields.
   */
  protected class TimeChartReportBitsPanel extends ReportBitsPanel {
    /**
     * Shall we also add a tabular summary of the metrics?
     */
    private boolean hasSummaryTable = false;

    protected TimeChartReportBitsPanel() {
      super();
    }

    protected boolean hasSummaryTable() {
      return hasSummaryTable;
    }

    @Override
    protected void reset() {
      super.reset();
      hasSummaryTable = false;
    }

    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
      super.processInput(componentContext);

      // The radios post "true" or "false"; the stored flag is whatever ConversionUtils makes of
      // the posted string.
      hasSummaryTable = ConversionUtils.convertToBoolean(componentContext.getParameter("addReportSummaryTable"));

      return true;
    }

    @Override
    protected void renderFields(Writer out, Locale locale) throws IOException {
      super.renderFields(out, locale);

      out.append("<tr>");
      out.append("<td valign=top class=\"exportWizardPropertiesLabel\">");
      out.append(CHART_I18N.getHtmlString(locale, "reportPanel.table.label"));
      out.append("</td>");
      out.append("<td>");
      out.append("<nobr>");
      RenderUtils.renderRadio(out, "addReportSummaryTable", "true", hasSummaryTable(), false, (String[][]) null);
      RenderUtils.renderLabel(out, CHART_I18N, locale, "reportPanel.table.true.label");
      out.append("</nobr>");
      out.append("<td rowspan=2 class=\"border exportWizardPropertyDescriptionBox\" valign=\"top\">");
      out.append(CHART_I18N.getHtmlString(locale, "reportPanel.table.description"));
      out.append("</td>");
      out.append("</tr>");
      out.append("<tr>");
      out.append("<td>&nbsp;</td>");
      out.append("<td>");
      out.append("<nobr>");
      RenderUtils.renderRadio(out, "addReportSummaryTable", "false", !hasSummaryTable(), false, (String[][]) null);
      RenderUtils.renderLabel(out, CHART_I18N, locale, "reportPanel.table.false.label");
      out.append("</nobr>");
      out.append("</td>");
      out.append("</tr>");
    }
  }

  /**
   * PDF preview step that shows the chart as an image fetched from this panel's previewReportChart
   * part, plus an empty grid sized like the summary table.
   */
  protected class TimeChartReportPreviewPanel extends ReportPreviewPanel {
    /**
     * Built lazily by getRootViewComponent and dropped by reset.
     */
    private BaseRootComponent.RootViewComponentForAjax rootViewComponent;

    protected TimeChartReportPreviewPanel(@NotNull String wizardPath) {
      super(wizardPath);
    }

    @Override
    protected void reset() {
      // clear view component, since it should be recreated when report preview is initialized again
      rootViewComponent = null;
    }

    @Override
    protected void renderPreviewBody(@NotNull RenderContext renderContext, @NotNull Writer out) throws IOException {
      // The preview html's body shows an image of the chart
      out.append("<div class=").append("\"exportWizardPreviewItem exportWizardPreviewImage\">");
      // No image is drawn without a current view. The URL routes through the fragment path to the
      // previewReportChart part below with the view window's width and height; the stamp is the
      // current time in milliseconds, so each render requests a different URL.
      if (currentView != null) {
        out
          .append("<img width=\"")
          .append("100%")
          .append("\" height=\"")
          .append("100%")
          .append("\" src=\"")
          .append(renderContext.getContextPath())
          .append("/fragment")
          .append(wizardPath)
          .append("/")
          .append("reportPreview")
          .append("?_part=previewReportChart&width=")
          .append(Integer.toString(viewWindow.getSize().getWidth().getValue()))
          .append("&height=")
          .append(Integer.toString(viewWindow.getSize().getHeight().getValue()))
          .append("&stamp=")
          .append(Long.toString(new Date().getTime()))
          .append("\">");
      }

      out.append("</div>");

      // placeholder summary table with one row per visible metric
      int numVisibleMetrics = TimeChartExportWizardDirector.this.getNumVisibleMetrics();
      // Drawn only when the summary table is chosen and at least one metric is visible; e.g. three
      // visible metrics give three empty rows of four cells.
      if (TimeChartExportWizardDirector.this.hasSummaryTable() && numVisibleMetrics > 0) {
        out.append("<div width=\"100%\" class=\"exportWizardPreviewItem\">");
        out.append("<table width=\"100%\" class=\"grid wcfTable\">");

        // header
        out.append("<thead>");
        out.append("<tr><th>&nbsp;</th><th>&nbsp;</th><th>&nbsp;</th><th>&nbsp;</td></th>");
        out.append("</thead>");

        // rows
        out.append("<tbody>");
        for (int i = 0; i < numVisibleMetrics; i++) {
          out.append("<tr><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td></tr>");
        }
        out.append("</tbody>");

        out.append("</table>");
        out.append("</div>");
      }
    }

    /**
     * Renders the preview image for the report.
     *
     * @param fragmentContext fragment context
     * @throws IOException when rendering fails
     */
    @RenderPart(value = "previewReportChart")
    public void renderPreviewReportChart(@NotNull FragmentContext fragmentContext) throws IOException {
      // The preview root's view component is pushed before rendering and popped after, so it is
      // current only while the chart renders.
      final PreviewRootComponent rootComponent = createPreviewRootComponent(fragmentContext);
      ViewComponent vc = rootComponent.getViewComponent();
      fragmentContext.pushViewComponent(vc);
      rootComponent.render(fragmentContext);
      fragmentContext.popViewComponent();
    }

    @NotNull
    protected PreviewRootComponent createPreviewRootComponent(@NotNull FragmentContext fragmentContext) {
      // Each fragment request gets a new root component but shares the cached view component from
      // getRootViewComponent.
      return new PreviewRootComponent("root", this, viewWindow, ((PortalComponentContext) fragmentContext).getPortalSession(), getRootViewComponent(fragmentContext));
    }

    @NotNull
    protected BaseRootComponent.RootViewComponentForAjax getRootViewComponent(@NotNull ComponentContext componentContext) {
      // Created once per panel from the session's context and reused until reset clears it.
      if (rootViewComponent == null) {
        rootViewComponent = new BaseRootComponent.RootViewComponentForAjax(id, ((PortalComponentContext) componentContext).getPortalSession().getContext());
      }

      return rootViewComponent;
    }
  }

  /**
   * Minimal root component that renders only the chart image for the preview, or an error box if
   * preparing the render recorded errors.
   */
  public static class PreviewRootComponent extends BaseRootComponent {
    /**
     * Constructor.
     *
     * @param id       id
     * @param owner    owner
     * @param window   window
     * @param session  portal session
     * @param view     view for this root component (a.k.a. rootViewComponent)
     */
    @SuppressWarnings({"ConstantConditions", "RedundantArrayCreation"})
    public PreviewRootComponent(@NotNull String id, @NotNull Container owner, Window window, @NotNull PortalSession session, @NotNull RootViewComponentForAjax view) {
      super(id, owner, null, false, session, view);
      // Initialised with the preview window and a new empty state.
      init(window, new SimpleState());
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
      // Preparation runs first because the error list is checked right after it.
      prepareForRender(renderContext);
      List<String> errors = renderContext.getErrors();
      if (!errors.isEmpty()) {
        Writer out = renderContext.getOut();
        String errorMsg = Constants.I18N.getHtmlString(renderContext.getLocale(), "errorPreview");
        out.append("<div class=\"errorDetailBox\" style=\"padding: 1em; width: 40em; \">").append(errorMsg).append("</div>");
      }
      else {
        AjaxDelegate ajax = getAjaxDelegate();
        renderValid(renderContext, ajax);
      }
    }

    public void renderValid(@NotNull RenderContext renderContext, AjaxDelegate ajax) throws IOException {
      // Only chart delegates render; for any other delegate nothing is written. The cast needs
      // renderContext to be a FragmentContext, as it is when reached from
      // renderPreviewReportChart.
      if (ajax instanceof BaseAjaxChart) {
        ((BaseAjaxChart) ajax).renderImage((FragmentContext) renderContext, true, false, true);
      }
    }
  }
}
