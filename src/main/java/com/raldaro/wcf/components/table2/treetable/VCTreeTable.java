/*
 * A tree table for large data whose cell renderers, header renderers, columns, selection mode and
 * drag behaviour all come from a TreeTableViewComponent. Rendering enters through render, which
 * hands off to the lazily created VCTableSupport, while renderInternal and renderWholeTable call
 * the inherited render directly. Action and fragment handlers first stamp the context with the
 * timestamp provider's time, and many then do their work while holding the lock object. Filtering,
 * sort refreshes and render configs call the Ajax delegate, so setAjaxDelegate must run before
 * those paths are used.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.renderer.state.StateRenderer;
import com.raldaro.wcf.components.table2.AjaxTableComponent;
import com.raldaro.wcf.components.table2.BarRendererPolicy;
import com.raldaro.wcf.components.table2.DefaultComponentCellRenderer;
import com.raldaro.wcf.components.table2.DefaultComponentHeaderRenderer;
import com.raldaro.wcf.components.table2.VCTableSupport;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.ProgressInfo;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.renderer.ColorAccessor;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.ConfigColumnDataComponent;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;
import com.raldaro.wcf.portal.components.table.TableRenderConfigException;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.components.table.treetable.LargeDataTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.ViewMode;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements AjaxTableComponent so the Ajax layer can drive it. It keeps a separate renderer for
 * the tree column because getCellRenderer uses that renderer only for column 0 in tree view mode.
 */
public class VCTreeTable extends LargeDataTreeTable implements AjaxTableComponent {

  /**
   * Used only to report a background colour that cannot be converted in addCellContentStyles.
   */
  private static final Log LOG = LogFactory.getLog(VCTreeTable.class);

  /**
   * Supplies the configuration, the original model, the selection mode and the action definitions
   * that nearly every decision here reads; it is assigned once, in the constructor.
   */
  protected TreeTableViewComponent viewComponent;
  /**
   * Returned by getCellRenderer only for column 0 while the tree state is in TREE view mode.
   */
  private TreeColumnComponentCellRenderer treeColumnCellRenderer;
  /**
   * Null until setAjaxDelegate is called. Filter handlers with nodeFiltering, processSort on a
   * column change and both createRenderConfig methods dereference it.
   */
  private AjaxTreeTable ajaxTable;

  /**
   * Passes the view component's guid to the superclass and then replaces the inherited default
   * renderers with ones bound to the view component.
   */
  public VCTreeTable(String parentPath, TreeTableState treeTableState, TreeTableViewComponent viewComponent) {
    super(parentPath, viewComponent.getGuid(), treeTableState);
    this.viewComponent = viewComponent;

    // This call lazily creates VCTableSupport with viewComponent, so it must stay after the field
    // assignment above; moving it earlier would build the support with a null view component.
    getTableSupport().setGenerateContainerDiv(false);

    tableState.setRefreshOnRender(false);

    treeColumnCellRenderer = new TreeColumnComponentCellRenderer(viewComponent);
    defaultCellRenderer = new DefaultComponentCellRenderer(viewComponent);
    // The tree column header, column header and group header renderers are three separate
    // instances, each bound to this table and the view component.
    treeColumnHeaderCellRenderer = new DefaultComponentHeaderRenderer(this, viewComponent);
    defaultColumnHeaderRenderer = new DefaultComponentHeaderRenderer(this, viewComponent);
    defaultGroupHeaderRenderer = new DefaultComponentHeaderRenderer(this, viewComponent);
  }

  @Nullable
  public Component getComponent(@NotNull String componentId) {
    // Components known to the table support take precedence, and the inherited lookup is used only
    // when the support returns null.
    Component component = getTableSupport().getComponent(componentId);
    if (component == null) {
      component = super.getComponent(componentId);
    }

    return component;
  }

