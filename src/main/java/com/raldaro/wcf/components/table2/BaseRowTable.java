/*
 * Builds an abstract, configurable row table view component on top of a shared
 * LargeDataTableState, which holds the tree config model, the toolbar, the selection, the filter
 * and the scroll bar state. Construction creates that state and then reloads the view
 * configuration. Context changes clear a refresh flag so that refreshModel reloads rows lazily,
 * and a context-bearing reload forces a refresh. Incoming flow actions are dispatched in
 * handleAction, which writes the chosen row, column id and cell value into generated context keys
 * before returning the configured reaction. Methods that read or rebuild the state synchronize on
 * the table state object, so action handling, reloads and availability checks do not interleave.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.ProgressInfo;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewState;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.ChooseValueReaction;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.UpdateReaction;
import com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl;
import com.raldaro.wcf.core.module.renderer.BarRenderer;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.types.FontSize;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilterModel;
import com.raldaro.wcf.portal.components.table.ConfigColumnComponent;
import com.raldaro.wcf.portal.components.table.ConfigColumnDataComponent;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableFilterModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableSelectionModel;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses decide single or batch selection, how form input is read, and how selection actions
 * and source values are resolved; this class supplies configuration reloads, model refresh, action
 * routing and toolbar and drop-down labels.
 */
public abstract class BaseRowTable extends AtomicViewComponent {
    private static final Log LOG = LogFactory.getLog(BaseRowTable.class);

    public static final String ID = "wcf.table.row-table";


    public static final String CELL_SELECTION_ACTION = "cellSelection";
    public static final String DWELL_ACTION = "dwell";
    public static final String ROW_DWELL_ACTION = "rowDwell";
    public static final String DWELL_HEADER_ACTION = "dwell_header";
    protected static final String ROW_SELECTION_ACTION = "rowSelection";
    protected static final String ROWS_SELECTION_ACTION = "rowsSelection";
    public static final String SELECTED_COLUMN_ID_KEY = "selectedColumnId";
    protected static final String SELECTED_ROW = "selectedRow";
    protected static final String SELECTED_ROWS = "selectedRows";
    /**
     * Policy where to display the simple search field
     */
    private SimpleSearchPosition simpleSearchPosition = SimpleSearchPosition.right;

    /**
     * Shared by every instance and returned unchanged for each filter flow action; the static
     * block sets it to keep its timestamp before any instance can hand it out.
     */
    private static final UpdateReaction FILTER_REACTION = new UpdateReactionImpl();

    public static final String COLUMN_ID = "columnId";
    public static final String FLOW_ACTION = "FLOW_ACTION";
    public static final String WCF_TABLE_NAMESPACE = "wcf.table";
    public static final String SELECTOR_COLUMN_ID = "selector";
    /**
     * Resolved once in the static block from the registry for the row-table column config type and
     * returned by getColumnType.
     */
    private static final ConfigType COLUMN_TYPE;

    /**
     * Serves both as the holder of model, selection, toolbar, filter and scroll state and as the
     * monitor for every synchronized block in this class, so it must be assigned before the first
     * reload runs.
     */
    protected LargeDataTableState tableState;

    /**
     * Set by refreshModel and cleared by reloadViewConfiguration and applyContextChanges; while it
     * is true, a non-forced refreshModel does no work.
     */
    private boolean modelRefreshDone;

    /**
     * True if Table is drag source
     */
    protected boolean isDragSource;

    /**
     * Combined with oneTimeRefreshIsDone: once one refresh has run, refreshModel returns at once,
     * even when forced, until reloadViewConfiguration clears oneTimeRefreshIsDone.
     */
    private boolean dontRefreshModel;
    private boolean oneTimeRefreshIsDone;


    protected boolean autoSelectPolicy = true;

    /**
     * Column customization policy
     */
    private ColumnCustomizationPolicy columnCustomizationPolicy;

    /**
     * Earliest Date available for component
     */
    private Date earliestDate;

    private BarRendererPolicy barRendererPolicy;


    protected RuntimeValue selectAllButton;
    protected RuntimeValue unSelectAllButton;
    protected RuntimeValue batchSelectionButton;

    protected boolean allowEmptySelectionAction;

    protected MultiSelectControlPolicy multiSelectControlPolicy;

    /**
     * flag indicating if selection controls(checkboxes, click or dwell) need to be disabled.
     */
    protected RuntimeValue disableSelectionControls;

    protected boolean batchedSubmit;

    protected boolean showBatchedSubmitButton;


    /** <tt>true</tt> if simple search is displayed */
    protected boolean enabledSearching;
    /** <tt>true</tt> if advance mode searching is enabled */
    protected boolean enableAdvanceModeSearching;

    /**
     * Indicates whether a selection event was just fired or not.
     */
    protected boolean justFiredSelectionAction;

    /**
     * The value "off" disables drop-down mode, "labelMode" marks the legacy drop-down variant, and
     * any other value counts as drop-down mode in isDropDownMode.
     */
    private String dropDownMode = "off";
    protected int ddWidth;
    protected FontSize ddFontSize = FontSize.normal;


    protected RuntimeValue dropDownSelectedLabel;

    static {
        // The timestamp is kept on the filter reaction so that an update triggered by filtering
        // does not take a new timestamp.
        FILTER_REACTION.setKeepTimestamp(true);
        COLUMN_TYPE = ConfigTypeRegistry.getType("component.wcf.table.row-table", "RowTableColumn");
    }


