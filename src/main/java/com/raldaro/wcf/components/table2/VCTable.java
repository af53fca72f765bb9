/*
 * Adapts the large-data table to a BaseRowTable view component, which supplies the shared table
 * state, the cell and header renderers' source and every selection, export and drop-down flag. A
 * lazily created VCTableSupport does config refresh, popups, labels, sort fragments and
 * checksum-based rendering. Each Ajax action and render-part handler first copies the timestamp
 * from the provider installed by setAjaxDelegate, then works under getLockObject(). Checkbox
 * versus radio selectors come from the view component's three-state isSingleSelection, the table
 * state's visibility flags and whether a cellSelection action is defined. createRenderConfig,
 * createRenderConfigForHeader and processSort's refresh branch read the AjaxTable, so
 * setAjaxDelegate has to run before them.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.components.renderer.state.StateRenderer;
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
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.ConfigColumnDataComponent;
import com.raldaro.wcf.portal.components.table.TableRenderConfigException;
import com.raldaro.wcf.portal.components.table.TableSelectionModel;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * View component table. This is the implementation of VC's LargeDataTable.
 *
 */
public class VCTable extends LargeDataTable implements AjaxTableComponent {

    private static final Log LOG = LogFactory.getLog(VCTable.class);
    private static final String SELECTION_EXISTS = "SELECTION_EXISTS";

    /**
     * Source of the guid, the shared table state and every configuration flag read here; assigned
     * before any support object is created.
     */
    protected BaseRowTable viewComponent;
    /**
     * Set only through setAjaxDelegate; until then the fragment object cache and the refresh path
     * in processSort are unavailable.
     */
    private AjaxTable ajaxTable;

    public VCTable(@NotNull String parentPath, @NotNull BaseRowTable viewComponent) {
        // The superclass gets the view component's guid as id and its tableState object itself, so
        // table and view component share one state.
        super(parentPath, viewComponent.getGuid(), viewComponent.tableState);
        this.viewComponent = viewComponent;
        // getTableSupport() lazily builds VCTableSupport from the viewComponent field, so the
        // assignment on the line above must come first or the support would be built with null.
        getTableSupport().setGenerateContainerDiv(false);
        tableState.setRefreshOnRender(false);
        defaultCellRenderer = new DefaultComponentCellRenderer(viewComponent);
        // Column and group headers get separate renderer instances, while cells and summary-row
        // cells get their own DefaultComponentCellRenderer each.
        defaultColumnHeaderRenderer = new DefaultComponentHeaderRenderer(this, viewComponent);
        defaultGroupHeaderRenderer = new DefaultComponentHeaderRenderer(this, viewComponent);
        defaultSummaryRowCellRenderer = new DefaultComponentCellRenderer(viewComponent);
    }

    /**
     * Under the lock the support reloads its config, the cached fForm is dropped and filtering is
     * rechecked against the new config, in that order.
     */
    public void refreshConfig() {
        synchronized (getLockObject()) {
            getTableSupport().refreshConfig();
            fForm = null;
            checkFilteringConfig();
        }
    }

    @Override
    @Nullable
    public Component getComponent(@NotNull String componentId) {
        // Components held by the support take precedence; the superclass is asked only when the
        // support returns null, so a support component shadows one with the same id.
        Component component = getTableSupport().getComponent(componentId);
        if(component == null) {
            component = super.getComponent(componentId);
        }
        return component;
    }

    @Override
    public VCTableState getTableState() {
        // The cast holds only while the state passed in from viewComponent.tableState is a
        // VCTableState; any other type throws ClassCastException.
        return (VCTableState) super.getTableState();
    }