  public boolean isShellChanged(@NotNull RenderContext renderContext) throws IOException {
    return getTableSupport().isShellChanged(renderContext);
  }

  protected void renderRows(@NotNull RenderContext renderContext) throws IOException {
    // When the original model has active children trackers, the node-to-row mapping is reset
    // before rows are written, so rows are mapped afresh instead of from a stale mapping.
    if (viewComponent.getOriginalModel().hasActiveChildrenTrackers()) {
      getTableState().getTreeTableModel().resetNodeRowMapping();
    }

    super.renderRows(renderContext);

    // Select-all controls are refreshed after the rows, except when the
    // CUSTOM_SCROLLBAR_SINGLE_ROW render attribute is present.
    if (renderContext.getAttribute("CUSTOM_SCROLLBAR_SINGLE_ROW") == null) {
      getTableSupport().updateSelectAllControls(renderContext);
    }
  }

  protected void renderRowAttributes(@NotNull RenderContext renderContext, int row) throws IOException {
    super.renderRowAttributes(renderContext, row);

    if (viewComponent.isDragSource()) {
      Object node = getCurrentNode(renderContext, row);
      Writer out = renderContext.getOut();
      
      // The text opens with a quote, so it relies on the inherited method leaving an attribute
      // value open. The draggable value written next is likewise left for the following output to
      // close.
      out.append("\" wcf:draggable=\"");
      
      boolean draggable = viewComponent.getOriginalModel().isDraggable(renderContext, node);
      out.append(String.valueOf(draggable));
    }
  }

  /**
   * Creates the support on first use and caches it. The cast holds as long as tableSupport is only
   * ever assigned a VCTableSupport.
   */
  public VCTableSupport getTableSupport() {
    if (tableSupport == null) {
      tableSupport = new VCTableSupport(this, viewComponent);
    }

    return (VCTableSupport) tableSupport;
  }

  public void registerLoadingCellTimer(@NotNull RenderContext renderContext) throws IOException {
    ProgressInfo info = viewComponent.getProgressInfo();
    ProgressTracker tracker = info.getProgressTracker(renderContext);
    // The inherited loading-cell timer is registered only when the view component reports no
    // progress tracker for this render; when a tracker exists, no timer is set up.
    if (tracker == null) {
      super.registerLoadingCellTimer(renderContext);
    }
  }

  public void refreshConfig() {
    // The support config refresh, the clearing of fForm and the filtering check run as one step
    // under the lock, so no render sees them half applied.
    synchronized (getLockObject()) {
      getTableSupport().refreshConfig();
      fForm = null;
      checkFilteringConfig();
    }

  }

  /**
   * There are three routes. A nodeFiltering parameter goes to the Ajax delegate. A FLOW_ACTION
   * parameter forces the filter, resets selection, posts a refresh and returns null. Anything else
   * uses the inherited handling.
   */
  public String postHandleClearFilter(@NotNull ActionContext actionContext) throws IOException {
  
    // Unlike the other handlers, this stamps the timestamp without a null check, so
    // timestampProvider must already be set.
    actionContext.setTimestamp(timestampProvider.getTimestamp());
    if (actionContext.getParameter("nodeFiltering") != null) {
      return ajaxTable.postHandleClearFilter(actionContext);
    }
    if (actionContext.getParameter("FLOW_ACTION") != null) {
      // Forcing the filter, resetting selection and posting the refresh happen in this order, so
      // the refresh sees the filtered data with no stale selection.
      tableState.forceFilter(actionContext);
      tableState.resetSelection(actionContext);
      tableState.postRefresh(actionContext);
      return null;
    }

    return super.postHandleClearFilter(actionContext);
  }

  protected boolean shouldDisplayFilterInToolbar(@NotNull ComponentContext componentContext) {
    return getTableSupport().shouldDisplayFilterInToolbar();
  }

