package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.DragSource;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.renderer.RendersNumberRelativeToMax;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.TimestampProvider;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.FilterActionHandler;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.filter2.FilterModel;
import com.raldaro.wcf.portal.components.toolbar.Toolbar;
import com.raldaro.wcf.portal.components.toolbar.ToolbarModel;
import com.raldaro.wcf.services.PerformanceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents an html table component and a server side portal component.
 */
public class Table extends AbstractComponent implements Container, CellValueRenderHelper<RenderContext>, FilterActionHandler,
        DragSource {
    private static final Log LOG = LogFactory.getLog(Table.class);
    /** name of option variable for registering to selections */
    public static final String OPT_ON_SELECT = "onSelect";
    /** performance service to provide minimum refresh frequency */
    protected static final PerformanceService PERFORMANCE_SERVICE = Registry.getInstance(PerformanceService.class);
    /** request variable name for the row index */
    public static final String ROW_INDEX = "rowIndex";
    /** request variable name for the column index */
    public static final String COLUMN_INDEX = "columnIndex";
    /** request variable name for the header Id */
    public static final String HEADER_ID = "headerId";
    /** request variable name for the selected flag */
    protected static final String SELECTED_PARAMETER = "selected";
    /** name of the action for ajaxly re-retrieving the table contents */
    protected static final String ACCEPT_TABLE_SIZE_ACTION = "acceptTableSize";
    /** name of the action for selecting the item */
    protected static final String SELECT_ITEM_ACTION = "selectItem";
    /** name of the action for handling sorting of the table */
    protected static final String SORT_ACTION = "sort";
    /** 'rows' fragment provides the list of rows for the table */
    public static final String ROWS_PART = "rows";
    /** 'tooltip' part for rendering a tooltip */
    public static final String TOOLTIP_PART = "tooltip";
    /** 'sort' fragment which updates sort information when user sorts the cells of the table */
    public static final String SORT_PART = "sort";
    /** key for the current row */
    public static final String CONTEXT_KEY_CURRENT_ROW = "currentRow";
    /** key for the current column */
    public static final String CONTEXT_KEY_CURRENT_COLUMN = "currentColumn";
    /** key for the current row index */
    public static final String CONTEXT_KEY_CURRENT_ROW_INDEX = "currentRowIndex";
    /** key fot the current alpha row index */
    public static final String CONTEXT_KEY_CURRENT_ROW_ALPHA_INDEX = "currentRowAlphaIndex";
    /** default width of the checkbox and radio-button columns */
    private static final String SELECTOR_COLUMN_WIDTH = "14px";

    private static final String SOME_WEIRD_CASES_SELECTOR_COLUMN_WIDTH = "20px";

    private static final int SELECTOR_COLUMN_INDEX = -999;
    private static final String SELECTOR_COLUMN_ID = "selector";

    protected final Map<String, String> options = new HashMap<String, String>();
    protected final String path;
    /** default cell renderer */
    protected TableCellRenderer defaultCellRenderer;
    /** default column header renderer */
    protected TableHeaderRenderer defaultColumnHeaderRenderer;
    /** default group header renderer */
    protected TableHeaderRenderer defaultGroupHeaderRenderer;
    /** default summary row cell renderer */
    protected TableCellRenderer defaultSummaryRowCellRenderer;
    /**
     * maps column index to cell renderer.
     */
    private Map<Integer, TableCellRenderer> columnCellRenderers = new HashMap<Integer, TableCellRenderer>();
    /** a cached timestamp object for its related view */
    protected TimestampProvider timestampProvider;
    private boolean highlightSelected = true;
    /** hold the boolean of whether or not hover-highlighting is enabled. TRUE by default */
    private boolean highlightOnHover = true;
    /**
     * variable to specify if the Table component will be creating the corresponding JSObject. Should be false for for ex. Grid
     * which will take care on creating JSObject on its own.
     */
    private boolean createJsObject = true;
    /**
     * This flag specifies if the corresponding JavaScript variable should be created in the window object.
     */
    protected boolean generateWindowJSVariable;

    protected final TableState tableState;
    /**
     * by default this value is zero(0) it is set to the last selected index
     */
    private int lastSelectedIndex = 0;
    @Nullable
    protected FilterForm fForm;
    @Nullable
    private Toolbar toolbar;
    private StackModeHeaderRenderer stackModeHeaderRenderer;
    protected static final int SUMMARY_ROW_INDEX = -1990;
    protected Object draggedItem;

    public Table(final String parentPath, @NotNull final String id) {
        this(parentPath, id, new TableState());
    }

    public Table(final String parentPath, @NotNull final String id, @NotNull final TableState tableState) {
        super(id);
        path = parentPath + '/' + id;
        this.tableState = tableState;
        defaultCellRenderer = new DefaultCellRenderer();
        defaultColumnHeaderRenderer = new DefaultHeaderRenderer(this);
        defaultGroupHeaderRenderer = new DefaultHeaderRenderer(this);
        defaultSummaryRowCellRenderer = new DefaultCellRenderer();
        stackModeHeaderRenderer = new StackModeHeaderRenderer(this);

        // create toolbar by default
        enabledToolbar();
    }

    /**
     * Method to initialized toolbar at Constructor
     */
    protected void enabledToolbar() {
        // create default toolbar model if this toolbar model is null
        if (tableState.toolbarModel == null) {
            final ToolbarModel model = new OnlyFilterToolbarModel(this);
            tableState.toolbarModel = model;
        }
        toolbar = new Toolbar(getId() + "_toolbar", this.tableState.toolbarModel);
    }

    /**
     * Method returns true if toolbar should be displayed. This method can be overridden to prevent the display of toolbar.
     *
     * @param componentContext the current component context
     * @return true if toolbar is displayed.
     */
    public boolean shouldDisplayToolbar(@NotNull final ComponentContext componentContext) {
        if (componentContext.isReadOnly()) {
            return false;
        }
        final ToolbarModel toolBarModel = getTableState().getToolbarModel();
        if (toolBarModel != null) {
            return toolBarModel.getGroupCount() > 0 || shouldDisplayFilterInToolbar(componentContext);
        }
        return false;
    }

    /**
     * Check dropDown flag and filter set.
     *
     * @param componentContext the current component context
     * @return true if there is no dropDown parameter and a filter model is set.
     */
    protected boolean shouldDisplayFilterInToolbar(@NotNull final ComponentContext componentContext) {
        return componentContext.getParameter("dropDown") == null && getTableState().getFilterModel() != null;
    }

    @Override
    public void render(@NotNull final RenderContext renderContext) throws IOException {
        synchronized (getLockObject()) {
            checkFilteringConfig();
            try {
                if (tableState.isRefreshOnRender()) {
                    tableState.refreshModel(renderContext);
                }
                if (isCreateJsObject()) {
                    renderScripts(renderContext);
                }
                renderTable(renderContext);
                markSelectionOnRender(renderContext);
            } catch (final TableModelException e) {
                LOG.error(e.toString(), e);
            }
        }
    }

    @RenderPart("default")
    public void renderWholeTable(@NotNull final FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            render(fragmentContext);
            RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
        }
    }

    @ProcessAction("switchStackMode")
    public String processSwitchStackMode(@NotNull final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            tableState.inStackMode = Boolean.valueOf(actionContext.getParameter("stackMode"));
            return path;
        }
    }

    /**
     * Checks the filter configuration object and if found configured, creates the necessary filter form.
     */
    public void checkFilteringConfig() {
        if (fForm == null) {
            final FilterModel filterModel = tableState.getFilterModel();
            if (filterModel != null) {
                fForm = new FilterForm(path, filterModel, this);
            }
        }
    }

    @ProcessAction("acceptTableSize")
    public String processAcceptTableSize(@NotNull final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            tableState.setAutoLayout(false);
            tableState.setWidth("auto");

            for (int i = 0; i < tableState.getColumns().size(); i++) {
                final String value = actionContext.getParameter("col" + i);
                if (value != null && NumberUtils.isNumber(value)) {
                    tableState.columns.get(i).setWidth(value + "px");
                }
            }
        }
        return null;
    }

    /**
     * Table single selection, for example the radio button. The row is passed by the rowIndex (or item) request parameter;
     * if the selected flag is set, that row becomes the only selection, otherwise the selection is cleared.
     *
     * @param actionContext the Action context being handled.
     * @return null, since this action is not meant for page rendering, and the current page will not be changed.
     */
    @ProcessAction(SELECT_ITEM_ACTION)
    @Nullable
    public String processSelectItem(@NotNull final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            final TableSelectionModel selectionModel = this.tableState.getTableSelectionModel();

            String item = actionContext.getParameter("rowIndex");
            if (item == null) {
                item = actionContext.getParameter("item");
            }
            final int rowIndex = Integer.parseInt(item);
            final TableModel tableModel = this.tableState.getModel();
            if (tableModel.getRowCount(actionContext) > rowIndex) {
                final boolean selected = Boolean.parseBoolean(actionContext.getParameter(SELECTED_PARAMETER));
                if (selected) {
                    selectionModel.setSelectionIndex(rowIndex, actionContext);
                } else {
                    selectionModel.clearSelection();
                }
            } else {
                selectionModel.clearSelection();
            }
        }
        return null;
    }

    /**
     * Table multiple selection, for example the checkbox button. Table multiple selection is where the end-user is free to
     * select how many rows they want.
     *
     * @param actionContext the action context
     * @return null, since this action is not meant for page rendering, and the current page will not be changed.
     */
    @ProcessAction("TOGGLE_SELECT_ITEM")
    @Nullable
    public String processToggleSelectItem(@NotNull final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            final int rowIndex = Integer.parseInt(actionContext.getParameter("rowIndex"));
            final TableSelectionModel selectionModel = this.tableState.getTableSelectionModel();
            this.lastSelectedIndex = 0;
            final TableModel tableModel = this.tableState.getModel();
            if (tableModel.getRowCount(actionContext) > rowIndex) {
                this.lastSelectedIndex = rowIndex;
                final boolean selected = Boolean.parseBoolean(actionContext.getParameter(SELECTED_PARAMETER));
                if (selected) {
                    selectionModel.addSelectionIndex(rowIndex);
                } else {
                    selectionModel.removeSelectionIndex(rowIndex, actionContext);
                }
            } else {
                selectionModel.clearSelection();
            }
        }
        return null;
    }

    /**
     * Clears the selection and selects the range from the last index selected to the given index.
     *
     * @param actionContext the action context
     * @return null, since this action is not meant for page rendering, and the current page will not be changed.
     */
    @ProcessAction("SET_SINGLE_RANGE")
    @Nullable
    public String processSetSingleRange(@NotNull final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            final TableSelectionModel selectionModel = this.tableState.getTableSelectionModel();
            selectionModel.clearSelection();
            addRange(actionContext, Boolean.TRUE);
        }
        return null;
    }

    /**
     * Add a range of selection from the last index selected to the index case. Handle Shift + Click for selecting list range.
     *
     * @param actionContext the action context
     * @return null, since this action is not meant for page rendering, and the current page will not be changed.
     */
    @ProcessAction("UPDATE_RANGE")
    @Nullable
    public String processAddRange(@NotNull final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            addRange(actionContext, null);// use the selection state of the last selected item
        }
        return null;
    }

    /**
     * @param actionContext Handle select all checkbox
     * @return null, since this action is not meant for page rendering, and the current page will not be changed.
     */
    @ProcessAction("SELECT_ALL")
    public String processSelectAll(@NotNull final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            getTableState().getTableSelectionModel().selectAll();
        }
        return null;
    }

    /**
     * @param actionContext Handle unselect all checkbox
     * @return null, since this action is not meant for page rendering, and the current page will not be changed.
     */
    @ProcessAction("UN_SELECT_ALL")
    public String processUnselectAll(final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            tableState.getTableSelectionModel().clearSelection();
        }
        return null;
    }

    /**
     * Do the real operation for {@link #processAddRange(ActionContext)} and
     * {@link #processSetSingleRange(ActionContext)}
     * <p/>
     * Note: This method need the synchronized (getLockObject()){} outside, otherwise there may be unexpected result if thread
     * interrupted
     *
     * @param actionContext
     * @param lastSelectedItemSelected
     */
    private void addRange(final @NotNull ActionContext actionContext, final @Nullable Boolean lastSelectedItemSelected) {

        // get all the indexes of lastItem and rowIndex in Table UI
        final int lastIndex = getViewRowIndex(this.lastSelectedIndex);
        final int rowIndex = Integer.parseInt(actionContext.getParameter("rowIndex"));
        final int newIndex = getViewRowIndex(rowIndex);

        final TableSelectionModel selectionModel = this.tableState.getTableSelectionModel();
        final boolean addSelection;

        if (lastSelectedItemSelected == null) {
            addSelection = selectionModel.isSelectedIndex(this.lastSelectedIndex, actionContext);
        } else {
            addSelection = lastSelectedItemSelected.booleanValue();
        }

        if (lastIndex <= newIndex) {
            for (int i = lastIndex; i <= newIndex; i++) {
                if (addSelection) {
                    selectionModel.addSelectionIndex(getModelRowIndex(i));
                } else {
                    selectionModel.removeSelectionIndex(getModelRowIndex(i), actionContext);
                }
            }
        } else {
            for (int i = newIndex; i <= lastIndex; i++) {
                if (addSelection) {
                    selectionModel.addSelectionIndex(getModelRowIndex(i));
                } else {
                    selectionModel.removeSelectionIndex(getModelRowIndex(i), actionContext);
                }
            }
        }

        final StringBuilder sb = new StringBuilder(64);
        sb.append("{\"rowItem\":").append(rowIndex);
        sb.append(", \"lastSelectedItem\":").append(this.lastSelectedIndex);
        final boolean endIndexBigger = (getViewRowIndex(rowIndex) > getViewRowIndex(this.lastSelectedIndex));
        sb.append(", \"endIndexBigger\":").append(endIndexBigger);
        sb.append(", \"lastSelectedItemSelected\":").append(addSelection).append("}");
        actionContext.addHeader("X-JSON", sb.toString());
    }

    @ProcessAction("refresh")
    public String processRefresh(@NotNull final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            try {
                tableState.refreshModel(actionContext);
            } catch (final TableModelException e) {
                LOG.warn("Error refreshing model", e);
            }
            actionContext.setPart(ROWS_PART);
            return path;
        }
    }

    @RenderPart(ROWS_PART)
    public void renderGetRows(@NotNull final FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            renderRowsFragment(fragmentContext);
            RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
        }
    }

    @RenderPart(TOOLTIP_PART)
    public void renderTooltip(@NotNull final FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {

            int columnIndex = NumberUtils.toInt(fragmentContext.getParameter(COLUMN_INDEX), -1);

            final String headerId = fragmentContext.getParameter(HEADER_ID);

            // errors are only logged at debug level; nothing is rendered in that case
            try {
                final TableModel tableModel = tableState.getModel();

                Object tooltip = null;
                if (headerId != null) {
                    tooltip = tableModel.getHeaderTooltip(fragmentContext, tableModel.getColumnElement(headerId));
                } else {
                    final int rowIndex = NumberUtils.toInt(fragmentContext.getParameter(ROW_INDEX), Integer.MAX_VALUE);

                    if (rowIndex == SUMMARY_ROW_INDEX) {
                        tooltip = tableModel.getSummaryRowTooltip(fragmentContext, columnIndex);
                    } else if (rowIndex < tableModel.getRowCount(fragmentContext)) {
                        tooltip = tableModel.getTooltip(fragmentContext, rowIndex, columnIndex);
                    }
                }


                if (tooltip != null) {
                    DataRenderer renderer = null;
                    if (tooltip instanceof DataPoint) {
                        renderer = ((DataPoint) tooltip).getRenderer(fragmentContext);
                    }
                    try {
                        final RenderConfig renderConfig = createRenderConfig(fragmentContext, columnIndex, renderer);
                        renderConfig.renderTooltip(RenderConfig.RenderTooltipRule.onlytooltip);
                        renderConfig.noWrapText(false);
                        TableUtils.renderHTML(this, fragmentContext.getOut(), fragmentContext, tooltip, columnIndex, renderConfig,
                                false);
                    } catch (final TableRenderConfigException e) {
                        TableUtils.outputErrorRenderer(fragmentContext.getOut(), this, fragmentContext, e, columnIndex, null,
                                false);
                    }

                }
            } catch (final Exception e) {
                LOG.debug("error rendering tooltip: " + e.toString());
            }
        }
    }

    @Override
    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * Adds an option to the javascript component object, instantiated on the client.
     *
     * @param name  the javascript attribute name of the option to add.
     * @param value the javascript attribute value of the option to add.
     */
    public void setOption(final String name, final String value) {
        options.put(name, value);
    }

    /**
     * Gets a collection of option names and js expressions representing option values for attributes in the javascript object.
     *
     * @return the options collection
     */
    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Object getLockObject() {
        return getTableState();
    }

    /**
     * Returns table state.
     *
     * @return state
     */
    public TableState getTableState() {
        return tableState;
    }

    /**
     * Indicates if the selector column (with radio or check boxes) will be rendered for this object.
     *
     * @param componentContext the current component context
     * @return whether the selector column will be rendered.
     */
    protected boolean isSelectorColumnExist(@NotNull final ComponentContext componentContext) {
        return !componentContext.isReadOnly()
                && (tableState.getTableSelectionModel().getSelectionMode() == TableSelectionModel.SelectionMode.single
                && tableState.isRadiobuttonVisible() || tableState.getTableSelectionModel().getSelectionMode()
                == TableSelectionModel.SelectionMode.multi && tableState.isCheckboxVisible());
    }

    /**
     * @param renderContext render context
     * @return true if select all checkbox is on, false otherwise.
     */
    public boolean allowSelectCheckbox(@NotNull final ComponentContext renderContext) {
        return tableState.getTableSelectionModel().getSelectionMode() == TableSelectionModel.SelectionMode.multi
                && tableState.isCheckboxVisible();
    }

    /**
     * Gets the createJsObject flag.
     *
     * @return the createJsObject flag
     */
    public boolean isCreateJsObject() {
        return createJsObject;
    }

    /**
     * Sets the createJsObject flag on this object.
     *
     * @param createJsObject flag to set on this object
     */
    public void setCreateJsObject(final boolean createJsObject) {
        this.createJsObject = createJsObject;
    }

    /**
     * Sets the highlight on hover flag.
     *
     * @param highlightOnHover the highlight on hover flag.
     */
    public void setHighlightOnHover(final boolean highlightOnHover) {
        this.highlightOnHover = highlightOnHover;
    }

    /**
     * Indicates whether the selected rows in this table will be highlighted.
     *
     * @return whether the selected rows should be highlighted
     */
    public boolean isHighlightSelected() {
        return highlightSelected;
    }

    /**
     * Specifies whether the selected rows of the Table should be highlighted.
     *
     * @param highlightSelected whether the selected rows should be highlighted.
     */
    public void setHighlightSelected(final boolean highlightSelected) {
        this.highlightSelected = highlightSelected;
    }

    @NotNull
    protected RenderConfig createRenderConfig(@NotNull final ComponentContext renderContext, final int columnIndex,
            @Nullable final DataRenderer renderer) throws TableRenderConfigException {
        final RenderConfig renderConfig = new RenderConfigImpl();
        renderConfig.noWrapText(getTableState().isCellNowrap(columnIndex, renderContext));
        if (renderer instanceof RendersNumberRelativeToMax) {
            final RendersNumberRelativeToMax relativeMaxValueRenderer = (RendersNumberRelativeToMax) renderer;
            if (relativeMaxValueRenderer.needsMaxValue()) {
                setupColumnMaxes(renderContext, columnIndex, renderer, renderConfig);
            }
        }
        return renderConfig;
    }

    protected void setupColumnMaxes(@NotNull final ComponentContext renderContext, final int columnIndex,
            @Nullable final DataRenderer renderer, @NotNull final RenderConfig renderConfig) throws TableRenderConfigException {
        final TableModel tableModel = tableState.getOriginalModel();
        if (tableModel instanceof ColumnMaxModel) {
            final ColumnMaxModel columnMaxModel = (ColumnMaxModel) tableModel;
            renderConfig.relativeMaxValue(columnMaxModel.getColumnMax(columnIndex, renderContext));
            renderConfig.relativeMaxTotal(columnMaxModel.getColumnMaxTotal(columnIndex, renderContext));
        }
    }

    /**
     * Create and setup RenderConfig for header's DataPoint renderer.
     *
     * @param renderContext ComponentContext
     * @param headId        header id
     * @param renderer      header datapoint renderer
     * @return RenderConfig
     */
    @NotNull
    protected RenderConfig createRenderConfigForHeader(@NotNull final ComponentContext renderContext, @NotNull final String headId,
            @Nullable final DataRenderer renderer) {
        final RenderConfig renderConfig = new RenderConfigImpl();
        renderConfig.noWrapText(getTableState().isHeaderNowrap(headId));
        return renderConfig;
    }

    /**
     * A function to render the error according to errorRenderer. After erro renderer renders the error it will write the result
     * to the RenderContext.
     *
     * @param renderContext component context
     * @param exception     the throwing exception
     */
    public void outputErrorRendererAjax(@NotNull final RenderContext renderContext, final Exception exception) throws IOException {
        final ErrorRenderer enErrorRenderer = RendererManager.getErrorRenderer(renderContext, tableState.getErrorRenderer(),
                false);
        enErrorRenderer.renderAJAX(renderContext, null, null);
        LOG.warn("Error rendering component", exception);
    }

    /**
     * A function to render the NULL according to NullRen-derer. After NullRenderer renders the NULL it will write the result to
     * the RenderContext.
     *
     * @param renderContext component context
     */
    public void outputNullRendererAjax(@NotNull final RenderContext renderContext) throws IOException {
        final NullRenderer aNullRenderer = RendererManager.getNullRenderer(renderContext, tableState.getNullRenderer(),
                false, false);
        aNullRenderer.renderAJAX(renderContext, null, null);
    }

    /**
     * Renders scripts at the end of component.
     *
     * @param renderContext render context
     */
    protected void renderScripts(@NotNull final RenderContext renderContext) throws IOException {
        final Writer scriptOut = renderContext.getScriptOut();
        /*
         * the variable to store the new JS object will be created: window.varName = new ...
         */
        if (generateWindowJSVariable) {
            scriptOut.append("window.").append(getId()).append(" = ");
        }

        scriptOut.append("new ").append(getJCObjectName());
        scriptOut.append("('").append(getPath());
        scriptOut.append("', {");

        renderSelectionScriptItems(renderContext);
        renderScriptOptions(renderContext);
        scriptOut.append("});\n");
    }

    protected void renderSelectionScriptItems(@NotNull final RenderContext renderContext) throws IOException {
        final Writer scriptOut = renderContext.getScriptOut();

        final TableSelectionModel selectionModel = tableState.getTableSelectionModel();
        if (selectionModel.isSelectionExist(renderContext)) {
            scriptOut.append("selectedRowIndexes: ");
            renderScriptSelectedIndexes(renderContext);
            scriptOut.append(", ");
        }
    }

    public void renderScriptOptions(@NotNull final RenderContext renderContext) throws IOException {
        final Writer scriptOut = renderContext.getScriptOut();
        scriptOut.append(" firstTime: true, ");
        scriptOut.append(" multipleSelection: ").append(String.valueOf(tableState.isMultiSelection()));
        scriptOut.append(", allowColumnResizing: ").append(String.valueOf(tableState.isAllowColumnResizing(renderContext)));
        scriptOut.append(", allowReselection: ").append(String.valueOf(tableState.isAllowReselection()));
        scriptOut.append(", allowUnselection: ").append(String.valueOf(tableState.isAllowUnselection()));
        scriptOut.append(", highlightSelected: ").append(String.valueOf(isHighlightSelected()));
        scriptOut.append(", selectorColumnExist: ").append(String.valueOf(isSelectorColumnExist(renderContext)));

        final TableModel originalModel = getTableState().getOriginalModel();
        if (originalModel instanceof StackedTableModel) {
            scriptOut.append(", stackModePolicy: '");
            scriptOut.append(String.valueOf(((StackedTableModel) originalModel).getStackModePolicy())).append("'");
            scriptOut.append(", inStackMode: ");
            scriptOut.append(String.valueOf(tableState.isInStackMode()));
            scriptOut.append(", stackSwitchWidth: ");
            scriptOut.append(String.valueOf(((StackedTableModel) originalModel).getStackSwitchWidth()));
        }
        scriptOut.append(", enableAlternateColors: ").append(String.valueOf(tableState.isEnableAlternateRowBackgroundColor()));
        scriptOut.append(", hasSummaryRow: ").append(String.valueOf(tableState.hasSummaryRow(renderContext, OutputType.ajax)));
        scriptOut.append(", hasSelectCheckboxes: ").append(String.valueOf(allowSelectCheckbox(renderContext)));

        if (!getOptions().isEmpty()) {
            scriptOut.write(",");
        }
        scriptOut.write(" ");
        final Iterator<Map.Entry<String, String>> iterator = getOptions().entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, String> entry = iterator.next();
            scriptOut.append(entry.getKey()).append(": ").append(entry.getValue());
            if (iterator.hasNext()) {
                scriptOut.append(", ");
            }
        }
        scriptOut.append(", highlightOnHover: ").append(String.valueOf(isHighlightOnHover(renderContext)));

        int sortColumn = tableState.getSortColumn();
        if (sortColumn != -1) {
            scriptOut.append(", sortColumn: ").append(String.valueOf(sortColumn));
            scriptOut.append(", sortOrder: '").append(tableState.getCurrentSortOrder().toString());
            scriptOut.append("'");
        }
    }

    protected void renderScriptSelectedIndexes(@NotNull final RenderContext renderContext) throws IOException {
        final Writer scriptOut = renderContext.getScriptOut();
        final TableModel tableModel = tableState.getModel();
        final int rowCount = tableModel.getRowCount(renderContext);
        scriptOut.append(" {");
        boolean firstIndex = true;
        final TableSelectionModel selectionModel = tableState.getTableSelectionModel();
        final Set<Integer> selectedIndexes = selectionModel.getSelectionIndexes(rowCount, renderContext);
        for (final Integer selectedIndex : selectedIndexes) {
            if (!firstIndex) {
                scriptOut.append(",");
            }
            scriptOut.append(" '").append(String.valueOf(selectedIndex));
            scriptOut.append("': true ");
            firstIndex = false;
        }
        scriptOut.append("}");
    }

    protected void renderTable(@NotNull final RenderContext renderContext) throws IOException {

        if (tableState.getVisibleColumns(OutputType.ajax, renderContext).isEmpty()) {
            throw new IllegalArgumentException("no visible columns defined for this table");
        }

        boolean hasPixelColumns = false;
        boolean hasNoWidthColumns = false;
        boolean hasPercentColumns = false;
        // if all columns are assigned px or % widths, turn off auto layout
        for (final TableColumn tableColumn : tableState.getColumns()) {
            if (tableColumn.isVisible(OutputType.ajax, renderContext)) {
                final String colWidth = tableColumn.getWidth(renderContext);
                if (colWidth != null) {
                    if (colWidth.endsWith("px")) {
                        hasPixelColumns = true;
                    } else if (colWidth.endsWith("%")) {
                        hasPercentColumns = true;
                    }
                } else {
                    hasNoWidthColumns = true;
                }
            }
        }

        boolean setWidthToAuto = false;

        if (!hasNoWidthColumns) {
            tableState.setAutoLayout(false);

            if (hasPixelColumns && !hasPercentColumns) {
                setWidthToAuto = true;
            }
        } else {
            tableState.setAutoLayout(true);
        }

        if (setWidthToAuto) {
            tableState.setWidth("auto");
        } else {
            tableState.setWidth("100%");
        }

        startTable(renderContext);
        renderRows(renderContext);
        endTable(renderContext);
    }

    /**
     * Returns filter form.
     *
     * @return filter form
     */
    @Nullable
    public FilterForm getFilterForm() {
        return fForm;
    }


    /**
     * Sets the filter form.
     *
     * @param filterForm filter form
     */
    public void setFilterForm(@Nullable final FilterForm filterForm) {
        this.fForm = filterForm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getComponent(@NotNull final String componentId) {
        if ("filterForm".equals(componentId)) {
            return fForm;
        }
        return null;
    }

    public void renderRowsFragment(@NotNull final RenderContext renderContext) throws IOException {
        renderScriptSelection(renderContext);
        renderContext.getOut().append("<table>");
        renderRows(renderContext);
        renderContext.getOut().append("</table>");
    }

    /**
     * Renders a script that marks the selection on the table, also added to the smart update cache.
     *
     * @param renderContext render context
     * @throws IOException e
     */
    protected void markSelectionOnRender(@NotNull final RenderContext renderContext) throws IOException {
        final String tmp = "Table.markSelection('" + getId() + "');\n";
        getSmartUpdateCache(renderContext).append(tmp);
        renderContext.getScriptOut().append(tmp);
    }

    /**
     * Renders a script to populate the array of selections in the javascript object corresponding to the table's selections
     * that the user made.
     *
     * @param renderContext render context
     */
    protected void renderScriptSelection(@NotNull final RenderContext renderContext) throws IOException {
        final Writer scriptOut = renderContext.getScriptOut();
        scriptOut.append("Table.setSelectedRowIndexes('").append(getId()).append("', ");
        renderScriptSelectedIndexes(renderContext);
        scriptOut.append(");\n ");
    }

    /**
     * Renders the body rows of the table, or an empty row if there are none, surrounded by the loading cell timer scripts.
     *
     * @param renderContext render context
     */
    protected void renderRows(@NotNull final RenderContext renderContext) throws IOException {
        resetLoadingCellTimer(renderContext);
        resetDynamicSelection(renderContext);
        final int rowCount = tableState.getRowCount(renderContext, OutputType.ajax);
        if (rowCount > 0) {
            renderRowsRange(renderContext, 0, rowCount);
        } else {
            renderEmptyRow(renderContext);
        }
        registerLoadingCellTimer(renderContext);
    }

    public void registerLoadingCellTimer(@NotNull final RenderContext renderContext) throws IOException {
        final StringBuilder builder = new StringBuilder(64);
        builder.append("Table.startLoadingCellsTimer('").append(getId()).append("');\n");
        final String tmp = builder.toString();
        getSmartUpdateCache(renderContext).append(tmp);
        renderContext.getScriptOut().append(tmp);
    }

    protected void resetLoadingCellTimer(@NotNull final RenderContext renderContext) throws IOException {
        final StringBuilder builder = new StringBuilder(64);
        builder.append("Table.resetLoadingCellsTimer('").append(getId()).append("');\n");
        final String tmp = builder.toString();
        getSmartUpdateCache(renderContext).append(tmp);
        renderContext.getScriptOut().append(tmp);
    }

    protected void renderEmptyRow(final RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        out.append("<tr>");

        final int columnCount = getColumnCount(renderContext);

        out.append("<td colspan=\"").append(Integer.toString(columnCount)).append("\">");
        out.append("<div style=\"padding-left: 1px; text-align: center;\">");
        final FilterModel fModel = tableState.getFilterModel();
        if (fModel != null && (fModel.isSet() || fModel.isSearchMode())) {
            out.append("<span class=\"font-style-deemphasized\">");
            final String v = getEmptyFilterResultsMessage(renderContext.getLocale());
            out.append(StringEscapeUtils.escapeHtml(v));
            out.append("</span>");
        } else {
            renderEmptyMessage(renderContext);
        }
        out.append("</div></td></tr>");
    }

    /**
     * Determines the text to display when the rows are empty due to the filter being set.
     *
     * @param locale the locale
     * @return the text to display
     */
    @NotNull
    protected String getEmptyFilterResultsMessage(@NotNull final Locale locale) {
        final FilterModel fModel = tableState.getFilterModel();
        assert fModel != null;
        if (!fModel.isSet() && fModel.isSearchMode()) {
            return Constants.I18N.getString(locale, "enterSearchCriteria");
        }
        return Constants.I18N.getString(locale, "noMatchesFound");
    }

    /**
     * Render empty message
     *
     * @param renderContext render context
     */
    protected void renderEmptyMessage(@NotNull final RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        final String emptyMessage = tableState.getModel().getEmptyMessage(renderContext);
        if (emptyMessage != null) {
            out.append("<span class=\"font-style-deemphasized\">");
            out.append(StringEscapeUtils.escapeHtml(emptyMessage));
            out.append("</span>");
        } else {
            outputNullRendererAjax(renderContext);
        }
    }

    protected int getColumnCount(final RenderContext renderContext) {
        int columnCount;
        if (tableState.isInStackMode()) {
            columnCount = 1;
        } else {
            columnCount = tableState.getVisibleColumns(OutputType.ajax, renderContext).size();
        }
        if (isSelectorColumnExist(renderContext)) {
            columnCount++;
        }
        return columnCount;
    }

    public void renderRowsRange(final RenderContext renderContext, int startRow, int rowCount) throws IOException {
        final int modelRowCount = tableState.getModel().getRowCount(renderContext);

        final int lastIndex = startRow + rowCount;
        if (lastIndex > modelRowCount) {
            getTableState().setLastRow(renderContext, modelRowCount - startRow, this);
        } else {
            getTableState().setLastRow(renderContext, lastIndex, this);
        }

        final boolean hasSummaryRow = tableState.hasSummaryRow(renderContext, OutputType.ajax);
        final SummaryRowPosition position = tableState.getSummaryRowPosition();

        if (hasSummaryRow && position == SummaryRowPosition.top) {
            if (startRow == 0) {
                renderSummaryRow(renderContext);
            } else {
                startRow--;
            }

            rowCount--;
        }

        for (int row = startRow; row < startRow + rowCount; row++) {
            if (hasSummaryRow && position == SummaryRowPosition.bottom && row >= modelRowCount) {
                renderSummaryRow(renderContext);
            } else {
                renderRow(renderContext, row);
            }
        }
    }

    public void renderSummaryRow(final RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();

        Set<String> classes = new HashSet<String>();
        StringBuilder rowStyles = new StringBuilder(64);
        addTableRowClassesAndStyles(classes, rowStyles, SUMMARY_ROW_INDEX, renderContext);
        out.append("<tr class=\"").append(StringUtils.join(classes.iterator(), ' ')).append("\" ");
        out.append(" style=\"").append(rowStyles).append("\" ");
        out.append(" dwellable=\"false\" selectable=\"false\" row-index=\"");
        out.append(String.valueOf(SUMMARY_ROW_INDEX)).append("\">");

        if (isSelectorColumnExist(renderContext)) {
            out.append("<td column-index=\"");
            out.append(String.valueOf(SELECTOR_COLUMN_INDEX));
            classes = new HashSet<String>();
            addBodyCellStyleClasses(renderContext, classes, new StringBuilder(64), SUMMARY_ROW_INDEX, SELECTOR_COLUMN_INDEX);

            final String classString = StringUtils.join(classes.iterator(), ' ');
            out.append("\" class=\"").append(classString);
            out.append("\">");
            out.append("<div column-id=\"").append(SELECTOR_COLUMN_ID);
            out.append("\" style=\"width: ").append(getSelectorColumnWidth());
            out.append("; padding-left: 1px\">");
            out.append("</div>");
            out.append("</td>");
        }

        final int columnCount = tableState.getColumns().size();
        for (int col = 0; col < columnCount; col++) {
            if (tableState.getColumns().get(col).isVisible(OutputType.ajax, renderContext)) {
                classes = new HashSet<String>();
                StringBuilder cellStyles = new StringBuilder(64);
                addBodyCellStyleClasses(renderContext, classes, cellStyles, SUMMARY_ROW_INDEX, col);

                final String classString = StringUtils.join(classes.iterator(), ' ');

                out.append("<td class=\"").append(classString);
                out.append("\" column-index=\"").append(Integer.toString(col));
                out.append("\" style=\"").append(cellStyles).append("\">");

                StringBuilder cellContentStyles = new StringBuilder(64);
                final String colId = tableState.getColumns().get(col).getId();
                addCellContentStyles(renderContext, cellContentStyles, classes, SUMMARY_ROW_INDEX, colId);

                out.append("<div column-id=\"").append(colId);
                out.append("\" style=\"").append(cellContentStyles);
                out.append("\" class=\"");
                out.append(StringUtils.join(classes.iterator(), ' '));
                out.append("\">");

                final Object obj = tableState.getModel().getSummaryRowValue(renderContext, col);
                DataRenderer dataRenderer = null;
                if (obj instanceof DataPoint) {
                    dataRenderer = ((DataPoint) obj).getRenderer(renderContext);
                }

                try {
                    final RenderConfig renderConfig = createRenderConfig(renderContext, col, dataRenderer);
                    defaultSummaryRowCellRenderer.render(this, obj, out, renderContext, SUMMARY_ROW_INDEX, col, renderConfig);
                } catch (final TableRenderConfigException e) {
                    TableUtils.outputErrorRenderer(renderContext.getOut(), this, renderContext, e, col, null, false);
                }

                out.append("</div>");
                out.append("</td>");
            }
        }
        endRow(out);
    }

    /**
     * Renders a script resetting the dynamic selection of the table.
     *
     * @param renderContext render context
     */
    protected void resetDynamicSelection(@NotNull final RenderContext renderContext) throws IOException {
        final String tmp = "Table.resetDynamicSelection('" + getId() + "');\n";
        getSmartUpdateCache(renderContext).append(tmp);
        renderContext.getScriptOut().append(tmp);
    }

    /**
     * Renders a Row of the table on the current page
     *
     * @param renderContext render context
     * @param row           index
     * @throws IOException if there was an error while rendering, due to failure in any of the called methods.
     */
    public void renderRow(@NotNull final RenderContext renderContext, int row) throws IOException {
        assert row != Table.SUMMARY_ROW_INDEX;
        row = getTableState().getUnsortedRow(row);
        final Writer out = renderContext.getOut();
        startRow(renderContext, row);
        if (isSelectorColumnExist(renderContext)) {
            out.append("<td column-index=\"");
            out.append(String.valueOf(SELECTOR_COLUMN_INDEX));
            Set<String> classes = new HashSet<String>();
            StringBuilder styles = new StringBuilder(64);
            addBodyCellStyleClasses(renderContext, classes, styles, row, SELECTOR_COLUMN_INDEX);

            final String classString = StringUtils.join(classes.iterator(), ' ');
            out.append("\" class=\"").append(classString);
            out.append("\" style=\"").append(styles).append("\">");
            out.append("<div column-id=\"").append(SELECTOR_COLUMN_ID);
            out.append("\" style=\"width: ").append(getSelectorColumnWidth());
            out.append("; padding-left: 1px\">");
            renderSelectorControl(renderContext, row, SELECTOR_COLUMN_INDEX);
            out.append("</div>");
            out.append("</td>");
        }

        if (tableState.isInStackMode()) {

            final TableModel tableModel = tableState.getOriginalModel();

            final StackedTableModel stackedTableModel = (StackedTableModel) tableModel;

            out.append("<td>");
            out.append("<table class=\"wcfTableInnerCell\" style=\"table-layout: fixed\">");
            out.append("<tbody><tr>");
            final List<?> stackColumns = stackedTableModel.getTopStackColumns();
            for (final Object stackColumn : stackColumns) {
                final String colId = tableModel.getColumnElementId(stackColumn);
                int colIndex = tableState.getColumnIndex(colId);

                Set<String> classes = new HashSet<String>();
                StringBuilder cellStyles = new StringBuilder(64);
                addBodyCellStyleClasses(renderContext, classes, cellStyles, row, colIndex);

                final String classString = StringUtils.join(classes.iterator(), ' ');

                out.append("<td class=\"").append(classString);
                out.append("\" column-index=\"").append(Integer.toString(colIndex));
                out.append("\" style=\"").append(cellStyles).append("\">");
                renderCellDiv(renderContext, row, colIndex);
                out.append("</td>");
            }

            out.append("</tr>");

            int spanValue = stackColumns.size();
            if (stackedTableModel.reserveLeadingSpaceInAdditionalRows()) {
                spanValue = Math.max(spanValue - 1, 1);
            }

            final List<?> additionalStackColumns = stackedTableModel.getAdditionalStackColumns();

            for (final Object column : additionalStackColumns) {

                final String colId = tableModel.getColumnElementId(column);
                int colIndex = tableState.getColumnIndex(colId);

                Set<String> classes = new HashSet<String>();
                StringBuilder cellStyles = new StringBuilder(64);
                addBodyCellStyleClasses(renderContext, classes, cellStyles, row, colIndex);

                final String classString = StringUtils.join(classes.iterator(), ' ');

                out.append("<tr>");
                if (stackedTableModel.reserveLeadingSpaceInAdditionalRows()) {
                    out.append("<td></td>");
                }
                out.append("<td colspan=\"").append(String.valueOf(spanValue)).append("\" class=\"").append(classString).
                        append("\" column-index=\"").
                        append(Integer.toString(colIndex)).append("\" style=\"").append(cellStyles).
                        append("\">");
                renderCellDiv(renderContext, row, colIndex);
                out.append("</td></tr>");
            }

            out.append("</tbody>");
            out.append("</table>");
            out.append("</td>");

        } else {
            final int columnCount = tableState.getColumns().size();

            for (int col = 0; col < columnCount; col++) {
                if (tableState.getColumns().get(col).isVisible(OutputType.ajax, renderContext)) {
                    final StringBuilder spanValue = new StringBuilder(64);
                    int spanRowCount = getTableState().getSpanRowCount(row, col, renderContext, this);
                    if (spanRowCount != 0) {
                        if (spanRowCount != 1) {
                            spanValue.append(" rowspan=\"").append(spanRowCount).append("\"");
                        }
                        Set<String> classes = new HashSet<String>();
                        StringBuilder cellStyles = new StringBuilder(64);
                        addBodyCellStyleClasses(renderContext, classes, cellStyles, row, col);

                        final String classString = StringUtils.join(classes.iterator(), ' ');

                        out.append("<td ").append(spanValue.toString());
                        out.append(" class=\"").append(classString);
                        out.append("\" column-index=\"").append(Integer.toString(col));
                        out.append("\" style=\"").append(cellStyles).append("\">");

                        renderCellDiv(renderContext, row, col);
                        out.append("</td>");
                    }
                }
            }
        }
        endRow(out);
    }

    private void renderCellDiv(@NotNull final RenderContext renderContext, final int row, final int col) throws IOException {
        final Writer out = renderContext.getOut();
        final Set<String> classes = new HashSet<String>();
        StringBuilder cellContentStyles = new StringBuilder(64);
        final String colId = tableState.getColumns().get(col).getId();
        addCellContentStyles(renderContext, cellContentStyles, classes, row, colId);

        out.append("<div column-id=\"").append(colId).append("\" ");
        renderCellContentAttr(renderContext, colId, row);
        out.append(" style=\"").append(cellContentStyles);
        out.append("\" class=\"");
        out.append(StringUtils.join(classes.iterator(), ' '));
        out.append("\">");

        final boolean cellDataReady = tableState.getModel().isCellDataReady(renderContext, row, col);
        Object obj = SimpleDataPoint.NULL_VALUE;
        if (cellDataReady) {
            obj = tableState.getModel().getValueAt(renderContext, row, col);
        }
        DataRenderer dataRenderer = null;
        if (obj instanceof DataPoint) {
            dataRenderer = ((DataPoint) obj).getRenderer(renderContext);
        }

        try {
            RenderConfig renderConfig = createRenderConfig(renderContext, col, dataRenderer);
            renderConfig = new TableRenderConfig(renderConfig, true, cellDataReady);
            renderCellValue(out, renderContext, row, col, renderConfig, obj);
        } catch (final TableRenderConfigException e) {
            TableUtils.outputErrorRenderer(renderContext.getOut(), this, renderContext, e, col, null, false);
        }
        out.append("</div>");
    }

    /**
     * Renders html for data not ready for specified cell.
     *
     * @param renderContext render context
     * @param row           row
     * @param col           column
     * @throws IOException e
     */
    public void renderCellDataNotReady(@NotNull final RenderContext renderContext, final int row, final int col)
            throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();
        final String contextPath = renderContext.getContextPath();
        final String themePath = renderContext.getTheme().getRequestUrl();
        final TableModel model = getTableState().getModel();
        String progressText = model.getCellProgressText(renderContext, row, col);
        if (progressText == null) {
            progressText = Constants.I18N.getString(locale, "loading...");
        }
        out.append("<img src=\"").append(contextPath).append(themePath).append("/images/busy/medium.gif\"")
                .append(" alt=\"\" width=\"9\" height=\"9\"/>")
                .append("<span class=\"text dim\" style=\"padding-left: 5px;\">")
                .append(StringEscapeUtils.escapeHtml(progressText)).append("</span>");

        final StringBuilder builder = new StringBuilder(64);
        builder.append("Table.setLoadingCell('").append(getId()).append("'");
        final ProgressTracker tracker = tableState.getModel().getCellProgressTracker(row, col, renderContext);
        if (tracker != null) {
            int trackerInterval = tracker.getPollingInterval();
            // polling interval of at least 2, compared in seconds with the minimum refresh interval,
            // then converted to milliseconds
            trackerInterval = Math.max(trackerInterval, 2);
            final long interval = Math.max(PERFORMANCE_SERVICE.getMinimumInformationRefreshInterval(), trackerInterval) * 1000L;

            builder.append(",").append(interval);
        }
        builder.append(");\n");
        final String tmp = builder.toString();
        getSmartUpdateCache(renderContext).append(tmp);
        renderContext.getScriptOut().append(tmp);
    }

    /**
     * Renders additional attributes of the cell content div. Renders nothing by default.
     *
     * @param renderContext render context
     * @param headerId      the Id of the column header in which the cell content belongs to.
     * @param row           the row location of the cell
     */
    protected void renderCellContentAttr(@NotNull final RenderContext renderContext, @NotNull final String headerId, final int row)
            throws IOException {
    }

    protected void endRow(@NotNull final Writer out) throws IOException {
        out.append("</tr>");
    }

    /**
     * outputs the result of renderCellValue into the output stream
     *
     * @param out          output buffer
     * @param renderContext render context
     * @param row          row index
     * @param col          column index
     * @param renderConfig data renderer configuring attributes
     * @param obj          value
     */
    protected void renderCellValue(@NotNull final Appendable out, @NotNull final RenderContext renderContext, final int row, final int col,
            @NotNull final RenderConfig renderConfig, @Nullable final Object obj) throws IOException {
        final TableCellRenderer cellRenderer = getCellRenderer(renderContext, col, row);
        cellRenderer.render(this, obj, out, renderContext, row, col, renderConfig);
    }

    /**
     * Depending on <CODE>Table</CODE> property creates a control in a row and a cell where the control represents
     * a potential selection: radio button or checkbox of individual row.
     *
     * @param renderContext render context
     * @param row           row index whose selector control has to be rendered
     * @param col           cell index where selector control should be placed
     */
    protected void renderSelectorControl(@NotNull final RenderContext renderContext, final int row, final int col) throws IOException {
        final boolean disabled = !tableState.getModel().isSelectable(renderContext, row);
        if (tableState.getTableSelectionModel().getSelectionMode() == TableSelectionModel.SelectionMode.single
                && tableState.isRadiobuttonVisible()) {
            renderRadioButton(renderContext, row, disabled);
        } else if (tableState.getTableSelectionModel().getSelectionMode() == TableSelectionModel.SelectionMode.multi
                && tableState.isCheckboxVisible()) {
            renderCheckBox(renderContext, row, disabled);
        } else {
            renderContext.getOut().append("&nbsp;");
        }
    }

    /**
     * Renders radio button with a good parameters.
     *
     * @param renderContext render context
     * @param row           row index
     * @param disabled      a flag that indicates that radio button should be visible but disabled to avoid selection of this
     *                      row
     * @throws IOException
     */
    protected void renderRadioButton(@NotNull final RenderContext renderContext, final int row, final boolean disabled)
            throws IOException {
        final Writer out = renderContext.getOut();
        out.append("<input type=\"radio\" ");

        out.append("name=\"").append(getId()).append("_RadioButtons").append(Integer.toString(row)).append("\"");
        out.append(" value=\"").append(String.valueOf(row)).append("\"");
        if (disabled) {
            out.append(" disabled=\"disabled\" ");
        }
        out.append(" class=\"smallRadio wcf-table-radio-button-selector\" ");

        out.append("/>");
    }

    /**
     * Renders checkbox for row with a good parameters.
     *
     * @param renderContext render context
     * @param row           row index
     * @param disabled      a flag that indicates that checkbox should be visible but disabled to avoid selection of this
     *                      row
     * @throws IOException
     */
    protected void renderCheckBox(@NotNull final RenderContext renderContext, final int row, final boolean disabled)
            throws IOException {
        final Writer out = renderContext.getOut();
        out.append("<input type=\"checkbox\" ");

        out.append("name=\"").append(getId()).append("_checkboxes\" ");

        out.append(" value=\"").append(String.valueOf(row)).append("\"");
        if (disabled) {
            out.append(" disabled=\"disabled\" ");
        }
        out.append(" class=\"smallCheckbox wcf-table-check-box-selector\" ");
        out.append("/>");
    }

    /**
     * Iterates on the headers of the table and renders its values.
     *
     * @param renderContext render context
     */
    protected void renderHeaders(final RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        final TableModel model = tableState.getModel();
        out.append("<colgroup>");
        if (isSelectorColumnExist(renderContext)) {
            out.append("<col column-index=\"").append(String.valueOf(SELECTOR_COLUMN_INDEX)).append("\" ");
            out.append(" style=\"width: ").append(getSelectorColumnWidth());
            out.append("\"/>");
        }
        final int columnCount = tableState.getColumns().size();

        int totalPercent = 0;
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            final TableColumn tableColumn = tableState.getColumns().get(columnIndex);
            if (tableColumn.isVisible(OutputType.ajax, renderContext)) {
                final String width = tableColumn.getWidth(renderContext);
                if (width != null && width.endsWith("%")) {
                    totalPercent += Integer.parseInt(width.substring(0, width.length() - 1));
                }
            }
        }

        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            final TableColumn tableColumn = tableState.getColumns().get(columnIndex);
            if (tableColumn.isVisible(OutputType.ajax, renderContext)) {
                final String width = tableColumn.getWidth(renderContext);
                out.append("<col column-index=\"").append(String.valueOf(columnIndex)).append("\" ");
                if (width != null) {
                    if (width.endsWith("%")) {

                        final int relativePercent = Integer.parseInt(width.substring(0, width.length() - 1)) * 100 / totalPercent;
                        out.append(" width=\"").append(String.valueOf(relativePercent)).append("%\" ");
                    } else {
                        out.append(" width=\"").append(width).append("\" ");
                    }
                }
                out.append("/>");
            }
        }
        out.append("</colgroup>");

        final int levels = tableState.getHeaderRowsCount(renderContext, OutputType.ajax);

        if (levels == 0) {
            return;
        }

        if (tableState.isInStackMode()) {
            renderStackModeHeader(renderContext);
            return;
        }

        renderContext.getOut().append("<thead>");
        for (int level = 0; level < levels; level++) {
            out.append("<tr>");
            if (isSelectorColumnExist(renderContext)) {
                final boolean lastLevel = level == levels - 1;

                final Set<String> classes = new HashSet<String>();
                final StringBuilder cellStyles = new StringBuilder(64);
                addHeaderCellStyleClasses(renderContext, classes, cellStyles, SELECTOR_COLUMN_ID,
                        null, lastLevel);

                final String classString = StringUtils.join(classes.iterator(), ' ');
                out.append("<th style=\"").append(cellStyles);
                out.append("\" class=\"").append(classString).append("\" ");
                out.append(" column-index=\"").append(String.valueOf(SELECTOR_COLUMN_INDEX)).append("\" ");
                out.append(" >");
                if (lastLevel) {
                    out.append("<div column-id=\"").append(SELECTOR_COLUMN_ID);
                    out.append("\" style=\"overflow: hidden; width: ").append(getSelectorColumnWidth()).append(";");
                    out.append("; padding-left: 1px\">");

                    final TableHeaderRenderer renderer = getColumnHeaderRenderer(SELECTOR_COLUMN_ID);
                    final RenderConfig renderConfig = createRenderConfigForHeader(renderContext, SELECTOR_COLUMN_ID, null);
                    renderer
                            .render(SimpleDataPoint.EMPTY_STRING, out, renderContext, SELECTOR_COLUMN_ID, true, renderConfig);

                    out.append("</div>");
                }
                out.write("</th>");
            }

            final List<?> columns = tableState.getColumnElements(renderContext, level, OutputType.ajax);

            for (final Object testColumn : columns) {
                final String colId = model.getColumnElementId(testColumn);
                ConfigColumnComponent colElement = tableState.getColumnComponent(colId);
                if (!tableState.hasVisibleTableColumns(testColumn, OutputType.ajax, renderContext)) {
                    continue;
                }
                final Object header = model.getHeader(renderContext, testColumn);
                int colIndex = -1;
                if (colElement instanceof ConfigColumnDataComponent) {
                    final ConfigColumnDataComponent cde = (ConfigColumnDataComponent) colElement;
                    colIndex = cde.getIndex();

                }
                final boolean hasNonNullHeaders = tableState.hasNonNullHeaders(renderContext, testColumn, OutputType.ajax);

                final Set<String> classes = new HashSet<String>();
                final StringBuilder cellStyles = new StringBuilder(64);
                addHeaderCellStyleClasses(renderContext, classes, cellStyles, colId,
                        header, !hasNonNullHeaders);

                final String classString = StringUtils.join(classes.iterator(), ' ');
                out.append("<th class=\"").append(classString).append("\" ");

                if (colElement instanceof ConfigColumnDataComponent) {
                    out.append(" column-index=\"").append(String.valueOf(colIndex)).append("\" ");
                } else {
                    final ConfigColumnContainer ccc = (ConfigColumnContainer) colElement;
                    final List<ConfigColumnDataComponent> childColms = tableState.getColumns(ccc, OutputType.ajax, renderContext);
                    out.append(" child-columns=\"");
                    final Iterator<ConfigColumnDataComponent> iterator = childColms.iterator();
                    while (iterator.hasNext()) {
                        final ConfigColumnDataComponent childColm = iterator.next();
                        out.append(String.valueOf(childColm.getIndex()));
                        if (iterator.hasNext()) {
                            out.append(' ');
                        }
                    }
                    out.append("\" ");
                }

                out.append(" header-id=\"").append(colId).append("\" ");

                final int colspan = tableState.getColumnCount(testColumn, OutputType.ajax, renderContext);
                if (colspan > 1) {
                    out.append(" colspan=\"").append(String.valueOf(colspan)).append("\" ");
                }

                final int rowspan;
                if (!hasNonNullHeaders) {
                    rowspan = levels - level;
                } else {
                    rowspan = 1;
                }

                if (rowspan > 1) {
                    out.append(" rowspan=\"").append(String.valueOf(rowspan)).append("\" ");
                }
                out.append(" style=\"").append(cellStyles).append("\">");

                final Set<String> classes2 = new HashSet<String>();
                StringBuilder cellContentStyles = new StringBuilder(64);
                addCellContentStyles(renderContext, cellContentStyles, classes2, -1, colId);

                out.append("<div column-id=\"").append(colId);

                // extra class, let's maintain the parent div style to be consistently customizable
                out.append("\" class=\"headerContent").append(colId);

                out.append(" ").append(StringUtils.join(classes2.iterator(), ' ')).append("\" style=\"").append(
                        cellContentStyles).append("\" ");

                final int childColIndex = getColumnIndex(colId, renderContext);
                out.append(" child-column-index=\"").append(String.valueOf(childColIndex));
                out.append("\" >");

                final TableHeaderRenderer renderer = getColumnHeaderRenderer(colId);
                DataRenderer dataRenderer = null;
                if (header instanceof DataPoint) {
                    dataRenderer = ((DataPoint) header).getRenderer(renderContext);
                }
                final RenderConfig renderConfig = createRenderConfigForHeader(renderContext, colId, dataRenderer);
                renderer.render(header, renderContext.getOut(), renderContext, colId, !hasNonNullHeaders, renderConfig);
                out.append("</div>");

                out.append("</th>");
            }
            out.append("</tr>");
        }
        renderContext.getOut().append("</thead>");
    }

    private void renderStackModeHeader(final RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        out.append("<thead><tr><td");
        if (isSelectorColumnExist(renderContext)) {
            out.append(" colspan=\"2\" ");
        }

        out.append("><div>");

        stackModeHeaderRenderer.render(null, out, renderContext, "", true, new RenderConfigImpl());

        out.append("</div></td>");

        out.append("</tr></thead>");
    }

    @RenderPart("stackSortMenu")
    public void renderStackSortMenu(@NotNull final FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            final Writer out = fragmentContext.getOut();
            final List<TableColumn> columns = getTableState().getColumns();
            for (final TableColumn column : columns) {
                final int colIndex = column.getIndex();

                final String colId = column.getId();
                String label = getColumnLabel(fragmentContext, colId);
                out.append("<li wcf:option=\"").append(String.valueOf(colIndex)).append("\">");
                out.append(StringEscapeUtils.escapeHtml(label)).append("</li>");
            }
        }
    }

    /**
     * Returns label for column (i.e. header string for leaf column)
     *
     * @param componentContext the current component context
     * @param colId            column id
     * @return column header
     */
    @NotNull
    public String getColumnLabel(@NotNull final ComponentContext componentContext, @NotNull final String colId) {
        final TableModel tableModel = getTableState().getModel();
        final Object colElement = tableModel.getColumnElement(colId);
        final Object header = tableModel.getHeader(componentContext, colElement);
        if (header != null) {
            return header.toString();
        }
        return colId;
    }

    /**
     * Returns the column index in the data model for the column with the given id.
     *
     * @param headerId          the id of the column header that you want to get the index for.
     * @param componentContext the current component context
     * @return the column with the given id.
     */
    public int getColumnIndex(@NotNull final String headerId, final ComponentContext componentContext) {
        if (SELECTOR_COLUMN_ID.equals(headerId)) {
            return SELECTOR_COLUMN_INDEX;
        } else {
            final Object colElement = tableState.getModel().getColumnElement(headerId);
            final ConfigColumnDataComponent leafColumnHeader = getFirstLeafColumnHeader(colElement, componentContext);
            return leafColumnHeader.getIndex();
        }
    }

    /**
     * Returns a cached timestamp object for its related view.
     *
     * @return a cached timestamp object
     */
    @Nullable
    public TimestampProvider getTimestampProvider() {
        return timestampProvider;
    }

    /**
     * Sets a timestamp provider
     *
     * @param timestampProvider the timestamp provider
     */
    public void setTimestampProvider(@NotNull final TimestampProvider timestampProvider) {
        this.timestampProvider = timestampProvider;
    }

    /**
     * Puts appropriate classes to specified set
     *
     * @param componentContext the current component context
     * @param classes          class set
     * @param styles           set styles
     * @param colId            column id
     * @param header           column header object
     * @param lastHeaderLevel  whether this is last header level
     * @throws IOException
     */
    protected void addHeaderCellStyleClasses(@NotNull final ComponentContext componentContext, @NotNull final Set<String> classes,
            @NotNull final StringBuilder styles, @NotNull final String colId, @Nullable final Object header,
            final boolean lastHeaderLevel) throws IOException {
        String width = null;
        if (SELECTOR_COLUMN_ID.equals(colId)) {
            width = getSelectorColumnWidth();
            styles.append("text-align: left;");
            final UserAgent userAgent = componentContext.getUserAgent();
            if (userAgent.getType() == UserAgent.Type.ie &&
                    userAgent.getCssLevel() == UserAgent.CssLevel.ie8) {
                styles.append("padding-left: 1px;");
            } else {
                styles.append("padding-left: 3px;");
            }
        } else {
            final String hAlign = tableState.getHeaderHorizontalAlignment(colId);
            if (StringUtils.isNotEmpty(hAlign)) {
                styles.append("text-align: ").append(hAlign).append(";");
            }

            final String vAlign = tableState.getHeaderVerticalAlignment(colId);
            if (StringUtils.isNotEmpty(vAlign)) {
                styles.append("vertical-align: ").append(vAlign).append(";");
            }

            final TableFont font = tableState.getHeaderFont(colId);
            if (font != null) {
                font.renderCSS(styles, true);
            }


            final ConfigColumnComponent colElement = tableState.getColumnComponent(colId);

            if (colElement instanceof ConfigColumnDataComponent) {
                final ConfigColumnDataComponent cde = (ConfigColumnDataComponent) colElement;
                width = cde.getWidth(componentContext);
            } else {
                final ConfigColumnContainer ccc = (ConfigColumnContainer) colElement;
                final List<ConfigColumnDataComponent> childrenList = tableState.getColumns(ccc, OutputType.ajax, componentContext);
                if (childrenList.size() == 1) {
                    width = childrenList.get(0).getWidth(componentContext);
                }
            }
        }
        if (width != null && !width.endsWith("%")) {
            styles.append("width: ").append(width).append(";");
        }

        classes.add("wcf-table-cell");
        if (!SELECTOR_COLUMN_ID.equals(colId)) {
            classes.add("wcf-table-tooltip");

            final ConfigColumnComponent colElement = tableState.getColumnComponent(colId);

            if (colElement instanceof ConfigColumnDataComponent) {
                classes.add("wcf-table-header-cell");
            }

            if (header instanceof DataPoint) {
                final DataRenderer dpr = ((DataPoint) header).getRenderer(componentContext);
                if (dpr.rendersOwnTooltip(componentContext)) {
                    classes.remove("wcf-table-tooltip");
                }
            }
        }
        if (lastHeaderLevel) {
            final int colIndex;
            if (SELECTOR_COLUMN_ID.equals(colId)) {
                colIndex = SELECTOR_COLUMN_INDEX;
            } else {
                final Object element = tableState.getModel().getColumnElement(colId);
                final ConfigColumnDataComponent leafCol = getFirstLeafColumnHeader(element, componentContext);
                colIndex = leafCol.getIndex();
            }

            if (colIndex == getTableState().getSortColumn()) {
                classes.add("sortColumn");
            }
        }
    }

    /**
     * Returns the script cache of this table kept in the context attributes; rendered scripts that have to be repeated on
     * smart updates are appended to it.
     *
     * @param componentContext the current component context
     * @return the script cache
     */
    @NotNull
    public StringBuilder getSmartUpdateCache(@NotNull final ComponentContext componentContext) {
        final String key = getId() + "WCF_SMART_UPDATE_SCRIPT";
        StringBuilder sb = (StringBuilder) componentContext.getAttribute(key);
        if (sb == null) {
            sb = new StringBuilder(64);
            componentContext.setAttribute(key, sb);
        }
        return sb;
    }

    protected void startRow(@NotNull final RenderContext renderContext, final int row) throws IOException {
        final Writer out = renderContext.getOut();

        final Set<String> classes = new HashSet<String>();
        final StringBuilder styles = new StringBuilder(64);
        addTableRowClassesAndStyles(classes, styles, row, renderContext);

        out.append("<tr class=\"").append(StringUtils.join(classes.iterator(), ' '));
        out.append("\" style=\"").append(styles);
        renderRowAttributes(renderContext, row);
        out.append("\">");

        addDynamicSelection(renderContext, row);
    }

    /**
     * Renders the attributes of the row's &lt;tr&gt; tag: dwellable, selectable, view row index and row index.
     *
     * @param renderContext render context
     * @param row           row position
     */
    protected void renderRowAttributes(@NotNull final RenderContext renderContext, final int row) throws IOException {
        final Writer out = renderContext.getOut();
        out.append("\" dwellable=\"true\" selectable=\"");
        final boolean selectable = tableState.getModel().isSelectable(renderContext, row);
        out.append(String.valueOf(selectable)).append("\" ");

        final int viewIndex = getViewRowIndex(row);
        out.append(" view-row-index=\"").append(Integer.toString(viewIndex)).append("\" ");

        out.append(" row-index=\"").append(Integer.toString(row));
    }

    /**
     * Renders a script adding the row to the dynamic selection if it is selected, also added to the smart update cache.
     *
     * @param renderContext render context
     * @param row           row number
     */
    protected void addDynamicSelection(@NotNull final RenderContext renderContext, final int row) throws IOException {
        final boolean selected = isSelected(renderContext, row);
        if (selected) {
            final String tmp = "Table.addDynamicSelection('" + getId() + "'," + String.valueOf(row) + ");\n";
            getSmartUpdateCache(renderContext).append(tmp);
            renderContext.getScriptOut().append(tmp);
        }
    }

    protected void addTableRowClassesAndStyles(@NotNull final Set<String> classes, @NotNull final StringBuilder styles, int row,
            @NotNull final ComponentContext componentContext) {
        if (row != SUMMARY_ROW_INDEX) {
            row = getTableState().getSortedRow(row);
        }

        classes.add("wcf-table-body-row");

        if (row == SUMMARY_ROW_INDEX || !getTableState().isEnableAlternateRowBackgroundColor()) {
            addRowBackgroundColorStyle(styles);
        } else if (!getTableState().isAlternateRow(row, componentContext)) {
            addRowBackgroundColorStyle(styles);
        } else {
            if (getTableState().getAlternateRowBackgroundColor() != null) {
                styles.append("background-color: ")
                        .append(ColorUtils.fromColor(getTableState().getAlternateRowBackgroundColor())).append("; ");
            } else {
                classes.add("alternate");
            }
        }
    }

    protected void addRowBackgroundColorStyle(final StringBuilder styles) {
        if (getTableState().getRowBackgroundColor() != null) {
            styles.append("background-color: ").append(ColorUtils.fromColor(getTableState().getRowBackgroundColor())).append("; ");
        }
    }

    /**
     * Render toolbar
     *
     * @param renderContext render context
     * @throws java.io.IOException if there was an error while rendering, due to failure in any of the called methods.
     */
    public void renderToolbar(@NotNull final RenderContext renderContext) throws IOException {
        if (toolbar != null) {
             toolbar.render(renderContext);
        }
    }

    /**
     * Returns the associated toolbar.
     *
     * @return the UI component for the toolbar or null if this portal component does not have an associated toolbar.
     */
    @Nullable
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Method reset column filters and reload the portlet
     *
     * @param actionContext the action context
     * @return the path of this table
     * @throws IOException io exception
     */
    @Override
    public String postHandleClearFilter(@NotNull final ActionContext actionContext) throws IOException {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }
        tableState.forceFilter(actionContext);

        // reset the selection
        tableState.resetSelection(actionContext);

        tableState.postRefresh(actionContext);
        actionContext.setPart("ReRenderAfterFilter");
        return path;
    }

    @RenderPart("ReRenderAfterFilter")
    public void reRenderAfterFilter(@NotNull final FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            renderRowsFragment(fragmentContext);
            RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
        }
    }

    /**
     * Method apply filter to column and reload the portlet
     *
     * @param actionContext the action context
     * @return the path of this table
     * @throws IOException io exception
     */
    @Override
    public String postHandleApplyFilter(@NotNull final ActionContext actionContext) throws IOException {
        tableState.forceFilter(actionContext);

        // reset the selection
        tableState.resetSelection(actionContext);

        tableState.postRefresh(actionContext);

        actionContext.setPart("ReRenderAfterFilter");
        return path;
    }

    @Override
    public void preFilterHandling() {

    }

    @NotNull
    private String getSelectorColumnWidth() {
        final String tableWidth = getTableState().getTableWidth();
        if (getTableState().isAutoLayout() || "auto".equals(tableWidth)
                || StringUtils.isEmpty(tableWidth)) {
            return SELECTOR_COLUMN_WIDTH;
        }
        return SOME_WEIRD_CASES_SELECTOR_COLUMN_WIDTH;
    }

    /**
     * Begin table rendering. Method includes render table tag and table headers
     *
     * @param renderContext render context
     * @throws IOException if there was an error while rendering, due to failure in any of the called methods.
     */
    public void startTable(@NotNull final RenderContext renderContext) throws IOException {
        // render toolbar before the table
        if (shouldDisplayToolbar(renderContext)) {
            renderToolbar(renderContext);
        }

        final Writer out = renderContext.getOut();
        String widthString = getTableState().getTableWidth();
        if (StringUtils.isEmpty(widthString)) {
            widthString = "100%";
        }
        out.append("<table style=\"");
        out.append("width: ").append(widthString).append(";");
        out.append(" table-layout: ").append(getTableState().isAutoLayout() ? "auto" : "fixed");
        out.append("\"");
        out.append(" layoutId=\"").append(getLayoutId()).append("\" ");
        out.append("  class=\"");
        final Set<String> classes = new HashSet<String>();
        addTableClasses(classes);
        for (final String s : classes) {
            out.append(s).append(' ');
        }
        out.append("\"");
        out.write(" id=\"");
        out.write(getId());
        out.write("\">");

        renderHeaders(renderContext);
        out.write("<tbody>");
    }

    /**
     * End table rendering
     *
     * @param renderContext render context
     * @throws IOException if there was an error while rendering, due to failure in any of the called methods.
     */
    public void endTable(@NotNull final RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        out.write("</tbody></table>");
    }

    /**
     * Adds appropriate table classes to the supplied set of classes.
     *
     * @param classes classes
     */
    protected void addTableClasses(@NotNull final Set<String> classes) {
        classes.add("wcfTable");
        if (getTableState().isShowGrid()) {
            classes.add("grid");
        }
        if (getTableState().isShowBorder()) {
            classes.add("table-border");
        }
    }

    /**
     * Depending on mode (header, body) specifies cell content styles (mainly for usage with ellipsis)
     *
     * @param renderContext render context
     * @param styles        styles
     * @param classes
     * @param row           row index, '-1' for header
     * @param colId         column id
     */
    protected void addCellContentStyles(@NotNull final RenderContext renderContext, @NotNull final StringBuilder styles,
            @NotNull final Set<String> classes,
            final int row, @NotNull final String colId) {

        final int index = tableState.getColumnIndex(colId);

        if (row != -1 && row != Table.SUMMARY_ROW_INDEX) {
            classes.addAll(tableState.getModel().getStyles(renderContext, row, index));
        }

        styles.append("padding-left: 1px; ");
        styles.append("text-overflow: ellipsis; overflow: hidden; ");

        if (!tableState.isInStackMode()) {
            String width = null;
            final ConfigColumnComponent colElement = tableState.getColumnComponent(colId);

            if (colElement instanceof ConfigColumnDataComponent) {
                width = ((ConfigColumnDataComponent) colElement).getWidth(renderContext);
            } else {
                final ConfigColumnContainer ccc = (ConfigColumnContainer) colElement;
                final List<ConfigColumnDataComponent> childrenList = tableState.getColumns(ccc, OutputType.ajax, renderContext);
                if (childrenList.size() == 1) {
                    width = childrenList.get(0).getWidth(renderContext);
                }
            }
            if (width != null && !width.endsWith("%")) {
                styles.append("width: ").append(width).append("; ");
            }
        }

        String hAlign;
        if (row != -1) {
            hAlign = getCellHorizontalAlignment(renderContext, row, index);
        } else {
            hAlign = tableState.getHeaderHorizontalAlignment(colId);
        }
        if (StringUtils.isNotEmpty(hAlign)) {
            styles.append(" text-align: ").append(hAlign).append("; ");
        }

        String vAlign;
        if (row != -1) {
            vAlign = getTableState().getCellVerticalAlignment(index);
        } else {
            vAlign = getTableState().getHeaderVerticalAlignment(colId);
        }
        if (StringUtils.isNotEmpty(vAlign)) {
            styles.append("vertical-align: ").append(vAlign).append(";");
        }


        Boolean nowrap;
        if (row != -1) {
            nowrap = tableState.isCellNowrap(index, renderContext);
        } else {
            nowrap = tableState.isHeaderNowrap(colId);
        }

        if (nowrap == null) {
            nowrap = false;
        }

        if (nowrap) {
            styles.append("white-space: nowrap;");
        } else {
            styles.append("white-space: normal;");
        }
    }

    /**
     * adds style classes for body cells to the given set.
     *
     * @param componentContext the current component context
     * @param classes          the set to add the styles to
     * @param styles           set styles
     * @param row              row number
     * @param column           column number
     * @throws IOException
     */
    protected void
    addBodyCellStyleClasses(@NotNull final ComponentContext componentContext, @NotNull final Set<String> classes, @NotNull final StringBuilder styles,
            final int row, final int column) throws IOException {
        styles.append("overflow: hidden;");

        if (column >= 0) {
            final TableColumn tColumn = getTableState().getColumns().get(column);

            final String width;

            if (tableState.isInStackMode()) {
                width = tColumn.getStackingWidth();
            } else {
                width = tColumn.getWidth(componentContext);
            }

            if (width != null && !width.endsWith("%")) {
                styles.append("width: ").append(width).append(";");
            }

            final String hAlign = getCellHorizontalAlignment(componentContext, row, column);
            if (!StringUtils.isEmpty(hAlign)) {
                styles.append("text-align: ").append(hAlign).append(";");
            }

            final TableFont font = getTableState().getCellFont(column);
            if (font != null) {
                font.renderCSS(styles, true);
            }

            final String vAlign = getTableState().getCellVerticalAlignment(column);
            if (StringUtils.isNotEmpty(vAlign)) {
                styles.append("vertical-align: ").append(vAlign).append(";");
            }

            if (tColumn.hasHorizontalBorders()) {
                styles.append("border-top-style: none;");
                styles.append("border-bottom-style: none;");
            }

            if (!tColumn.hasVerticalBorders()) {
                if (!tableState.isFirstVisibleColumnInGroup(column)) {
                    styles.append("border-left-style: none;");
                }

                if (!tableState.isLastVisibleColumnInGroup(column)) {
                    styles.append("border-right-style: none;");
                }
            }
        }

        classes.add("wcf-table-body-cell");
        classes.add("wcf-table-cell");
        if (column == SELECTOR_COLUMN_INDEX) {
            styles.append("width: ").append(getSelectorColumnWidth()).append(";");
            final UserAgent userAgent = componentContext.getUserAgent();
            if (userAgent.getType() == UserAgent.Type.ie &&
                    userAgent.getCssLevel() == UserAgent.CssLevel.ie8) {
                styles.append("padding-left: 1px;");
            }

        } else {
            classes.add("wcf-table-tooltip");

            final Object obj;
            if(row == SUMMARY_ROW_INDEX){
                obj = tableState.getModel().getSummaryRowValue(componentContext, column);
            } else {
                obj = tableState.getModel().getValueAt(componentContext, row, column);
            }
            if (obj instanceof DataPoint) {
                final DataRenderer dpr = ((DataPoint) obj).getRenderer(componentContext);
                if (dpr.rendersOwnTooltip(componentContext)) {
                    classes.remove("wcf-table-tooltip");
                }
            }
        }
    }

    @Nullable
    protected String getCellHorizontalAlignment(@NotNull final ComponentContext componentContext, final int row, final int column) {
        return getTableState().getCellHorizontalAlignment(column);
    }


    protected boolean isSelected(@NotNull final ComponentContext componentContext, final int row) {
        final TableSelectionModel selectionModel = getTableState().getTableSelectionModel();
        return selectionModel.isSelectedIndex(row, componentContext);
    }

    /**
     * Fetches the cell renderer of the associated column.
     *
     * @param componentContext the current component context
     * @param column           the column of the cell to render.
     * @param row              the row index
     * @return the cell renderer of the associated column
     */
    @NotNull
    protected TableCellRenderer getCellRenderer(@NotNull final ComponentContext componentContext, final int column, final int row) {
        TableCellRenderer cellRen = null;
        if (column >= 0) {
            cellRen = columnCellRenderers.get(column);
        }
        if (cellRen == null) {
            cellRen = defaultCellRenderer;
        }
        return cellRen;
    }

    /**
     * Returns column header renderer.
     *
     * @param colId the column id
     * @return the column header renderer
     */
    protected TableHeaderRenderer getColumnHeaderRenderer(final String colId) {
        return defaultColumnHeaderRenderer;
    }

    /**
     * Sets the default table cell renderer.
     *
     * @param cellRenderer the default CellRenderer to use.
     */
    public void setDefaultCellRenderer(final TableCellRenderer cellRenderer) {
        this.defaultCellRenderer = cellRenderer;
    }

    /**
     * Sets the CellRenderer for a given column.
     *
     * @param columnIndex  the index of the column to give the renderer.
     * @param cellRenderer the CellRenderer to use.
     */
    public void setColumnCellRenderer(int columnIndex, TableCellRenderer cellRenderer) {
        columnCellRenderers.put(columnIndex, cellRenderer);
    }

    /**
     * Gets the first leaf column header which is user-visible.
     *
     * @param columnElement    the parent column element
     * @param componentContext the current component context
     * @return depending on the type of the column element, returns the first leaf column header.
     */
    @NotNull
    public ConfigColumnDataComponent
    getFirstLeafColumnHeader(@NotNull final Object columnElement, @NotNull final ComponentContext componentContext) {
        final List<?> kids = tableState.getModel().getChildColumnElements(columnElement);
        if (kids.isEmpty()) {
            final String colId = tableState.getModel().getColumnElementId(columnElement);
            return (ConfigColumnDataComponent) tableState.getColumnComponent(colId);
        }
        for (final Object kid : kids) {
            final String colId = tableState.getModel().getColumnElementId(kid);
            final ConfigColumnComponent element = tableState.getColumnComponent(colId);
            if (!element.isVisible(OutputType.ajax, componentContext)) {
                continue;
            }
            if (element instanceof ConfigColumnContainer) {
                return getFirstLeafColumnHeader(kid, componentContext);
            } else if (element instanceof ConfigColumnDataComponent) {
                return (ConfigColumnDataComponent) element;
            }
        }
        assert false;
        return null;
    }

    /**
     * Returns the id that should be used for the &lt;layout/&gt; element for this table.
     *
     * @return the &lt;layout/&gt; id for this table
     */
    public String getLayoutId() {
        return getId();
    }

    /**
     * Sorts the table by the column given in the request, toggling the sort order if it is already the sort column.
     *
     * @param actionContext the action context
     * @return the result of {@link #processSortInternal(ActionContext)}
     */
    @ProcessAction(SORT_ACTION)
    public String processSort(@NotNull final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            final String column = actionContext.getParameter("column");

            final int newSortColumn = Integer.valueOf(column);
            if (newSortColumn >= tableState.getColumns().size()) {
                tableState.unsort();
                return path;
            }


            if (newSortColumn == this.tableState.getSortColumn()) {
                final SortOrder oppositeSortOrder = tableState.getOppositeSortOrder(tableState.getCurrentSortOrder());
                tableState.setCurrentSortOrder(oppositeSortOrder);
                if (newSortColumn == SELECTOR_COLUMN_INDEX) {
                    tableState.setSelectorColumnSortOrder(oppositeSortOrder);
                } else {
                    tableState.getColumns().get(newSortColumn).setSortOrder(oppositeSortOrder);
                }

            } else {
                tableState.setSortColumn(newSortColumn);

                final SortOrder newSortOrder;

                if (newSortColumn == SELECTOR_COLUMN_INDEX) {
                    newSortOrder = tableState.getSelectorColumnSortOrder();
                } else {
                    newSortOrder = tableState.getColumns().get(newSortColumn).getSortOrder();
                }
                tableState.setCurrentSortOrder(newSortOrder);

                if (newSortColumn == SELECTOR_COLUMN_INDEX) {
                    tableState.setSelectorColumnSortOrder(newSortOrder);
                } else {
                    tableState.getColumns().get(newSortColumn).setSortOrder(newSortOrder);
                }
            }
            return processSortInternal(actionContext);
        }
    }

    /**
     * Perfoms actual sorting operation and instructs to render particular fragment.
     *
     * @param actionContext action context
     * @return path in case table should be reloaded
     */
    @Nullable
    protected String processSortInternal(@NotNull final ActionContext actionContext) {
        getTableState().sort(actionContext);
        actionContext.setPart(SORT_PART);
        return path;
    }

    /**
     * Returns view index by given row index, which is different only when we are sorting.
     *
     * @param row row
     * @return view row index
     */
    protected int getViewRowIndex(final int row) {
        return getTableState().getSortedRow(row);
    }

    protected int getModelRowIndex(final int row) {
        return getTableState().getUnsortedRow(row);
    }

    /**
     * Method to determine whether highlight-on-hover should be allowed.
     *
     * @param componentContext the current component context
     * @return true if row hover should be true.
     */
    private boolean isHighlightOnHover(@NotNull final ComponentContext componentContext) {
        return highlightOnHover && !getTableState().isSpanSortedCells(componentContext);
    }

    /**
     * Gets the JavaScript CreationConstructor name.
     *
     * @return "Table"
     */
    @NotNull
    protected String getJCObjectName() {
        return "Table";
    }

    @RenderPart(SORT_PART)
    public void renderSort(@NotNull final FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            renderSortInfo(fragmentContext);
            renderRowsFragment(fragmentContext);
            RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
        }
    }

    protected void renderSortInfo(@NotNull final FragmentContext fragmentContext) {
        final StringBuilder sb = new StringBuilder(64);
        sb.append("{\"sortOrder\":\"").append(getTableState().getCurrentSortOrder().toString());
        final int sortColumn = getTableState().getSortColumn();
        sb.append("\", \"sortColumn\":").append(sortColumn);
        final String colId = getTableState().getColumnId(sortColumn);
        assert colId != null;
        sb.append(", \"sortColumnLabel\": \"").append(StringEscapeUtils.escapeJava(getColumnLabel(fragmentContext, colId)))
                .append("\"");
        sb.append("}");
        fragmentContext.addHeader("X-JSON", sb.toString());
    }

    /**
     * {@inheritDoc}
     *
     * @param componentContext the current component context
     * @param row              row
     * @param col              col
     * @return String
     */
    @Override
    @NotNull
    public String getRenderedCellValue(@NotNull final RenderContext componentContext, final int row, final int col) throws IOException {
        final StringBuilder sb = new StringBuilder(256);
        final Object obj = tableState.getModel().getValueAt(componentContext, row, col);

        DataRenderer dataRenderer = null;
        if (obj instanceof DataPoint) {
            dataRenderer = ((DataPoint) obj).getRenderer(componentContext);
        }

        try {
            final RenderConfig renderConfig = createRenderConfig(componentContext, col, dataRenderer);
            renderCellValue(sb, componentContext, row, col, renderConfig, obj);
        } catch (final TableRenderConfigException e) {
            // ignore
        }
        return sb.toString();
    }

    /**
     * remember drag item.
     *
     * @param actionContext the action context
     * @return null
     */
    @ProcessAction("rememberDragItem")
    public String processRememberDragItem(@NotNull final ActionContext actionContext) throws IOException {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (getLockObject()) {
            draggedItem = actionContext.getParameter("dragItem");
            final Object obj = getDraggedData();
            if (obj != null) {
                final String typeName = ((DataObject) obj).getType().getQualifiedName();
                actionContext.addHeader("X-JSON", "{\"dragItemDataObjectType\":\"" + typeName + "\"}");
            }
        }
        return null;
    }

    /**
     * Returns dragged DataObject.
     *
     * @return dragged DataObject
     */
    @Nullable
    protected DataObject getDraggedData() {
        assert draggedItem != null;
        return (DataObject) getTableState().getModel().getRowAt(Integer.valueOf((String) draggedItem));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Object getDraggedData(@NotNull final ComponentContext componentContext) {
        final DataObject obj = getDraggedData();
        assert obj != null;
        return obj;
    }

    /**
     * DataRenderer configurations used in Table.
     */
    public static class TableRenderConfig extends RenderConfigImpl {
        private final boolean renderToAjax;
        private final boolean cellDataReady;

        private TableRenderConfig(@NotNull final RenderConfig config, final boolean renderToAjax, final boolean cellDataReady) {
            super(config);
            this.renderToAjax = renderToAjax;
            this.cellDataReady = cellDataReady;
        }

        public boolean isRenderToAjax() {
            return renderToAjax;
        }

        public boolean isCellDataReady() {
            return cellDataReady;
        }
    }
}