    @Override
    @ProcessAction("sort")
    public String processSort(@NotNull ActionContext actionContext) {
        if (timestampProvider != null)
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        List<String> oldActiveColumns;
        synchronized (getLockObject()) {
            oldActiveColumns = viewComponent.getActiveColumns(actionContext);
        }
        String returnPath = super.processSort(actionContext);

        synchronized (getLockObject()) {
            List<String> newActiveColumns = viewComponent.getActiveColumns(actionContext);
            if (viewComponent.updateWhenActiveColumnsChanged() && !oldActiveColumns.equals(newActiveColumns)) {
                actionContext.setPart("refresh");
                return ajaxTable.getPath();
            } else {
                return returnPath;
            }
        }
    }

    @Override
    public VCTableSupport getTableSupport() {
        // Created on first use and kept; the cast relies on the field holding the VCTableSupport
        // made here.
        if (tableSupport == null) {
            tableSupport = new VCTableSupport(this, viewComponent);
        }
        return (VCTableSupport) tableSupport;
    }

    protected boolean shouldDisplayFilterInToolbar(@NotNull ComponentContext componentContext) {
        return getTableSupport().shouldDisplayFilterInToolbar();
    }

    @Override
    public void registerLoadingCellTimer(@NotNull RenderContext renderContext) throws IOException {
        // The progress tracker is looked up per render context, so the loading-cell timer is
        // skipped only for requests that already have a tracker.
        ProgressInfo info = viewComponent.getProgressInfo();
        ProgressTracker tracker = info.getProgressTracker(renderContext);
        //! if there is a progress info cached we cannot mess it with the loading row
        if (tracker == null)
            super.registerLoadingCellTimer(renderContext);
    }

    @Override
    public void renderRows(@NotNull RenderContext renderContext) throws IOException {
        super.renderRows(renderContext);
        // Any non-null value of this attribute suppresses the select-all refresh after the rows
        // are drawn.
        if (renderContext.getAttribute("CUSTOM_SCROLLBAR_SINGLE_ROW") == null)
            getTableSupport().updateSelectAllControls(renderContext);
    }

    @ProcessAction("SELECT_ALL")
    public String processSelectAll(@NotNull ActionContext actionContext) {
        if (timestampProvider != null)
            actionContext.setTimestamp(timestampProvider.getTimestamp());

        synchronized (getLockObject()) {
            getTableState().getTableSelectionModel().selectAll();
            if (!viewComponent.isAllowEmptySelectionAction()) {
                actionContext.setPart(SELECTION_EXISTS);
                return path;
            } else {
                return null;
            }
        }
    }

    protected boolean isSelectorColumnExist(@NotNull ComponentContext componentContext) {
        // A read-only context never gets a selector column, whatever the selection mode.
        return !componentContext.isReadOnly() && (shouldCreateCheckBox() || shouldCreateRadioButton());
    }

    public boolean allowSelectCheckbox(@NotNull ComponentContext componentContext) {
        // True only when a selector column exists and it is a checkbox, never for the radio-button
        // case.
        return isSelectorColumnExist(componentContext) && shouldCreateCheckBox();
    }

    @Override
    @NotNull
    public AjaxTable getAjaxDelegate() {
        return ajaxTable;
    }

    @Override
    public boolean isShellChanged(@NotNull RenderContext renderContext) throws IOException {
        return getTableSupport().isShellChanged(renderContext);
    }

    public void setAjaxDelegate(AjaxTable ajaxTable) {
        this.ajaxTable = ajaxTable;
        //the timestamp provider is used for action parts processing and rendering
        setTimestampProvider(ajaxTable);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @RenderPart("popupCustomizer")
    public void renderPopupCustomizer(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null)
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());