  /**
   * Mirrors postHandleClearFilter and uses the same three routes, with the same unguarded
   * timestamp call.
   */
  public String postHandleApplyFilter(@NotNull ActionContext actionContext) throws IOException {
    actionContext.setTimestamp(timestampProvider.getTimestamp());
    if (actionContext.getParameter("nodeFiltering") != null) {
      return ajaxTable.postHandleApplyFilter(actionContext);
    }
    if (actionContext.getParameter("FLOW_ACTION") != null) {
      tableState.forceFilter(actionContext);
      tableState.resetSelection(actionContext);
      tableState.postRefresh(actionContext);
      return null;
    }
    return super.postHandleApplyFilter(actionContext);
  }

  @ProcessAction("sort")
  public String processSort(@NotNull ActionContext actionContext) {
    if (timestampProvider != null) {
      actionContext.setTimestamp(timestampProvider.getTimestamp());
    }
    // Active columns are captured under the lock before the inherited sort, which itself runs
    // outside the lock, and compared afterwards.
    List<String> oldActiveColumns;
    synchronized (getLockObject()) {
      oldActiveColumns = viewComponent.getActiveColumns(actionContext);
    }

    String returnPath = super.processSort(actionContext);

    synchronized (getLockObject()) {
      List<String> newActiveColumns = viewComponent.getActiveColumns(actionContext);
      // List equality is order-sensitive. For example, [a, b] before and [b, a] after counts as a
      // change, and when the view component asks for updates, the whole Ajax table is refreshed
      // instead of returning the inherited sort path.
      if (viewComponent.updateWhenActiveColumnsChanged() && !oldActiveColumns.equals(newActiveColumns)) {
        actionContext.setPart("refresh");
        return ajaxTable.getPath();
      }
      return returnPath;
    }
  }

  @ProcessAction("SELECT_ALL")
  public String processSelectAll(@NotNull ActionContext actionContext) {
    if (timestampProvider != null) {
      actionContext.setTimestamp(timestampProvider.getTimestamp());
    }
    // Selects every node. The result is null unless empty-selection actions are disallowed; in
    // that case the SELECTION_EXISTS part of this component is requested, which
    // renderSelectionExists answers.
    synchronized (getLockObject()) {
      ((TreeTableState) tableState).selectAll(actionContext);
      String returnValue = null;
      if (!viewComponent.isAllowEmptySelectionAction()) {
        actionContext.setPart("SELECTION_EXISTS");
        returnValue = path;
      }
      return returnValue;
    }
  }

  @RenderPart("columnsDetailsDialog")
  public void renderColumnsDetailsDialog(@NotNull FragmentContext fragmentContext) throws IOException {
    if (timestampProvider != null) {
      fragmentContext.setTimestamp(timestampProvider.getTimestamp());
    }
    synchronized (getLockObject()) {
      getTableSupport().renderColumnsDetailsDialog(fragmentContext);
    }
  }

  @RenderPart("popupCustomizerMenu")
  public void renderPopupCustomizerMenu(@NotNull FragmentContext fragmentContext) throws IOException {
    if (timestampProvider != null) {
      fragmentContext.setTimestamp(timestampProvider.getTimestamp());
    }
    synchronized (getLockObject()) {
      getTableSupport().renderPopupCustomizerMenu(fragmentContext);
    }
  }

  protected void renderTable(@NotNull RenderContext renderContext) throws IOException {
    // Visible columns are checked against the render context before the inherited table markup is
    // written, so that markup uses the current column set.
    viewComponent.checkVisibleColumns(renderContext);

    super.renderTable(renderContext);
  }