    /**
     * The table state is created first because reloadViewConfiguration synchronizes on it and
     * reads its model and scroll bar state.
     */
    protected BaseRowTable(BaseViewComponent.Builder builder) {
        super(builder);

        // init table state
        this.tableState = creatTableState();

        // A null context loads only the configuration; the model refresh is skipped until a
        // context exists.
        reloadViewConfiguration((ComponentContext) null);
    }


    /**
     * The model returned by createTableModel is cast to TreeConfigTableModel, so an override must
     * return that type or a subclass. Its configuration is refreshed before it is attached to the
     * state.
     */
    protected @NotNull LargeDataTableState creatTableState() {
        // init table state
        VCTableState state = new VCTableState(this);

        //setting the proper model
        TreeConfigTableModel tableModel = (TreeConfigTableModel) createTableModel();
        tableModel.refreshConfiguration();
        state.setModel(tableModel);
        state.setToolbarModel(new TableToolbarModel(this));

        return state;
    }


    @Override
    protected void reloadViewConfiguration() {
        // Reloads without a context, so the column configuration is refreshed but no rows are
        // loaded.
        reloadViewConfiguration((ComponentContext) null);
    }


    @Override
    public void storeAdditionalBookmarkState(@NotNull ViewState state) {
        // Only a filter that is not already persisted is written into the bookmark's
        // "searchingConfiguration" object; a missing filter model leaves the bookmark untouched.
        super.storeAdditionalBookmarkState(state);

        TableFilterModel fModel = (TableFilterModel) tableState.getFilterModel();
        if (fModel == null) {
            return;
        }
        AbstractRowTableFilterModel filterModel = (AbstractRowTableFilterModel) fModel;
        if (!filterModel.isPersisted()) {
            ConfigDataObject config = getOrCreateBookmarkConfig(state);
            ConfigDataObject searchConfig = config.getOrCreate("searchingConfiguration");
            // Advanced mode stores the filter query; simple mode stores the typed text and sets
            // "advancedFilter" to null, so a restored bookmark does not reapply an earlier
            // advanced query.
            if (filterModel.isAdvancedMode()) {
                AdvancedFilterModel advancedFilterModel = fModel.getAdvancedFilterModel();
                assert advancedFilterModel != null;
                searchConfig.set("advancedFilter", advancedFilterModel.getFilterQuery());
            } else {
                searchConfig.set("currentValue", fModel.getInputText());
                searchConfig.set("advancedFilter", null);
            }
        }
    }


    @Override
    public void initContext(@NotNull ComponentContext componentContext) {
        super.initContext(componentContext);
        // Runs after the superclass has set up the context, because updateTimeRange reads
        // "timeRange" from getContext().
        updateTimeRange();

    }


    @Override
    public void contextUpdated(@NotNull ComponentContext componentContext, ViewComponent exclude) {
        super.contextUpdated(componentContext, exclude);
        updateTimeRange();
    }


    @Override
    public void applyContextChanges(@NotNull ComponentContext componentContext, ViewComponent exclude) {
        super.applyContextChanges(componentContext, exclude);
        updateTimeRange();
        // The context handed in changed (another view's action), so the rows are read again on next use.
        modelRefreshDone = false;
    }


    @Override
    public Scrollbars getScrollbars() {
        // A custom scroll bar draws its own scrolling, so the native scroll bars are hidden to
        // avoid showing two.
        if (getScrollBarState().isUseCustomScrollBar()) {
            return Scrollbars.hidden;
        }
        return super.getScrollbars();
    }


    @Override
    public boolean isDataReady(@NotNull ComponentContext renderContext) {
        // With partial loading configured, the table reports ready whatever the superclass
        // decided, so rows can render while the rest still loads.
        boolean result = super.isDataReady(renderContext);
        ConfigDataObject config = getConfiguration();
        ConfigDataObject avail = config.getDataObject("dataAvailability");
        if (avail != null) {
            boolean partialLoading = avail.getBoolean("partialLoading");
            if (partialLoading) {
                return true;
            }
        }
        return result;
    }


    /**
     * Creates a table tracking progress info object.
     *
     * @param rv Wrapped DynamicRuntimeValue.
     * @param legacy indicate if it should create a legacy progress info object
     * @return Tracking progress info object.
     */
    @Override
    @NotNull
    protected ProgressInfo createProgressInfo(@NotNull RuntimeValue rv, boolean legacy) {

        // The legacy flag chooses between the two tracking progress info classes; both are bound
        // to this table and the given runtime value.
        if (legacy) {
            return new LegacyTableTrackingProgressInfo(this, rv);
        }
        return new TableTrackingProgressInfo(this, rv);
    }


    /**
     * Indicates whether the component should be automatically refreshed if the active columns have changed.
     *
     * @return true if the component should be automatically refreshed.
     */
    public boolean updateWhenActiveColumnsChanged() {
        // Returns false when the configuration has no "performance" object.
        ConfigDataObject config = getConfiguration();
        ConfigDataObject perfDO = config.getDataObject("performance");
        if (perfDO != null) {
            return perfDO.getBoolean("updateWhenActiveColumnsChanged");
        } else {
            return false;
        }
    }