        synchronized (getLockObject()) {
            getTableSupport().renderPopupCustomizer(fragmentContext);
        }
    }

    @RenderPart("columnsDetailsDialog")
    public void renderColumnsDetailsDialog(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null)
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());

        synchronized (getLockObject()) {
            getTableSupport().renderColumnsDetailsDialog(fragmentContext);
        }
    }


    @SuppressWarnings({"UnusedDeclaration"})
    @RenderPart("exportDialog")
    public void renderExportDialog(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null)
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());

        synchronized (getLockObject()) {
            getTableSupport().renderPopupExportDialog(fragmentContext);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @RenderPart("popupCustomizerMenu")
    public void renderPopupCustomizerMenu(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null)
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());

        synchronized (getLockObject()) {
            getTableSupport().renderPopupCustomizerMenu(fragmentContext);
        }
    }

    @RenderPart(SELECTION_EXISTS)
    public void renderSelectionExists(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null)
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());

        synchronized (getLockObject()) {
            // Assumes the state's selection model is a RowTableSelectionModel. The fragment body
            // is just the text "true" or "false".
            RowTableSelectionModel selectionModel = ((RowTableSelectionModel) tableState.getTableSelectionModel());

            //check if any value is selected in memory
            fragmentContext.getOut().append(String.valueOf(selectionModel.isSelectionExistInMemory(fragmentContext)));
        }
    }

    @Override
    @RenderPart("sort")
    public void renderSort(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null)
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());

        synchronized (getLockObject()) {
            // The sort fragment's collected scripts are appended to the same writer right after
            // the markup.
            getTableSupport().sortFragment(fragmentContext);
            RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
        }
    }

    @RenderPart("wholeReloadAndRender")
    public void renderWholeReloadAndRender(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null)
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        
        // render() also takes the tableState monitor, so this path holds the lock object and then
        // tableState. Markup is written first, then scripts, then styles, all into one writer.
        synchronized (getLockObject()) {
            //~~render
            render(fragmentContext);
            //~~~render styles and scripts
            Writer out = fragmentContext.getOut();
            RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
            RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
        }
    }

    @Override
    @RenderPart("GET_SELECTED_ITEM_LABEL")
    public void renderSelectedItemLabel(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null)
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        synchronized (getLockObject()) {
            // Legacy drop-down mode uses the support's label renderer; every other mode uses the
            // superclass.
            if (viewComponent.isDropDownModeLegacyMode()) {
                getTableSupport().renderSelectedItemLabel(fragmentContext);
            } else {
                super.renderSelectedItemLabel(fragmentContext);
            }
        }
    }

    @NotNull
    protected RenderConfig createRenderConfig(@NotNull ComponentContext componentContext, int column, @Nullable DataRenderer modelRenderer) throws TableRenderConfigException {
        RenderConfig config = super.createRenderConfig(componentContext, column, modelRenderer);
        // Each cell config shares the Ajax table's fragment object cache for this context.
        config.fragmentObjectCache(ajaxTable.getFragmentObjectCache(componentContext));
        // Other bar policies keep whatever renderNumberBar value the superclass chose. Example:
        // with sort column 3, only column 3 gets true.
        if (viewComponent.getBarRendererPolicy() == BarRendererPolicy.onlySortedColumn) {
            // With the onlySortedColumn policy only the sorted column gets a number bar, and the
            // selector column never does.
            config.renderNumberBar(column == tableState.getSortColumn() && column != TableState.SELECTOR_COLUMN_INDEX);
        }
        return config;
    }

    @NotNull
    protected RenderConfig createRenderConfigForHeader(@NotNull ComponentContext componentContext, @NotNull String columnId, @Nullable DataRenderer renderer) {
        RenderConfig config = super.createRenderConfigForHeader(componentContext, columnId, renderer);
        // Headers get the same fragment cache but no number-bar decision.
        config.fragmentObjectCache(ajaxTable.getFragmentObjectCache(componentContext));
        return config;
    }

    public void renderSelectorControl(@NotNull RenderContext renderContext, int row, int col2) throws IOException {
        // A row is disabled when the whole view component is disabled or the model reports it not
        // selectable for this context. Radio buttons win over checkboxes, and when neither applies
        // nothing is written.
        boolean disabled = viewComponent.isDisabled() || !tableState.getModel().isSelectable(renderContext, row);
        if (shouldCreateRadioButton()) {
            renderRadioButton(renderContext, row, disabled);
        } else if (shouldCreateCheckBox()) {
            renderCheckBox(renderContext, row, disabled);
        }
    }

    @Override
    @NotNull
    public String getColumnLabel(@NotNull ComponentContext componentContext, @NotNull String columnId) {
        // Labels always come from the support rather than the superclass.
        return getTableSupport().getColumnLabel(componentContext, columnId);
    }

    protected void addBodyCellStyleClasses(@NotNull ComponentContext componentContext, @NotNull Set<String> styleClasses, @NotNull StringBuilder styles, int row, int columnIndex) throws IOException {
        super.addBodyCellStyleClasses(componentContext, styleClasses, styles, row, columnIndex);
        // The tooltip class is removed only for cells where a dwell control will be created, so
        // other cells keep their tooltip.
        if(styleClasses.contains("wcf-table-tooltip")) {
            if(viewComponent.shouldCreateControl(componentContext, "dwell", row, columnIndex)) {
                styleClasses.remove("wcf-table-tooltip");//due to the dwell controls will be active further
            }
        }
    }

    protected void renderTable(@NotNull RenderContext renderContext) throws IOException {
        // Visible columns are checked before the superclass draws the table, both inside the
        // tableState monitor.
        synchronized (tableState) {
            viewComponent.checkVisibleColumns(renderContext);
            super.renderTable(renderContext);
        }
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        // Locks on tableState rather than getLockObject and leaves the choice of what to draw to
        // the support.
        synchronized (tableState) {
            getTableSupport().render(renderContext);
        }
    }

    public void renderWholeTable(@NotNull RenderContext renderContext) throws IOException {
        super.render(renderContext);

        // Resets the support's checksum after each full render; this method takes no lock itself.
        getTableSupport().resetCheckSum();
    }

    public void renderInternal(@NotNull RenderContext renderContext) throws IOException {
        synchronized (getLockObject()) {
            // With portal editing, highlighting is on for multi-selection or when no selection
            // mode is set (null or false) and off for single selection; without portal editing the
            // attribute is left as it was.
            if (viewComponent.allowPortalEditing()) {
                Boolean singleSelection = viewComponent.isSingleSelection();
                if (singleSelection == null || !singleSelection) {
                    // change wcf:highlightSelected attribute
                    setHighlightSelected(true);
                } else {
                    // change wcf:highlightSelected attribute
                    setHighlightSelected(false);
                }
            }

            // Drop-down mode draws only the selected item label instead of the table.
            if (viewComponent.isDropDownMode()) {
                getTableSupport().renderSelectedItemLabel(renderContext);
            } else {
                super.render(renderContext);
            }
        }
    }


    protected @NotNull
    String getJCObjectName() {
        return "TableViewComponent";
    }

    /**
     * Adds ", key: value" pairs after the superclass options, so the output continues the options
     * object the superclass started.
     */
    public void renderScriptOptions(@NotNull RenderContext renderContext) throws IOException {
        super.renderScriptOptions(renderContext);

        Writer scriptOut = renderContext.getScriptOut();

        scriptOut.append(", _pfmt: ").append(String.valueOf(renderContext.isPrintFmt()));
        scriptOut.append(", _readOnly: ").append(String.valueOf(renderContext.isReadOnly()));
        if (viewComponent.isDragSource()) {
            scriptOut.append(", onDrag: Table.onDrag");
        }

        scriptOut.append(", columnCustomizationPolicy: '").append(String.valueOf(viewComponent.getColumnCustomizationPolicy())).append("'");
        scriptOut.append(", allowEmptySubmit: ").append(String.valueOf(viewComponent.isAllowEmptySelectionAction()));

        // A three-state flag: true adds singleSelectionBatchMode, false adds batchMode, and null
        // means no selection, so neither key is written.
        Boolean singleSelection = viewComponent.isSingleSelection();
        if (singleSelection != null) {
            if (singleSelection) {
                scriptOut.append(", singleSelectionBatchMode: ").append(String.valueOf(viewComponent.isSingleSelectionBatchMode()));
            } else {
                scriptOut.append(", batchMode: ").append(String.valueOf(viewComponent.isBatchedSubmit()));
            }
        }

        scriptOut.append(", cacheTooltipText: false");
        scriptOut.append(", disabled: ");
        scriptOut.append(String.valueOf(viewComponent.isDisabled()));
        scriptOut.append(", dropDownMode: ");
        scriptOut.append(String.valueOf(viewComponent.isDropDownMode()));
        scriptOut.append(", selectionExists: ");

        // The real selection state is written only when a selection mode exists and
        // empty-selection actions are disallowed; every other case writes false.
        if (singleSelection != null && !viewComponent.isAllowEmptySelectionAction()) {
            TableSelectionModel treeSelectionModel = getTableState().getTableSelectionModel();
            boolean selectionExists = treeSelectionModel.isSelectionExist(renderContext);
            scriptOut.append(String.valueOf(selectionExists));
        } else {
            scriptOut.append(" false ");
        }

        // Mouse row selection is enabled only when there is a selection mode and no cellSelection
        // action.
        boolean cellSelectionDefinded = viewComponent.isActionDefined("cellSelection");
        scriptOut.append(", enableMouseRowSelection: ");
        if (!cellSelectionDefinded && singleSelection != null) {
            scriptOut.append("true");
        } else {
            scriptOut.append("false");
        }

        if (viewComponent.isActionDefined("rowDwell")) {
            scriptOut.append(", rowDwellAction: true");
        }

        ComponentInfo componentInfo = viewComponent.getInfo();
        // The hasExports key is written when any of csv, pdf, xml or excel output is supported and
        // is left out otherwise.
        if (componentInfo.isOutputTypeSupported(OutputType.csv) || componentInfo.isOutputTypeSupported(OutputType.pdf) || componentInfo.isOutputTypeSupported(OutputType.xml) || componentInfo.isOutputTypeSupported(OutputType.excel)) {
            scriptOut.append(", hasExports: true");
        }

        scriptOut.append(", multiSelectNonBatchUpdateInterval: ");
        scriptOut.append(String.valueOf(getTableSupport().getMultiSelectNonBatchUpdateInterval()));

        // The optional largeDataMinColumnNaturalWidth setting is converted to an int and written;
        // when absent the key is omitted.
        Object object = viewComponent.getConfiguration().get("largeDataMinColumnNaturalWidth");
        if (object != null) {
            scriptOut.append(", minColumnNaturalWidth: ");
            int r = ConversionUtils.convertToInt(object);
            scriptOut.append(String.valueOf(r));
        }
    }

    @Override
    public String postHandleClearFilter(@NotNull ActionContext actionContext) throws IOException {
        actionContext.setTimestamp(timestampProvider.getTimestamp());

        if (actionContext.getParameter("FLOW_ACTION") != null) {
            // force filter and refresh model paging
            tableState.forceFilter(actionContext);

            tableState.resetSelection(actionContext);
            // synchronize table state model paging
            tableState.postRefresh(actionContext);

            return null;
        } else {
            return super.postHandleClearFilter(actionContext);
        }
    }

    @Override
    public String postHandleApplyFilter(@NotNull ActionContext actionContext) throws IOException {
        actionContext.setTimestamp(timestampProvider.getTimestamp());
        tempRowsDuringDropDownFiltering = 0;

        if (actionContext.getParameter("FLOW_ACTION") != null) {
            // force filter and refresh model paging
            tableState.forceFilter(actionContext);

            tableState.resetSelection(actionContext);
            // synchronize table state model paging
            tableState.postRefresh(actionContext);

            return null;
        } else {
            return super.postHandleApplyFilter(actionContext);
        }
    }

    protected void renderCellContentAttr(@NotNull RenderContext renderContext, @NotNull String columnIndex, int row) throws IOException {
        // The row argument is not passed on; the support writes the attribute from the column
        // index string alone.
        getTableSupport().renderCellContextAttr(renderContext, columnIndex);
    }

    /**
     * Adds a background colour from the cell's value. Row -1 reads the header and -1990 the
     * summary row, both looked up through the model; other rows read the value at the column's
     * data index. Only a non-null DataPoint whose renderer is a ColorAccessor but not a
     * StateRenderer is coloured, e.g. appending " background-color: X; ".
     */
    protected void addCellContentStyles(@NotNull RenderContext renderContext, @NotNull StringBuilder styles, @NotNull Set<String> classes, int row, @NotNull String columnName) {
        super.addCellContentStyles(renderContext, styles, classes, row, columnName);

        Object value = null;

        // -1 is the header row, -1990 the summary row
        if (row == -1) {
            Object columnElement = tableState.getModel().getColumnElement(columnName);
            value = tableState.getModel().getHeader(renderContext, columnElement);
        } else {
            Object columnElement = tableState.getColumnComponent(columnName);
            if (columnElement instanceof ConfigColumnDataComponent) {
                int colIndex = ((ConfigColumnDataComponent) columnElement).getIndex();
                if (row == -1990) {
                    value = tableState.getModel().getSummaryRowValue(renderContext, colIndex);
                } else {
                    value = tableState.getModel().getValueAt(renderContext, row, colIndex);
                }
            } else {
                assert (false);
            }
        }
        if (value instanceof DataPoint && !((DataPoint) value).isNull()) {
            DataPoint dataPoint = (DataPoint) value;
            if ((dataPoint.getRenderer(renderContext) instanceof ColorAccessor) && !((dataPoint.getRenderer(renderContext) instanceof StateRenderer))) {
                String textColor = null;
                // A colour conversion failure is logged and no style is appended, so the cell
                // still renders.
                try {
                    Color color = PropertyAccessor.getBackgroundColor(renderContext, dataPoint);
                    textColor = ColorUtils.fromColor(color);
                } catch (RuntimeValueException e) {
                    LOG.error("Error converting to color: ", e);
                }
                if (textColor != null) {
                    styles.append(" ");
                    styles.append("background-color");
                    styles.append(": ");
                    styles.append(textColor);
                    styles.append("; ");
                }
            }
        }
    }

    @Override
    protected void renderRowAttributes(@NotNull RenderContext renderContext, int row) throws IOException {
        super.renderRowAttributes(renderContext, row);
        if (viewComponent.isDragSource()) {
            Writer out = renderContext.getOut();
            out.append("\" wcf:draggable=\"");
            boolean draggable = ((TreeConfigTableModel) viewComponent.getOriginalModel()).isDraggable(renderContext, row);
            out.append(String.valueOf(draggable));
        }
    }

    /**
     * Null selection mode means no checkbox. With the checkbox visibility flag set,
     * multi-selection (false) alone decides; otherwise a cellSelection action must also be
     * defined, e.g. false, hidden checkbox and cellSelection defined gives true.
     */
    private boolean shouldCreateCheckBox() {
        Boolean singleSelection = viewComponent.isSingleSelection();
        if (singleSelection != null) {
            if (getTableState().isCheckboxVisible()) {
                return !singleSelection;
            }
            boolean cellSelectionDefinded = viewComponent.isActionDefined("cellSelection");
            return !singleSelection && cellSelectionDefinded;
        }
        return false;
    }

    /**
     * Mirrors shouldCreateCheckBox for single selection: the radio visibility flag lets single
     * selection decide alone, otherwise a cellSelection action is also required.
     */
    private boolean shouldCreateRadioButton() {
        Boolean singleSelection = viewComponent.isSingleSelection();
        if (singleSelection != null) {
            if (getTableState().isRadiobuttonVisible()) {
                return singleSelection;
            }
            boolean cellSelectionDefinded = viewComponent.isActionDefined("cellSelection");
            return singleSelection && cellSelectionDefinded;
        }
        return false;
    }
}