  @ProcessAction("EXPAND_SELECTED_NODES")
  public String processExpandSelectedNodes(@NotNull ActionContext actionContext) {
    if (timestampProvider != null) {
      actionContext.setTimestamp(timestampProvider.getTimestamp());
    }
    synchronized (getLockObject()) {
      TreeForTreeTableState treeState = getTableState().getTreeState();
      TreeTableSelectionModel treeSelectionModel = (TreeTableSelectionModel) treeState.getTreeSelectedModel();

      // This Boolean has three states. Null means no selection mode, so nothing is expanded; true
      // expands only the single selected node id; false expands every selected id.
      Boolean singleSelection = viewComponent.isSingleSelection();
      if (singleSelection != null) {
        if (singleSelection) {
          String nodeId = treeSelectionModel.getSelectedNodeId(actionContext);
          if (nodeId != null) {
            ((VCTreeTableState) getTableState()).expandSelection(actionContext, Collections.singleton(nodeId));
          }
        } else {
          Set<String> selectedNodes = treeSelectionModel.getSelectedNodeIds(actionContext);
          if (selectedNodes != null) {
            ((VCTreeTableState) getTableState()).expandSelection(actionContext, selectedNodes);
          }
        }
      }

      // With the custom scroll bar, null is returned and no part is requested. Otherwise only the
      // rows part of this component is re-rendered.
      if (getScrollBarState().isUseCustomScrollBar()) {
        return null;
      }
      actionContext.setPart("rows");
      return path;
    }
  }

  @NotNull
  public String getColumnLabel(@NotNull ComponentContext componentContext, @NotNull String colId) {
    return getTableSupport().getColumnLabel(componentContext, colId);
  }

  public void renderInternal(@NotNull RenderContext renderContext) throws IOException {
    synchronized (getLockObject()) {
      // In drop-down mode only the selected item label is written, and the table itself is not
      // rendered.
      if (viewComponent.isDropDownMode()) {
        getTableSupport().renderSelectedItemLabel(renderContext);
      } else {
        super.render(renderContext);
      }
    }
  }

  public void renderWholeTable(@NotNull RenderContext renderContext) throws IOException {
    // Runs without the lock and resets the support's checksum only after the inherited render has
    // completed.
    super.render(renderContext);
    getTableSupport().resetCheckSum();
  }

  public void render(@NotNull RenderContext renderContext) throws IOException {
    // The support decides how the table is output; renderInternal and renderWholeTable are the
    // paths that bypass it.
    getTableSupport().render(renderContext);
  }

  @NotNull
  public AjaxTreeTable getAjaxDelegate() {
    return ajaxTable;
  }

  public void setAjaxDelegate(AjaxTreeTable ajaxTable) {
    this.ajaxTable = ajaxTable;
    // The delegate also becomes the timestamp provider, so the timestamps that handlers stamp come
    // from the Ajax table.
    setTimestampProvider(ajaxTable);
  }

  @NotNull
  protected String getJCObjectName() {
    return "TreeTableViewComponent";
  }

  public boolean allowSelectCheckbox(@NotNull ComponentContext componentContext) {
    // For example, when singleSelection is null or true the result is false; when it is false the
    // result is true if the checkbox is visible or a cellSelection action is defined.
    Boolean singleSelection = viewComponent.isSingleSelection();
    boolean cellSelectionDefined = viewComponent.isActionDefined("cellSelection");
    boolean showSelector = viewComponent.getTableState().isCheckboxVisible();
    boolean multiSelectMode = singleSelection != null && !singleSelection;

    return multiSelectMode && (showSelector || cellSelectionDefined);
  }

  @RenderPart("GET_SELECTED_ITEM_LABEL")
  public void renderSelectedItemLabel(@NotNull FragmentContext fragmentContext) throws IOException {
    if (timestampProvider != null) {
      fragmentContext.setTimestamp(timestampProvider.getTimestamp());
    }
    synchronized (getLockObject()) {
      // The legacy drop-down mode uses the support's label rendering, and every other mode uses
      // the inherited one.
      if (viewComponent.isDropDownModeLegacyMode()) {
        getTableSupport().renderSelectedItemLabel(fragmentContext);
      } else {
        super.renderSelectedItemLabel(fragmentContext);
      }
    }
  }