    /**
     * Returns the active columns for this table: the visible columns and the key columns of the sort column.
     *
     * @param componentContext the component context to inspect
     * @return the active columns for this table.
     */
    public @NotNull List<String> getActiveColumns(@NotNull ComponentContext componentContext) {
        // The insertion-ordered set keeps visible columns first, in display order, and then the
        // sort column's key columns, dropping duplicates. For example, visible columns a and b
        // plus a sort column whose keys are b and d give [a, b, d].
        Set<String> activeColumns = new LinkedHashSet<String>();
        // A model with a column iterator always yields an empty list.
        if (getOriginalModel().hasColumnIterator()) {
            // processing not supported with column iterator
            return new ArrayList<String>(activeColumns);
        }

        // Makes sure at least one column is visible before the visible columns are read.
        checkVisibleColumns(componentContext);

        for (TableColumn column : getTableState().getVisibleColumns(OutputType.ajax, componentContext)) {
            activeColumns.add(column.getId());
        }

        // A sort column of -1 means the table is unsorted, so no key columns are added.
        int sorColumn = tableState.getSortColumn();
        if (sorColumn != -1) {
            List<TableColumn> columns = tableState.getColumns();
            TableColumn sortColumn = columns.get(sorColumn);
            int[] keys = sortColumn.getKeyColumns();
            for (int key : keys) {
                TableColumn column = columns.get(key);
                activeColumns.add(column.getId());
            }
        }

        return new ArrayList<String>(activeColumns);
    }


    /**
     * Checks if there is at least one visible column in the table. If all columns are hidden, it makes the first top
     * column visible and descends through its first children until a column is visible.
     */
    public void checkVisibleColumns(@NotNull ComponentContext componentContext) {
        // Each column is made visible both in its config data object and in its header component,
        // and the configuration is reloaded after each step so that getVisibleColumns reflects the
        // change. For example, if top column g holds only group h, which holds data column x, the
        // loop goes g, then h, then x until x shows.
        if (getTableState().getVisibleColumns(OutputType.ajax, componentContext).isEmpty()) {
            TableViewComponentModel model = getOriginalModel();
            VCElement element = model.getTopColumnElements().get(0);
            element.getConfigDataObject().set("visible", Boolean.valueOf(true));
            String colId = element.getId();
            ConfigColumnComponent header = getTableState().getColumnComponent(colId);
            header.setVisible(true);
            reloadViewConfiguration(componentContext);
            while (getTableState().getVisibleColumns(OutputType.ajax, componentContext).isEmpty()) {
                List<VCElement> kids = model.getChildColumnElements(element);
                // Descends only through the first child at each level; a visible column should
                // appear before the leaves run out.
                assert !kids.isEmpty() : "has to have kids otherwise we already should have a visible column";
                element = kids.get(0);
                colId = element.getId();
                header = getTableState().getColumnComponent(colId);
                header.setVisible(true);
                element.getConfigDataObject().set("visible", Boolean.valueOf(true));
                reloadViewConfiguration(componentContext);
            }
        }
    }


    /**
     * Returns true, if this table is a single selection batch mode table.
     *
     * @return true, if this table is a single selection batch mode table.
     */
    public abstract boolean isSingleSelectionBatchMode();