  public void renderScriptOptions(@NotNull RenderContext renderContext) throws IOException {
    // Each entry starts with a comma, so these entries extend the options literal that the
    // inherited method has already begun.
    super.renderScriptOptions(renderContext);

    Writer scriptOut = renderContext.getScriptOut();
    scriptOut.append(", _pfmt: ");
    scriptOut.append(String.valueOf(renderContext.isPrintFmt()));

    scriptOut.append(", _readOnly: ");
    scriptOut.append(String.valueOf(renderContext.isReadOnly()));

    scriptOut.append(", columnCustomizationPolicy: '");
    // The policy is quoted as a string, so a null policy is emitted as 'null'.
    scriptOut.append(String.valueOf(viewComponent.getColumnCustomizationPolicy()));
    scriptOut.append("'");

    scriptOut.append(", allowEmptySubmit: ");
    scriptOut.append(String.valueOf(viewComponent.isAllowEmptySelectionAction()));


    scriptOut.append(", disabled: ");
    scriptOut.append(String.valueOf(viewComponent.isDisabled()));

    scriptOut.append(", cacheTooltipText: false");

    scriptOut.append(", dropDownMode: ");
    scriptOut.append(String.valueOf(viewComponent.isDropDownMode()));

    if (viewComponent.isDragSource()) {
      scriptOut.append(", onDrag: Table.onDrag");
    }

    // The batch flag depends on the selection mode: singleSelectionBatchMode for single selection,
    // batchMode for multi-selection, and no batch entry when the mode is null.
    Boolean singleSelection = viewComponent.isSingleSelection();
    if (singleSelection != null) {
      if (singleSelection) {
        scriptOut.append(", singleSelectionBatchMode: ");
        scriptOut.append(String.valueOf(viewComponent.isSingleSelectionBatchMode()));

      } else {
        scriptOut.append(", batchMode: ");
        scriptOut.append(String.valueOf(viewComponent.isBatchedSubmit()));

      }
    }

    boolean cellSelectionDefinded = viewComponent.isActionDefined("cellSelection");
    scriptOut.append(", enableMouseRowSelection: ");
    // Mouse row selection is enabled only when a selection mode exists and no cellSelection action
    // is defined.
    if (!cellSelectionDefinded && singleSelection != null) {
      scriptOut.append("true");
    } else {
      scriptOut.append("false");
    }

    ComponentInfo componentInfo = viewComponent.getInfo();
    // hasExports is added only when at least one of csv, pdf, xml or excel output is supported;
    // otherwise the key is omitted.
    if (componentInfo.isOutputTypeSupported(OutputType.csv) || componentInfo.isOutputTypeSupported(OutputType.pdf) || componentInfo.isOutputTypeSupported(OutputType.xml) || componentInfo.isOutputTypeSupported(OutputType.excel)) {
      scriptOut.append(", hasExports: true");
    }

    scriptOut.append(", multiSelectNonBatchUpdateInterval: ");
    scriptOut.append(String.valueOf(getTableSupport().getMultiSelectNonBatchUpdateInterval()));

    scriptOut.write(", selectionExists: ");
    // The selection state is computed only when a selection mode exists and empty-selection
    // actions are disallowed; every other case writes a literal false.
    if (singleSelection != null && !viewComponent.isAllowEmptySelectionAction()) {
      TreeSelectionModel treeSelectionModel = getTableState().getTreeState().getTreeSelectedModel();
      boolean selectionExists = treeSelectionModel.isSelectionExist(renderContext);
      scriptOut.append(String.valueOf(selectionExists));
    } else {
      scriptOut.append(" false ");
    }

    // The minimum natural column width is emitted only when it is configured, and the configured
    // value is converted to an int first.
    Object object = viewComponent.getConfiguration().get("largeDataMinColumnNaturalWidth");

    if (object != null) {
      scriptOut.append(", minColumnNaturalWidth: ");

      int minWidth = ConversionUtils.convertToInt(object);
      scriptOut.append(String.valueOf(minWidth));
    }
  }