    /**
     * Processes the request form data during a data update request.
     *
     * @param componentContext the component context
     * @param messages the status message list
     */
    public abstract void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages);


    /**
     * Updates the time range of the context with the currently earliest time.
     */
    protected void updateTimeRange() {
        // Runs only with "includeOnlySelectedElementsInAllTimeComputation" set. The cached
        // earliestDate comes from getEarliestDate, so it is null until that method has run with
        // the flag on.
        if (getConfiguration().getBoolean("includeOnlySelectedElementsInAllTimeComputation")) {
            Context tmpContext = getContext();
            TimeRange timeRange = (TimeRange) tmpContext.get("timeRange");
            if (timeRange instanceof CustomTimeRange) {
                CustomTimeRange customTimeRange = (CustomTimeRange) timeRange;
                // The range is replaced only when it is a custom range that starts at the earliest
                // time and its start differs from the cached date; the new instance is written
                // back under "timeRange".
                if (earliestDate != null && customTimeRange.startsWithEarliestTime() && !earliestDate.equals(customTimeRange.getStart())) {
                    timeRange = customTimeRange.getInstance(earliestDate, null, null);
                    tmpContext.put("timeRange", timeRange);
                }
            }
        }
    }


    /**
     * Both refresh flags are cleared first, so the forced refresh below, or the next refreshModel
     * call, loads rows again even when dontRefreshModel is set.
     */
    public void reloadViewConfiguration(@Nullable ComponentContext componentContext) {
        modelRefreshDone = false;
        oneTimeRefreshIsDone = false;

        // The order matters: table state and columns first, then the scroll bar configuration,
        // then component initialization, and only then the model refresh that depends on them.
        synchronized (getTableState()) {
            reloadTableState(componentContext);

            ((CustomScrollBarState) tableState.getScrollBarState()).refreshConfiguration();

            TableViewComponentUtils.initTableComponent(this);

            if (componentContext != null) {
                try {
                    // A refresh failure is logged, not thrown, so the reload still finishes with
                    // the new configuration.
                    refreshModel(componentContext, true);
                }
                catch (TableModelException e) {
                    LOG.error(e.toString(), e);
                }
            }
        }
    }


    /**
     * Filtering is enabled on every reload. Column configuration is refreshed only for models
     * without a column iterator: the component-level column configuration first, then the state's
     * own column data.
     */
    protected void reloadTableState(@Nullable ComponentContext componentContext) {
        synchronized (getTableState()) {
            VCTableState vcTableState = (VCTableState) tableState;
            vcTableState.refreshConfiguration();
            vcTableState.enabledFiltering();

            TreeConfigTableModel tableModel = (TreeConfigTableModel) vcTableState.getOriginalModel();
            if (!tableModel.isColumnIteratorExist()) {
                TableViewComponentUtils.refreshColumnConfiguration(this, componentContext);

                vcTableState.refreshColumnsConfiguration();
            }
        }
    }

    /**
     * Hook for subclasses; the result must be a TreeConfigTableModel because creatTableState and
     * getOriginalModel cast it.
     */
    protected TableViewComponentModel createTableModel() {
        return new TreeConfigTableModel(this);
    }


    public boolean isMultiSelectControlChecked(@NotNull ComponentContext componentContext) {
        // Assumes the selection model is the RowTableSelectionModel produced by
        // createSelectionModel.
        return ((RowTableSelectionModel) tableState.getTableSelectionModel()).isSelectAll(componentContext);
    }


    /**
     * Dispatches on the FLOW_ACTION request parameter while holding the table state lock, so model
     * reads cannot overlap a reload. An unknown action that is not a custom toolbar action returns
     * BREAK_FLOW.
     */
    @Override
    public @Nullable Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        synchronized (getTableState()) {
            String flowActionName = actionContext.getParameter(FLOW_ACTION);

            Reaction returnValue;
            if ("filterFlowAction".equals(flowActionName)) {
                returnValue = handleFilterFlowAction(actionContext);
            }
            else if (CELL_SELECTION_ACTION.equals(flowActionName)) {
                // The column id, cell value and row are stored under keys generated for this view
                // and action, where the flow's reactions can read them.
                String selectedColumnId = actionContext.getParameter(COLUMN_ID);
                String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), CELL_SELECTION_ACTION, SELECTED_COLUMN_ID_KEY);
                actionContext.getContext().put(contextKey, selectedColumnId);
                // rowIndex and columnIndex must be integer parameters, because Integer.parseInt
                // throws NumberFormatException for null or non-numeric text.
                int rowIndex = Integer.parseInt(actionContext.getParameter("rowIndex"));
                int columnIndex = Integer.parseInt(actionContext.getParameter("columnIndex"));
                Object cellValue = null;
                try {
                    // The sort value of the cell is used; a DataPoint is unwrapped to its real
                    // value, and a RuntimeValueException leaves the stored cell value null.
                    cellValue = tableState.getModel().getValueForSortingAt(actionContext, rowIndex, columnIndex);
                    if (cellValue instanceof DataPoint) {
                        cellValue = ((DataPoint) cellValue).getRealValue(actionContext);
                    }
                }
                catch (RuntimeValueException e) {
                    // We should just have a null value to use here
                }
                contextKey = ContextUtils.getKeyForGeneratedContext(getView(), CELL_SELECTION_ACTION, "cellValue");
                actionContext.getContext().put(contextKey, cellValue);

                Object object = tableState.getModel().getRowAt(rowIndex);
                contextKey = ContextUtils.getKeyForGeneratedContext(getView(), CELL_SELECTION_ACTION, SELECTED_ROW);
                actionContext.getContext().put(contextKey, object);

                returnValue = getReaction(CELL_SELECTION_ACTION);
            }
            else if (ROW_SELECTION_ACTION.equals(flowActionName)) {
                returnValue = handleSelectionAction(actionContext);
                // The flag is set after the selection handler returns, so it records that a
                // selection event was fired for this request.
                justFiredSelectionAction = true;
            }
            else if (ROW_DWELL_ACTION.equals(flowActionName)) {
                String selectedColumnId = actionContext.getParameter(COLUMN_ID);
                String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), ROW_DWELL_ACTION, SELECTED_COLUMN_ID_KEY);
                actionContext.getContext().put(contextKey, selectedColumnId);
                int rowIndex = Integer.parseInt(actionContext.getParameter("rowIndex"));
                int columnIndex = Integer.parseInt(actionContext.getParameter("columnIndex"));
                Object cellValue = null;
                // A negative column index means a dwell on the row as a whole, so no cell value is
                // read and null is stored.
                if (columnIndex >= 0) {
                    try {
                        cellValue = tableState.getModel().getValueForSortingAt(actionContext, rowIndex, columnIndex);
                        if (cellValue instanceof DataPoint) {
                            cellValue = ((DataPoint) cellValue).getRealValue(actionContext);
                        }
                    }
                    catch (RuntimeValueException e) {
                        // We should just have a null value to use here
                    }
                }
                contextKey = ContextUtils.getKeyForGeneratedContext(getView(), ROW_DWELL_ACTION, "cellValue");
                actionContext.getContext().put(contextKey, cellValue);

                Object object = tableState.getModel().getRowAt(rowIndex);
                contextKey = ContextUtils.getKeyForGeneratedContext(getView(), ROW_DWELL_ACTION, SELECTED_ROW);
                actionContext.getContext().put(contextKey, object);

                returnValue = getReaction(ROW_DWELL_ACTION);
            }
            else if (DWELL_ACTION.equals(flowActionName)) {
                String selectedColumnId = actionContext.getParameter(COLUMN_ID);
                String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), DWELL_ACTION, SELECTED_COLUMN_ID_KEY);
                actionContext.getContext().put(contextKey, selectedColumnId);
                int rowIndex = Integer.parseInt(actionContext.getParameter("rowIndex"));
                int columnIndex = Integer.parseInt(actionContext.getParameter("columnIndex"));
                Object cellValue = null;
                try {
                    cellValue = tableState.getModel().getValueForSortingAt(actionContext, rowIndex, columnIndex);
                    if (cellValue instanceof DataPoint) {
                        cellValue = ((DataPoint) cellValue).getRealValue(actionContext);
                    }
                }
                catch (RuntimeValueException e) {
                    // We should just have a null value to use here
                }
                contextKey = ContextUtils.getKeyForGeneratedContext(getView(), DWELL_ACTION, "cellValue");
                actionContext.getContext().put(contextKey, cellValue);

                Object object = tableState.getModel().getRowAt(rowIndex);
                contextKey = ContextUtils.getKeyForGeneratedContext(getView(), DWELL_ACTION, SELECTED_ROW);
                actionContext.getContext().put(contextKey, object);

                returnValue = getReaction(DWELL_ACTION);
            }
            else if (DWELL_HEADER_ACTION.equals(flowActionName)) {
                // Header dwells carry only the column id; no row or cell value is stored.
                String selectedColumnId = actionContext.getParameter(COLUMN_ID);
                String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), DWELL_HEADER_ACTION, SELECTED_COLUMN_ID_KEY);
                actionContext.getContext().put(contextKey, selectedColumnId);

                returnValue = getReaction(DWELL_HEADER_ACTION);
            }
            else if (ROWS_SELECTION_ACTION.equals(flowActionName)) {
                String subActionName = actionContext.getParameter("_action");
                RowTableSelectionModel selectionModel = (RowTableSelectionModel) getTableState().getTableSelectionModel();

                // The sub-action adjusts the selection before handleSelectionAction reads it; any
                // other sub-action leaves the selection as it is.
                if ("UN_SELECT_ALL".equals(subActionName)) {
                    selectionModel.clearSelection();
                }
                else if ("SELECT_ALL".equals(subActionName)) {
                    selectionModel.selectAll();
                }

                returnValue = handleSelectionAction(actionContext);
                justFiredSelectionAction = true;
            }
            else {
                // Custom actions come from the toolbar, and "_action" holds the numeric index of
                // the toolbar entry; Integer.valueOf throws NumberFormatException for non-numeric
                // ids.
                boolean isCustomAction = Boolean.valueOf(actionContext.getParameter("customAction"));
                if (isCustomAction) {
                    String actionId = actionContext.getParameter("_action");
                    String type = actionContext.getParameter("_type");
                    TableToolbarModel toolBarModel = (TableToolbarModel) getTableState().getToolbarModel();
                    Reaction returnReaction;
                    if ("dwell".equals(type)) {
                        returnReaction = toolBarModel.getDwellReaction(Integer.valueOf(actionId));
                    }
                    else {
                        returnReaction = toolBarModel.getReaction(Integer.valueOf(actionId));
                    }

                    // With "submitAction" set, the selection is processed first, but its reaction
                    // is discarded and the toolbar reaction is returned.
                    if (Boolean.valueOf(actionContext.getParameter("submitAction"))) {
                        handleSelectionAction(actionContext);
                        justFiredSelectionAction = true;
                    }

                    returnValue = returnReaction;
                }
                else {
                    returnValue = BREAK_FLOW;
                }
            }
            return returnValue;
        }
    }


    /**
     * Gives the implementation with the opportunity to do custom handling of the filter flow action
     *
     * @param actionContext the FlowActionContext for the action happening
     * @return the reaction defined for the given action
     * @throws IOException if initializing the component context fails
     */
    protected @NotNull Reaction handleFilterFlowAction(@NotNull ActionContext actionContext) throws IOException {
        // Sets up the component context for this action before the shared filter reaction is
        // returned.
        initComponentContext(actionContext);
        return FILTER_REACTION;
    }


    protected abstract @Nullable Reaction handleSelectionAction(@NotNull ActionContext actionContext);


    public @NotNull TableViewComponentModel getOriginalModel() {
        // Relies on the model installed by creatTableState being a TreeConfigTableModel.
        return (TreeConfigTableModel) tableState.getOriginalModel();
    }


    /**
     * Returns whether this table uses single selection.
     *
     * @return whether this table uses single selection.
     */
    public abstract @Nullable Boolean isSingleSelection();


    public void setModelRefreshDone(boolean modelRefreshDone) {
        this.modelRefreshDone = modelRefreshDone;
    }


    public CustomScrollBarState getScrollBarState() {
        return (CustomScrollBarState) tableState.getScrollBarState();
    }


    public boolean isBatchedSubmit() {
        return batchedSubmit;
    }


    @NotNull
    public LargeDataTableState getTableState() {
        return tableState;
    }


    public @NotNull ColumnCustomizationPolicy getColumnCustomizationPolicy() {
        // Drop-down mode always reports no column customization, whatever policy has been set.
        if (isDropDownMode()) {
            return ColumnCustomizationPolicy.none;
        }
        return columnCustomizationPolicy;
    }


    /**
     * Return true if action for expand selected nodes(s) on portal page should be created.
     *
     * @return true if action for expand selected nodes(s) on portal page should be created.
     */
    public boolean isCreateActionForExpandSelectedNodes() {
        return false;
    }


    public boolean isEnabledSearching() {
        return enabledSearching;
    }


    public void setEnabledSearching(boolean enabledSearching) {
        this.enabledSearching = enabledSearching;
    }


    public boolean isEnableAdvanceModeSearching() {
        return enableAdvanceModeSearching;
    }


    /**
     * Return a SimpleSearchPosition value which defines where to display the simple search field
     *
     * @return a value from SimpleSearchPosition
     */
    public @NotNull SimpleSearchPosition getSimpleSearchPosition() {
        return simpleSearchPosition;
    }


    /**
     * Set a SimpleSearchPosition value which defines where to display the simple search field
     */
    public void setSimpleSearchPosition(@NotNull SimpleSearchPosition simpleSearchPosition) {
        this.simpleSearchPosition = simpleSearchPosition;
    }


    public void setEnableAdvanceModeSearching(boolean enableAdvanceModeSearching) {
        this.enableAdvanceModeSearching = enableAdvanceModeSearching;
    }


    @Override
    public void updateContextWithProgressTracker(@NotNull ComponentContext componentContext, @NotNull ProgressTracker tracker) {
        super.updateContextWithProgressTracker(componentContext, tracker);

        ConfigDataObject config = getConfiguration();
        ConfigDataObject avail = config.getDataObject("dataAvailability");
        // The configuration must contain "dataAvailability"; with assertions disabled, a missing
        // object fails on the next line with a NullPointerException.
        assert avail != null : "The dataAvailability property should not be null";
        boolean partialLoading = avail.getBoolean("partialLoading");
        if (partialLoading) {
            // Cell trackers are kept only with partial loading, so cells still loading can keep
            // reporting progress.
            keepCellTrakers();
        }
    }


    protected void keepCellTrakers() {
        ((TreeConfigTableModel) getTableState().getOriginalModel()).keepCellTrackers();
    }


    /**
     * Return the current selected row. In single selection batch mode this is the row at the selection index,
     * otherwise the value from the source.
     *
     * @param componentContext the reference to the componentContext
     * @return the current selected row, or null if there is none.
     */
    public @Nullable Object getCurrentSelectedRow(@NotNull ComponentContext componentContext) {
        // In single selection batch mode the row comes from the selection index; a null index
        // gives null. In every other mode the subclass's source value is returned.
        Object currentSelectedRow = null;
        if (isSingleSelectionBatchMode()) {
            LargeDataTableState state = getTableState();
            Integer selectionIndex = state.getTableSelectionModel().getSelectionIndex(componentContext);
            if (selectionIndex != null) {
                currentSelectedRow = state.getModel().getRowAt(selectionIndex);
            }
        }
        else {
            currentSelectedRow = getValueFromSource(componentContext);
        }
        return currentSelectedRow;
    }


    public boolean allowPortalEditing() {
        return getConfiguration().getBoolean("allowPortalEditing");
    }


    public void setColumnCustomizationPolicy(@NotNull ColumnCustomizationPolicy columnCustomizationPolicy) {
        this.columnCustomizationPolicy = columnCustomizationPolicy;
    }


    public void setBarRendererPolicy(BarRendererPolicy barRendererPolicy) {
        this.barRendererPolicy = barRendererPolicy;
    }


    public BarRendererPolicy getBarRendererPolicy() {
        return barRendererPolicy;
    }


    public boolean isDragSource() {
        return isDragSource;
    }


    /**
     * @return the earliest date available for this table
     */
    @Override
    public @Nullable Date getEarliestDate(@NotNull ComponentContext componentContext) {
        // The earliest date over all rows is computed first. With the flag on, it is cached for
        // updateTimeRange, and the earliest date of the selected value wins unless that value is
        // null or an empty list, which falls back to the table-wide date.
        Date date = getEarliestDate(componentContext, "rows");
        if (getConfiguration().getBoolean("includeOnlySelectedElementsInAllTimeComputation")) {
            earliestDate = date;

            Object value = getValueFromSource(componentContext);
            if (value == null || value instanceof List && ((List) value).isEmpty()) {
                // empty - use earliest date of total table
            }
            else {
                return DataObjectUtils.getEarliestDate(value);
            }
            return earliestDate;
        }
        else {
            // With the flag off, the cache is cleared.
            earliestDate = null;
        }
        return date;
    }


    public void refreshModel(@NotNull ComponentContext componentContext, boolean forceRefresh) throws TableModelException {
        // The one-time guard is checked before the force flag, so even a forced refresh is skipped
        // once dontRefreshModel is set and a refresh has happened.
        if (dontRefreshModel && oneTimeRefreshIsDone) {
            return;
        }
        if (forceRefresh || !modelRefreshDone) {
            // Disabled properties are loaded before the rows, and the selection is reset after the
            // rows change so it does not point at stale indexes.
            loadDisabledProperty(componentContext);
            tableState.refreshModel(componentContext);
            // reset selection if any
            tableState.resetSelection(componentContext);
            oneTimeRefreshIsDone = true;
            modelRefreshDone = true;
        }
    }


    public void setDontRefreshModel(boolean dontRefreshModel) {
        this.dontRefreshModel = dontRefreshModel;
    }


    @NotNull
    public ConfigType getColumnType() {
        return COLUMN_TYPE;
    }


    @Override
    public boolean isDataAvailable(@NotNull ComponentContext componentContext) throws DataException {
        synchronized (getTableState()) {
            // With "showHeadersOnNull" set, data is always reported available so headers show even
            // without rows. Otherwise the model is refreshed if needed and at least one row is
            // required.
            if (!getConfiguration().getBoolean("showHeadersOnNull")) {
                try {
                    refreshModel(componentContext, false);
                }
                catch (TableModelException e) {
                    // The model failure is wrapped, with its cause, and rethrown instead of
                    // reporting no data.
                    throw new RuntimeValueException("Error refreshing table model", e);
                }
                return tableState.getModel().getRowCount(componentContext) > 0;
            }
            return true;
        }
    }


    public boolean isSelectionExist(@NotNull ComponentContext componentContext) {
        return getTableState().getTableSelectionModel().isSelectionExist(componentContext);
    }


    public boolean isDropDownModeLegacyMode() {
        return "labelMode".equals(dropDownMode);
    }


    public void setDropDownMode(@NotNull String dropDownMode) {
        this.dropDownMode = dropDownMode;
    }


    public boolean isDropDownMode() {
        return !"off".equals(dropDownMode);
    }


    public int getDropDownWidth() {
        return ddWidth;
    }


    public boolean shouldCreateControl(@NotNull ComponentContext componentContext, @NotNull String actionName, int row, int column) {
        boolean shouldCreateControl = false;
        // A negative column, an action that is not a cell selection, dwell or header dwell, or a
        // column that is not selectable or dwellable for that action yields false, as does a view
        // with no flow, action or reaction.
        if (column >= 0) {
            VCTableColumn tableColumn = (VCTableColumn) tableState.getColumns().get(column);
            if (BaseRowTable.CELL_SELECTION_ACTION.equals(actionName) && tableColumn.isSelectable()
                    || (BaseRowTable.DWELL_ACTION.equals(actionName) || BaseRowTable.DWELL_HEADER_ACTION.equals(actionName)) && tableColumn.isDwellable()) {
                Flow flow = getView().getFlow();
                if (flow != null) {
                    Action action = flow.getAction(actionName);
                    if (action != null) {
                        Reaction reaction = action.getReaction();
                        if (reaction != null) {
                            // In legacy mode, every reaction qualifies except a
                            // ChooseValueReaction keyed on this action's selected-column-id
                            // context key. That one qualifies only for columns listed in its
                            // cases; for example, cases cpu and mem give a control for column mem
                            // but not for disk.
                            if (getConfiguration().getBoolean("chooseReactionLegacy")) {
                                if (!(reaction instanceof ChooseValueReaction)) {
                                    shouldCreateControl = true;
                                }
                                else {
                                    ChooseValueReaction chooseReaction = (ChooseValueReaction) reaction;
                                    String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), actionName, SELECTED_COLUMN_ID_KEY);
                                    if (!contextKey.equals(chooseReaction.getContextKey())) {
                                        shouldCreateControl = true;
                                    }
                                    else {
                                        Set<String> keys = chooseReaction.getCases().keySet();
                                        String columnId = tableColumn.getId();
                                        if (keys.contains(columnId)) {
                                            shouldCreateControl = true;
                                        }
                                    }
                                }
                            }
                            else {
                                shouldCreateControl = true;
                            }
                        }
                    }
                }
            }
        }
        return shouldCreateControl;
    }


    public boolean shouldCreateControlForHeader(@NotNull ComponentContext componentContext, @NotNull String actionName, @NotNull String headerId,
            boolean lastHeaderLevel) {
        // no selector column and dwells on header
        if (SELECTOR_COLUMN_ID.equals(headerId)) {
            return false;
        }
        if (!lastHeaderLevel) {
            return false;
        }

        ConfigColumnComponent element = getTableState().getColumnComponent(headerId);
        if (!(element instanceof ConfigColumnDataComponent)) {
            return false;
        }
        int column = ((ConfigColumnDataComponent) element).getIndex();
        boolean shouldCreateControl = false;
        // Only a header dwell on a dwellable column whose flow has a matching action with a
        // reaction gets a control.
        if (column >= 0) {
            VCTableColumn tableColumn = (VCTableColumn) tableState.getColumns().get(column);
            if (DWELL_HEADER_ACTION.equals(actionName) && tableColumn.isDwellable()) {
                Flow flow = getView().getFlow();
                if (flow != null) {
                    Action action = flow.getAction(actionName);
                    if (action != null) {
                        Reaction reaction = action.getReaction();
                        if (reaction != null) {
                            shouldCreateControl = true;
                        }
                    }
                }
            }
        }
        return shouldCreateControl;
    }


    public abstract @Nullable Object getValueFromSource(@NotNull ComponentContext componentContext);

    public abstract boolean isAllowImpliciteSubmitButton();


    public boolean isAllowEmptySelectionAction() {
        return allowEmptySelectionAction;
    }


    /**
     * @param componentContext the ComponentContext for the given table
     * @return the label for the batch selection button if batched submit is on, otherwise null
     */
    public @Nullable DataPoint getBatchSelectionLabel(@NotNull ComponentContext componentContext) {
        DataPoint batchSelection = null;
        // Without batched submit the result is null. Otherwise the configured button label is
        // used, or the localized "submit" text when none is configured.
        if (batchedSubmit) {
            if (batchSelectionButton != null) {
                batchSelection = batchSelectionButton.getDataPoint(componentContext);
            }
            else {
                batchSelection = new SimpleDataPoint(TableViewComponentUtils.I18N.getString(componentContext.getLocale(), "submit"));
            }
        }
        return batchSelection;
    }

    /**
     * Return the DataPoint with the label for the deselect button if there is one, otherwise the default label for this
     * type of button. Returns the null data point if the controls are not shown in the toolbar.
     *
     * @param componentContext The componentContext.
     * @return The label for the deselect button.
     */
    public @NotNull DataPoint getUnSelectAllLabel(@NotNull ComponentContext componentContext) {
        DataPoint unSelectAll = null;
        // Labels exist only when the multi-select controls sit in the toolbar; in every other
        // case, or when the button's data point is null, the null data point is returned instead
        // of null.
        if (multiSelectControlPolicy == MultiSelectControlPolicy.toolbar || multiSelectControlPolicy == MultiSelectControlPolicy.toolbarAndColumnHeader) {
            if (unSelectAllButton != null) {
                unSelectAll = unSelectAllButton.getDataPoint(componentContext);
            }
            else {
                unSelectAll = new SimpleDataPoint(TableViewComponentUtils.I18N.getString(componentContext.getLocale(), "unSelectAll"));
            }

        }
        return unSelectAll == null ? SimpleDataPoint.NULL_VALUE : unSelectAll;
    }


    @NotNull
    public MultiSelectControlPolicy getMultiSelectControlLocation() {
        return multiSelectControlPolicy;
    }


    /**
     * Return the DataPoint with the label for the select button if there is one, otherwise the default label for this
     * type of button. Returns the null data point if the controls are not shown in the toolbar.
     *
     * @param componentContext The componentContext.
     * @return The label for the select button.
     */
    public @NotNull DataPoint getSelectAllLabel(@NotNull ComponentContext componentContext) {
        DataPoint selectAll = null;
        // Mirrors getUnSelectAllLabel, using the select button and the localized "selectAll" text.
        if (multiSelectControlPolicy == MultiSelectControlPolicy.toolbar || multiSelectControlPolicy == MultiSelectControlPolicy.toolbarAndColumnHeader) {
            if (selectAllButton != null) {
                selectAll = selectAllButton.getDataPoint(componentContext);
            }
            else {
                selectAll = new SimpleDataPoint(TableViewComponentUtils.I18N.getString(componentContext.getLocale(), "selectAll"));
            }
        }
        return selectAll == null ? SimpleDataPoint.NULL_VALUE : selectAll;
    }


    /**
     * Returns the bar area width of the sorted column's bar renderer, if bars are only rendered for the sorted column
     * and that column has a pixel width.
     *
     * @param componentContext the component context
     * @return the bar area width, or null if not applicable
     */
    public Integer getBarAreaWidth(@NotNull ComponentContext componentContext) {
        Integer barAreaWidth = null;
        int sortColumn = getTableState().getSortColumn();
        // Only a sort column index of 0 or above is considered, so the unsorted value -1 returns
        // null.
        if (sortColumn >= 0) {
            String columnWidth = ((VCTableColumn) getTableState().getColumns().get(sortColumn)).getOriginalWidth(componentContext);
            // Applies only when bars are drawn just for the sorted column and that column's
            // original width ends in "px". For example, a sort column of width "120px" with a
            // BarRenderer yields the renderer's bar area width, while "30%" yields null.
            if (columnWidth != null && getBarRendererPolicy() == BarRendererPolicy.onlySortedColumn && columnWidth.endsWith("px")) {
                DataRenderer dataRenderer = getColumnRenderer(sortColumn, componentContext);
                if (dataRenderer instanceof BarRenderer) {
                    barAreaWidth = ((BarRenderer) dataRenderer).getBarAreaWidth();
                }
            }
        }
        return barAreaWidth;
    }


    /**
     * @param componentContext the component context
     * @param currentRow the current row
     * @return the string which is the item label of the given row
     */
    public @NotNull String getDropDownItemLabel(@NotNull ComponentContext componentContext, @Nullable Object currentRow) {
        // The row is placed under "currentSelectedRow" so that the label runtime value can read
        // it; the entry stays in the context after the call.
        componentContext.getContext().put("currentSelectedRow", currentRow);
        DataPoint dp = dropDownSelectedLabel.getDataPoint(componentContext);
        // A label that fails to evaluate is logged as a warning and rendered as an empty string,
        // as is a null label.
        if (dp.getException() != null) {
            LOG.warn(LogUtils.addViewAndUserToMessage("Error rendering label for table in dropdown mode"), dp.getException());
            return "";
        }
        if (dp.isNull()) {
            return "";
        }
        return dp.getRenderedText(componentContext);
    }


    /**
     * @param componentContext the component context
     * @param currentRow the current row
     * @return the data point object with the value rendered for the row
     */
    public @NotNull DataPoint getDropDownItemLabelDataPoint(@NotNull ComponentContext componentContext, @Nullable Object currentRow) {
        // Same context entry as getDropDownItemLabel, but the raw data point is returned,
        // including any exception or null state, for the caller to handle.
        componentContext.getContext().put("currentSelectedRow", currentRow);
        return dropDownSelectedLabel.getDataPoint(componentContext);
    }


    protected @Nullable DataRenderer getColumnRenderer(int column, @NotNull ComponentContext componentContext) {
        DataRenderer dataRenderer = null;
        // Columns without a configured renderer id get null, and the manager is not consulted.
        String renderererId = getOriginalModel().getColumnRenderer(column);
        if (renderererId != null) {
            dataRenderer = RendererManager.getRenderer(componentContext, renderererId);
        }
        return dataRenderer;
    }


    public @NotNull TableSelectionModel createSelectionModel() {
        // Other methods cast the selection model to RowTableSelectionModel, so overrides must keep
        // returning that type.
        return new RowTableSelectionModel(this);
    }
}