  protected void renderCellContentAttr(@NotNull RenderContext renderContext, @NotNull String headerId, int row) throws IOException {
    // The row index is unused; the support writes the attributes from the header id alone.
    getTableSupport().renderCellContextAttr(renderContext, headerId);
  }

  @NotNull
  protected RenderConfig createRenderConfig(@NotNull ComponentContext componentContext, int columnIndex, @Nullable DataRenderer dataRenderer) throws TableRenderConfigException {
    RenderConfig config = super.createRenderConfig(componentContext, columnIndex, dataRenderer);

    // Attaches the Ajax delegate's fragment object cache, so a delegate must be set before any
    // cell config is built.
    config.fragmentObjectCache(ajaxTable.getFragmentObjectCache(componentContext));
    // Under any other bar policy, the number-bar setting from the inherited config is left
    // unchanged.
    if (viewComponent.getBarRendererPolicy() == BarRendererPolicy.onlySortedColumn) {
      // The number bar is shown only on the sorted column. The selector column never enables it,
      // even when columnIndex matches.
      config.renderNumberBar(columnIndex == tableState.getSortColumn() && columnIndex != TableState.SELECTOR_COLUMN_INDEX);
    }

    return config;
  }

  @NotNull
  protected RenderConfig createRenderConfigForHeader(@NotNull ComponentContext componentContext, @NotNull String headerId, @Nullable DataRenderer dataRenderer) {
    RenderConfig config = super.createRenderConfigForHeader(componentContext, headerId, dataRenderer);
    // Header configs get the same delegate cache as body cells.
    config.fragmentObjectCache(ajaxTable.getFragmentObjectCache(componentContext));
    return config;
  }

  protected void addBodyCellStyleClasses(@NotNull ComponentContext componentContext, @NotNull Set<String> classes, @NotNull StringBuilder styles, int row, int column) throws IOException {
    super.addBodyCellStyleClasses(componentContext, classes, styles, row, column);

    if (classes.contains("wcf-table-tooltip")) {
      // When the view component will create a dwell control for this cell, the generic tooltip
      // class is removed.
      if (viewComponent.shouldCreateControl(componentContext, "dwell", row, column)) {
        classes.remove("wcf-table-tooltip");
      }
    }
  }

  @Override
  protected void addCellContentStyles(@NotNull RenderContext renderContext, @NotNull StringBuilder styles, @NotNull Set<String> classes, int row, @NotNull String colId) {
    super.addCellContentStyles(renderContext, styles, classes, row, colId);

    Object value = null;
    // Row -1 stands for the header, whose value comes from the model header of the column element.
    // Body rows read the model value at the column's index.
    if (row == -1) {
      Object columnElement = tableState.getModel().getColumnElement(colId);
      value = tableState.getModel().getHeader(renderContext, columnElement);
    } else {
      Object columnElement = tableState.getColumnComponent(colId);
      if (columnElement instanceof ConfigColumnDataComponent) {
        int colIndex = ((ConfigColumnDataComponent) columnElement).getIndex();
        value = tableState.getModel().getValueAt(renderContext, row, colIndex);
      } else {
        // A column that is not a ConfigColumnDataComponent leaves the value null when assertions
        // are off, so no background colour is added for that cell.
        assert false;
      }
    }

    // A background colour is added only for a non-null data point whose renderer is a
    // ColorAccessor but not a StateRenderer.
    if (value instanceof DataPoint && !((DataPoint) value).isNull()) {
      DataPoint dataPoint = (DataPoint) value;
      if (dataPoint.getRenderer(renderContext) instanceof ColorAccessor && !(dataPoint.getRenderer(renderContext) instanceof StateRenderer)) {
        String textColor = null;
        try {
          Color color = PropertyAccessor.getBackgroundColor(renderContext, (DataPoint) value);
          textColor = ColorUtils.fromColor(color);
        } catch (RuntimeValueException e) {
          LOG.error("Error converting to color: ", e);
        }
        if (textColor != null) {
          styles.append(" background-color: ").append(textColor).append("; ");
        }
      }
    }
  }

  @RenderPart("popupCustomizer")
  public void renderPopup(@NotNull FragmentContext fragmentContext) throws IOException {
    if (timestampProvider != null) {
      fragmentContext.setTimestamp(timestampProvider.getTimestamp());
    }
    // Unlike the other customizer fragments, this one does not take the lock.
    getTableSupport().renderPopupCustomizer(fragmentContext);
  }

  @RenderPart("SWITCH_VIEW_MODE_FRAGMENT")
  public void renderSwitchMode(@NotNull FragmentContext fragmentContext) throws IOException {
    if (timestampProvider != null) {
      fragmentContext.setTimestamp(timestampProvider.getTimestamp());
    }
    super.renderSwitchMode(fragmentContext);
  }

  protected String actionProcessorNotFound(@NotNull ActionContext actionContext, @NotNull String action) throws IOException {
    if (timestampProvider != null) {
      actionContext.setTimestamp(timestampProvider.getTimestamp());
    }
    // Actions with no processor on this table are passed to the tree, and the tree's result is
    // returned as the path.
    return getTree().processAction(actionContext, action);
  }

  @RenderPart("sort")
  public void renderSort(@NotNull FragmentContext fragmentContext) throws IOException {
    if (timestampProvider != null) {
      fragmentContext.setTimestamp(timestampProvider.getTimestamp());
    }
    getTableSupport().sortFragment(fragmentContext);
    // Writes the script collected while rendering the sort fragment into the fragment's main
    // output.
    RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
  }

  @RenderPart("SELECTION_EXISTS")
  public void renderSelectionExists(@NotNull FragmentContext fragmentContext) throws IOException {
    if (timestampProvider != null) {
      fragmentContext.setTimestamp(timestampProvider.getTimestamp());
    }
    TreeTableSelectionModel selectionModel = (TreeTableSelectionModel) getTableState().getTreeState().getTreeSelectedModel();
    // Writes true or false from the in-memory selection check; this answers the part requested by
    // processSelectAll.
    fragmentContext.getOut().append(String.valueOf(selectionModel.isSelectionExistInMemory(fragmentContext)));
  }

  @RenderPart("wholeReloadAndRender")
  public void renderWholeReloadAndRender(@NotNull FragmentContext fragmentContext) throws IOException {
    if (timestampProvider != null) {
      fragmentContext.setTimestamp(timestampProvider.getTimestamp());
    }
    // Goes through render, so the table support controls the output.
    render(fragmentContext);

    //the rendered table also needs its script and style output
    Writer out = fragmentContext.getOut();
    RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
    RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
  }

  @NotNull
  protected TableCellRenderer getCellRenderer(@NotNull ComponentContext componentContext, int column, int row) {
    TreeForTreeTable tree = getTree();
    // Only column 0 in TREE view mode gets the tree column renderer; every other column, and every
    // column in other view modes, uses the inherited choice.
    if (column == 0 && tree.getTreeState().getViewMode() == ViewMode.TREE) {
      return treeColumnCellRenderer;
    } else {
      return super.getCellRenderer(componentContext, column, row);
    }
  }

  @Nullable
  protected DataObject getDraggedData() {
    // draggedItem is treated as a node id string. The assertions check it only when assertions are
    // enabled, so otherwise a missing node reaches getNodeDataObject as null.
    assert draggedItem != null;
    Object node = getTableState().getTreeTableModel().getNode((String) draggedItem);
    assert node != null;

    return viewComponent.getOriginalModel().getNodeDataObject(node);
  }
}
