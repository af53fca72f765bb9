/*
 * Holds the view state of one table component: the current data model (possibly wrapped in a
 * sorting or filtering adapter), the column tree built from that model, styling defaults, the
 * selection, filter and toolbar models, and the sort settings. reCreateColumns turns the model's
 * column elements into TableGroup containers and TableColumn leaves, indexed by id in columnsMap
 * and in order in columns. Most lookups below rely on it having run, which setModel does. Sorting
 * and filtering swap the model field for a TableExtendedModel wrapper, and row index mapping goes
 * through that wrapper. While rendering, setLastRow and getSpanRowCount build a cached
 * alternate-colour array for grouped sorted cells, which isAlternateRow then reads.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.components.filter2.FilterModel;
import com.raldaro.wcf.portal.components.toolbar.ToolbarModel;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableState {

    /**
     * Replaced by setTableExtendedModel when sort() or filtering wraps it; getOriginalModel
     * unwraps it again.
     */
    private TableModel model; //the original model or decorator containing any sorting or filtering results

    //store the original column components
    protected List<TableColumn> columns;

    // visible data columns, cached per output type
    protected final Map<OutputType, List<TableColumn>> visibleColumns = new HashMap<>();
    /**
     * Id lookup for both groups and leaf columns, filled by reCreateColumns; header styling and
     * visibility checks find components through it.
     */
    protected Map<String, ConfigColumnComponent> columnsMap;

    protected List<ConfigColumnComponent> topColumns; //top-level column elements

    /**
     * The width string is stored and returned by getTableWidth without being parsed here; grid
     * lines default to on and the border to off.
     */
    protected String width; private boolean showGrid = true; private boolean showBorder;
    /**
     * Renderer names, not renderer objects; the cell-level names are the fallback used when a
     * column sets none of its own, and they are resolved through RendererManager.
     */
    private String errorRenderer; private String nullRenderer;
    private String cellErrorRenderer; private String cellNullRenderer;
    private Alignment headerAlignment; private Alignment cellAlignment;
    private TableFont headerFont; private TableFont cellFont;
    private Color rowBackgroundColor; private Color alternateRowBackgroundColor;

    private boolean enableAlternateRowBackgroundColor;
    /**
     * Used by isAlternateRow when colour grouping is not active: a row alternates when row %
     * (count + 1) == 0, and a count of 0 turns alternation off.
     */
    private int alternateColorRowCount = 1;
    private boolean allowReselection = false;
    private boolean allowUnselection = false;

    private boolean refreshOnRender = true;

    /**
     * reCreateColumns sets this back to true when the number of columns changes, so that old
     * widths are not applied to columns in different positions.
     */
    protected boolean autoLayout = true;
    protected boolean allowColumnResizing = true;


    /**
     * Sentinel index for the selection column; it is kept apart from -1, which stands for no
     * column and no sort.
     */
    public static final int SELECTOR_COLUMN_INDEX = -999;
    public static final String SELECTOR_COLUMN_ID = "selector";

    private boolean checkboxVisible;
    private boolean radiobuttonVisible;

    /**
     * Set by setLastRow; getSpanRowCount uses it as the upper bound when it scans sorted rows for
     * equal values, and while it is 0 every span is 1.
     */
    protected int lastRow = 0;

    private SummaryRowPosition summaryRowPosition = SummaryRowPosition.bottom;

    //the selection model
    protected TableSelectionModel tableSelectionModel;

    //filter model
    @Nullable
    protected FilterModel filterModel;

    protected ToolbarModel toolbarModel;

    //sorting things
    private SortOrder currentSortOrder = SortOrder.ASCENDING;
    /**
     * -1 means no sort column; SELECTOR_COLUMN_INDEX sorts on the selector column; other values
     * index into columns and are range-checked in sort().
     */
    private int sortColumn = -1;
    private boolean spanSortedCells;
    private boolean colorGroupSortedCells;
    private boolean selectorColumnSortable;
    /**
     * Also applied to any selector entry inside another column's key list when a comparator is
     * built.
     */
    protected SortOrder selectorColumnSortOrder = SortOrder.ASCENDING;
    /**
     * Key columns used when sorting by the selector column; by default only the selector itself.
     */
    protected int[] selectorColumnKeyColumns = {SELECTOR_COLUMN_INDEX};


    // alternate colour stuff
    protected boolean[] alternateColors;
    /**
     * Highest display position whose entry in alternateColors is valid. -1 means nothing is
     * computed yet, and the array is reallocated on the next rebuild; every change to the sort
     * resets it.
     */
    protected int lastComputedColourRow = -1;

    // variables used to determine the number of rows that are equals in the table
    private int spanRowCurrentCount = -1;

    //indicates whether stack mode is currently on or off
    protected boolean inStackMode;

    /**
     * Uses a DefaultTableSelectionModel, which the other constructor then puts into single
     * selection.
     */
    public TableState() {
        this(new DefaultTableSelectionModel());
    }

    /**
     * Forces single selection on the given model, overriding whatever mode it had before;
     * setMultiSelection can change it afterwards.
     */
    public TableState(@NotNull TableSelectionModel theSelectionModel) {
        tableSelectionModel = theSelectionModel;
        tableSelectionModel.setSelectionMode(TableSelectionModel.SelectionMode.single);
    }
    
    public void setToolbarModel(ToolbarModel model) {
    	this.toolbarModel = model;
    }

    public ToolbarModel getToolbarModel() {
    	return this.toolbarModel;
    }
    
    /**
     * The selection mode is kept only in the selection model, so this reflects any change made to
     * that model directly.
     */
    public boolean isMultiSelection() {
        return tableSelectionModel.getSelectionMode() == TableSelectionModel.SelectionMode.multi;
    }

    public void setMultiSelection(boolean multiSelection) {
        if (multiSelection) {
            tableSelectionModel.setSelectionMode(TableSelectionModel.SelectionMode.multi);
        } else {
            tableSelectionModel.setSelectionMode(TableSelectionModel.SelectionMode.single);
        }
    }

    public void setSummaryRowPosition(SummaryRowPosition summaryRowPosition) {
        this.summaryRowPosition = summaryRowPosition;
    }

    public SummaryRowPosition getSummaryRowPosition() {
        return summaryRowPosition;
    }

    /**
     * Returns true at the first visible column whose model summary value is non-null; hidden
     * columns are skipped even if they have a value. The column position is passed straight to the
     * model, so positions in columns must match the model's column numbering.
     */
    public boolean hasSummaryRow(@NotNull ComponentContext componentContext, @NotNull OutputType outputType) {
        int columnCount = getColumns().size();
        for (int col = 0; col < columnCount; col++) {
            if (getColumns().get(col).isVisible(outputType, componentContext)) {
                Object obj = getModel().getSummaryRowValue(componentContext, col);
                if (obj != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @NotNull
    public TableSelectionModel getTableSelectionModel() {
        return this.tableSelectionModel;
    }

    public void setRowBackgroundColor(Color rowBackgroundColor) {
        this.rowBackgroundColor = rowBackgroundColor;
    }

    public Color getRowBackgroundColor() {
        return rowBackgroundColor;
    }

    public void setAlternateRowBackgroundColor(Color alternateRowBackgroundColor) {
        this.alternateRowBackgroundColor = alternateRowBackgroundColor;
    }

    public Color getAlternateRowBackgroundColor() {
        return alternateRowBackgroundColor;
    }

    public void setEnableAlternateRowBackgroundColor(boolean enableAlternateRowBackgroundColor) {
        this.enableAlternateRowBackgroundColor = enableAlternateRowBackgroundColor;
    }

    public boolean isAllowUnselection() { return allowUnselection; }

    public void setAllowUnselection(boolean allowUnselection) { this.allowUnselection = allowUnselection; }

    public boolean isAllowReselection() {
        return allowReselection;
    }

    public void setAllowReselection(boolean allowReselection) {
        this.allowReselection = allowReselection;
    }

    public boolean isEnableAlternateRowBackgroundColor() {
        return enableAlternateRowBackgroundColor;
    }

    /**
     * Example: with 1, rows 0, 2, 4 alternate; with 2, rows 0, 3, 6; with 0, no row does.
     */
    public void setAlternateColorRowCount(int alternateColorRowCount) {
        this.alternateColorRowCount = alternateColorRowCount;
    }

    public int getAlternateColorRowCount() {
        return alternateColorRowCount;
    }

    public void setFilterModel(@Nullable FilterModel f) {
        this.filterModel = f;
    }

    /**
     * Installs a new filter model on each call, so filter state held by a previous one is dropped.
     */
    public void enabledFiltering() {
        filterModel = createFilterModel();
    }

    /**
     * Overridable hook; subclasses can supply a different FilterModel implementation.
     */
    @NotNull
    protected FilterModel createFilterModel() {
        return new PlainTableFilterModel(this);
    }

    @Nullable
    public FilterModel getFilterModel() {
        return filterModel;
    }

    /**
     * Rebuilds the column tree from the current model. Leaves get consecutive indexes in
     * depth-first order across all groups, so a leaf's index equals its position in columns.
     * Example: top elements A (leaf) and G (group with leaves B, C) give A=0, B=1, C=2, topColumns
     * [A, G] and columnsMap entries for A, G, B and C.
     */
    public void reCreateColumns(@Nullable ComponentContext componentContext) {
        topColumns = new ArrayList<>();
        // The previous list is kept only so widths can be copied onto the new columns below.
        List<TableColumn> oldColumns = this.columns;
        columns = new ArrayList<>();
        columnsMap = new HashMap<>();
        // Cached visible lists refer to the old column objects, so they are dropped too.
        visibleColumns.clear();

        /* compile a list of all the config components that need to be rendered */
        List<?> tmpTopColumns = model.getTopColumnElements();
        // With no top elements every structure stays empty, autoLayout is untouched and no widths
        // are copied.
        if (tmpTopColumns.isEmpty()) {
            return;
        }

        // A mutable counter is shared through the recursion so that each new leaf continues
        // numbering from the last one created.
        MutableInt totalColumnCount = new MutableInt(0);
        for (Object topDataColumn : tmpTopColumns) {
            List<?> childColumns = model.getChildColumnElements(topDataColumn);                    
            if (childColumns.isEmpty()) {
                String id = model.getColumnElementId(topDataColumn);
                TableColumn column = createTableColumn(id, totalColumnCount.intValue(), null);
                totalColumnCount.increment();
                columnsMap.put(id, column);
                topColumns.add(column);
                columns.add(column);
            } else {
                TableGroup container = createGroup(topDataColumn, null);
                topColumns.add(container);

                for (Object testDataColumn : childColumns) {
                    createColumns(model.getChildColumnElements(testDataColumn), testDataColumn, container, totalColumnCount);
                }
            }
        }
        // Widths are copied by position, not by id, and only when a context is given and the
        // counts match; setModelInternal passes null, so a new model never inherits widths.
        if (oldColumns != null && componentContext != null) {
            if (oldColumns.size() == columns.size()) {
                for (int i = 0; i < oldColumns.size(); i++) {
                    TableColumn oldColumn = oldColumns.get(i);
                    TableColumn newColumn = columns.get(i);
                    newColumn.setWidth(oldColumn.getWidth(componentContext));
                }
            }
            else {
                // Positions no longer line up with the old columns, so fixed widths are abandoned
                // in favour of automatic layout.
                autoLayout = true;
            }
        }
    }

    /**
     * An empty child list means parentDataColumn is itself a leaf and gets the next index;
     * otherwise it becomes a group, and each child is handled with its own child list, to any
     * depth.
     */
    private void createColumns(@NotNull List<?> testDataColumns, @NotNull Object parentDataColumn, @NotNull ConfigColumnContainer configParentColumn, @NotNull MutableInt totalColumnCount) {
        if (testDataColumns.isEmpty()) {
            String id = model.getColumnElementId(parentDataColumn);
            TableColumn column = createTableColumn(id, totalColumnCount.intValue(), configParentColumn);
            totalColumnCount.increment();
            configParentColumn.addColumn(column);
            columnsMap.put(id, column);
            columns.add(column);
        } else {
            TableGroup container = createGroup(parentDataColumn, configParentColumn);

            for (Object childDataColumn : testDataColumns) {
                List<?> childColumns = model.getChildColumnElements(childDataColumn);
                createColumns(childColumns, childDataColumn, container, totalColumnCount);
            }
        }
    }

    /**
     * Registers the group by id and attaches it to its parent; top-level groups have a null parent
     * and are added to topColumns by reCreateColumns instead.
     */
    @NotNull
    private TableGroup createGroup(@NotNull Object parentDataColumn, @Nullable ConfigColumnContainer configParentColumn) {
        String id = model.getColumnElementId(parentDataColumn);
        TableGroup container = new TableGroup(id, configParentColumn, this);
        if (configParentColumn != null) {
            configParentColumn.addColumn(container);
        }

        columnsMap.put(id, container);
        return container;
    }

    @NotNull
    public List<TableColumn> getColumns() {
        return this.columns;
    }

    public ConfigColumnComponent getColumnComponent(@NotNull String id) {
        return columnsMap.get(id);
    }

    /**
     * Filters columns by visibility once per output type and caches the result; later visibility
     * changes are not seen until resetVisibleColumns or reCreateColumns clears the cache.
     */
    @NotNull
    public List<TableColumn> getVisibleColumns(@NotNull OutputType outputType, @NotNull ComponentContext componentContext) {
        List<TableColumn> currentVisColumns = visibleColumns.get(outputType);
        if (currentVisColumns == null) {

            // filter out the columns that are invisible
            List<TableColumn> tmpList = new ArrayList<>();
            for (TableColumn tableColumn : columns) {
                if (tableColumn.isVisible(outputType, componentContext)) {
                    tmpList.add(tableColumn);
                }
            }

            currentVisColumns = tmpList;
            visibleColumns.put(outputType, currentVisColumns);
        }
        return currentVisColumns;
    }

    public void resetVisibleColumns() {
        visibleColumns.clear();
    }

    /**
     * Looks only one level down: a visible leaf, or a visible element with at least one visible
     * direct child, counts as visible.
     */
    public boolean hasVisibleTableColumns(@NotNull Object colElement, @NotNull OutputType outputType, @NotNull ComponentContext componentContext) {
        String colId = model.getColumnElementId(colElement);
        final ConfigColumnComponent colComponent = getColumnComponent(colId);
        if (colComponent.isVisible(outputType, componentContext)) {  //top-level column
            List<?> kids = model.getChildColumnElements(colElement);
            if (kids.isEmpty()) return true;    //leaf - we're done

            //have a child - test them
            for (Object kid : kids) {
                String id = model.getColumnElementId(kid);
                if (getColumnComponent(id).isVisible(outputType, componentContext)) {
                    return true;    //found a visible child so yes we are
                }
            }
        }

        return false;
    }

    /**
     * Counts visible leaves under the element recursively; a hidden element contributes 0 whatever
     * its children are. Example: visible group with leaves B visible and C hidden gives 1.
     */
    public int getVisibleColumnCount(@NotNull Object columnElement, @NotNull OutputType outputType, @NotNull ComponentContext componentContext) {
        int count = 0;
        String colId = model.getColumnElementId(columnElement);
        if (getColumnComponent(colId).isVisible(outputType, componentContext)) {  //top-level column
            List<?> kids = model.getChildColumnElements(columnElement);
            if (kids.isEmpty()) {
                count++;   //leaf has count of 1
            } else {
                //have a child - get their counts
                for (Object kid : kids) {
                    count += getVisibleColumnCount(kid, outputType, componentContext);
                }
            }
        }
        return count;
    }

    /**
     * Groups and unknown ids give -1, since only data components carry an index.
     */
    public int getColumnIndex(@NotNull String columnId) {
        if (SELECTOR_COLUMN_ID.equals(columnId)) {
            return SELECTOR_COLUMN_INDEX;
        }
        if (columnsMap.containsKey(columnId)) {
            ConfigColumnComponent colElement = getColumnComponent(columnId);
            if (colElement instanceof ConfigColumnDataComponent) {
                return ((ConfigColumnDataComponent) colElement).getIndex();
            }
        }

        return -1;
    }

    /**
     * -1 maps to null; any other index besides the selector sentinel must lie within columns.
     */
    @Nullable
    public String getColumnId(int index) {
        if (SELECTOR_COLUMN_INDEX == index) {
            return SELECTOR_COLUMN_ID;
        }

        if (index != -1) {
            return getColumns().get(index).getId();
        }

        return null;

    }

    @NotNull
    public List<ConfigColumnComponent> getTopColumns() {
        return this.topColumns;
    }

    /**
     * A negative column, such as the selector index, skips the per-column lookup; otherwise a
     * non-null column setting wins over the table-wide cellErrorRenderer.
     */
    public ErrorRenderer getCellErrorRenderer(ComponentContext componentContext, int column) {
        String errorRen = null;

        if (column >= 0) {
            errorRen = columns.get(column).getErrorRenderer();
        }

        if (errorRen == null) {
            errorRen = cellErrorRenderer;
        }

        return RendererManager.getErrorRenderer(componentContext, errorRen, true);
    }

    @NotNull
    public NullRenderer getCellNullRenderer(ComponentContext componentContext, int column) {
        String nullRen = null;

        if (column >= 0) {
            nullRen = columns.get(column).getNullRenderer();
        }

        if (nullRen == null) {
            nullRen = cellNullRenderer;
        }

        return RendererManager.getNullRenderer(componentContext, nullRen, true, false);
    }

    /**
     * Checks the unwrapped model: policy enabled always gives true, auto defers to the inStackMode
     * flag, and any other policy or a model that is not stacked gives false.
     */
    public boolean isInStackMode() {
        TableModel tableModel = getOriginalModel();
        if (tableModel instanceof StackedTableModel) {
            StackModePolicy stackModePolicy = ((StackedTableModel) tableModel).getStackModePolicy();
            if (stackModePolicy == StackModePolicy.enabled) return true;
            if (stackModePolicy == StackModePolicy.auto) return inStackMode;
        }
        return false;
    }

    /**
     * A negative index gives null; unlike the alignment getters there is no table-wide fallback.
     */
    @Nullable
    public Boolean isCellNowrap(int columnIndex, @NotNull ComponentContext componentContext) {
        Boolean nowrap = null;

        if (columnIndex >= 0) {
            TableColumn column = getColumns().get(columnIndex);
            nowrap = column.isCellNowrap();
        }

        return nowrap;
    }

    public String getCellErrorRenderer() {
        return cellErrorRenderer;
    }

    public void setCellErrorRenderer(String cellErrorRenderer) {
        this.cellErrorRenderer = cellErrorRenderer;
    }

    public String getCellNullRenderer() {
        return cellNullRenderer;
    }

    public void setCellNullRenderer(String cellNullRenderer) {
        this.cellNullRenderer = cellNullRenderer;
    }

    public String getErrorRenderer() {
        return errorRenderer;
    }

    public void setErrorRenderer(String errorRenderer) {
        this.errorRenderer = errorRenderer;
    }

    public String getNullRenderer() {
        return nullRenderer;
    }

    public void setNullRenderer(String nullRenderer) {
        this.nullRenderer = nullRenderer;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public boolean isAutoLayout() {
        return autoLayout;
    }

    public void setAutoLayout(boolean autoLayout) {
        this.autoLayout = autoLayout;
    }
    
    public String getTableWidth() {
        return width;
    }

    public Alignment getHeaderAlignment() {
        return headerAlignment;
    }

    public void setHeaderAlignment(Alignment headerAlignment) {
        this.headerAlignment = headerAlignment;
    }

    public Alignment getCellAlignment() {
        return cellAlignment;
    }

    public void setCellAlignment(Alignment cellAlignment) {
        this.cellAlignment = cellAlignment;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public TableFont getHeaderFont() {
        return headerFont;
    }

    public void setHeaderFont(TableFont headerFont) {
        this.headerFont = headerFont;
    }

    public TableFont getCellFont() {
        return cellFont;
    }

    public void setCellFont(TableFont cellFont) {
        this.cellFont = cellFont;
    }

    public boolean isCheckboxVisible() {
        return checkboxVisible;
    }

    public boolean isRadiobuttonVisible() {
        return radiobuttonVisible;
    }

    public void setCheckboxVisible(boolean checkboxVisible) {
        this.checkboxVisible = checkboxVisible;
    }

    public void setRadioButtonVisible(boolean radiobuttonVisible) {
        this.radiobuttonVisible = radiobuttonVisible;
    }

    public void setAllowColumnResizing(boolean allowColumnResizing) {
        this.allowColumnResizing = allowColumnResizing;
    }

    /**
     * Uses the component's own header font if set, otherwise the table header font.
     */
    @Nullable
    public TableFont getHeaderFont(@NotNull String headerId) {
        ConfigColumnComponent colElement = getColumnComponent(headerId);
        TableFont font = colElement.getHeaderFont();
        return (font != null) ? font : getHeaderFont();
    }

    /**
     * Negative indexes, such as the selector column, go straight to the table cell font.
     */
    public TableFont getCellFont(int columnIndex) {
        TableFont font = null;
        if (columnIndex >= 0) {
            TableColumn column = getColumns().get(columnIndex);
            font = column.getCellFont();
        }

        if (font == null) {
            font = getCellFont();
        }

        return font;
    }

    /**
     * The selector column has no config component, so it gets null. Each axis falls back
     * separately: a column alignment that sets only the horizontal value still takes its vertical
     * value from the table default.
     */
    @Nullable
    public String getHeaderVerticalAlignment(@NotNull String headerId) {
        if (SELECTOR_COLUMN_ID.equals(headerId)) {
            return null;
        }

        ConfigColumnComponent colElement = getColumnComponent(headerId);
        Alignment align = colElement.getHeaderAlignment();

        String vAlign = null;
        if (align != null) {
            vAlign = align.getVertical();
        }

        if (vAlign == null) {
            align = getHeaderAlignment();
            if (align != null) {
                vAlign = align.getVertical();
            }
        }
        return vAlign;
    }

    /**
     * Same per-axis fallback as the vertical version, reading the horizontal value.
     */
    @Nullable
    public String getHeaderHorizontalAlignment(@NotNull String headerId) {
        if (SELECTOR_COLUMN_ID.equals(headerId)) {
            return null;
        }

        ConfigColumnComponent colElement = getColumnComponent(headerId);
        Alignment align = colElement.getHeaderAlignment();

        String vAlign = null;
        if (align != null) {
            vAlign = align.getHorizontal();
        }

        if (vAlign == null) {
            align = getHeaderAlignment();
            if (align != null) {
                vAlign = align.getHorizontal();
            }
        }
        return vAlign;
    }

    /**
     * A negative index uses only the table default; a column alignment without a vertical value
     * also falls back to it.
     */
    public String getCellVerticalAlignment(int columnIndex) {
        String vAlign = null;
        if (columnIndex >= 0) {
            TableColumn column = getColumns().get(columnIndex);
            Alignment align = column.getCellAlignment();

            if (align != null) {
                vAlign = align.getVertical();
            }
        }

        if (vAlign == null) {
            Alignment align = getCellAlignment();
            if (align != null) {
                vAlign = align.getVertical();
            }
        }

        return vAlign;
    }

    public String getCellHorizontalAlignment(int columnIndex) {
        String hAlign = null;
        if (columnIndex >= 0) {
            TableColumn column = getColumns().get(columnIndex);
            Alignment align = column.getCellAlignment();

            if (align != null) {
                hAlign = align.getHorizontal();
            }
        }

        if (hAlign == null) {
            Alignment align = getCellAlignment();
            if (align != null) {
                hAlign = align.getHorizontal();
            }
        }

        return hAlign;
    }

    /**
     * Returns the component's own setting with no table-wide default; the selector column gets
     * null.
     */
    @Nullable
    public Boolean isHeaderNowrap(@NotNull String headerId) {
        if (SELECTOR_COLUMN_ID.equals(headerId)) {
            return null;
        }

        return getColumnComponent(headerId).isHeaderNowrap();
    }

    public boolean isRefreshOnRender() {
        return refreshOnRender;
    }

    public void setRefreshOnRender(boolean refreshOnRender) {
        this.refreshOnRender = refreshOnRender;
    }

    /**
     * Each step works on the result of the one before: the model reloads, the filter is reapplied
     * (which may wrap the model), postRefresh drops the old sort indexes and sorts again, and
     * finally the toolbar refreshes.
     */
    public void refreshModel(@NotNull ComponentContext componentContext) throws TableModelException {
        getModel().refresh(componentContext);
        filterIfNeeded(componentContext);
        postRefresh(componentContext);

        if (toolbarModel != null) {
            toolbarModel.refresh(componentContext);
        }
    }

    public void resetSelection(@NotNull ComponentContext componentContext) {
        getTableSelectionModel().resetSelection();
    }

    /**
     * Filters only when the filter model is a TableFilterModel that is set or in search mode; on
     * first use the model is wrapped so that it can be filtered.
     */
    public void filterIfNeeded(@NotNull ComponentContext componentContext) {
        FilterModel fModel = filterModel;
        if (fModel instanceof TableFilterModel) {
            if (fModel.isSet() || (fModel.isSearchMode())) {
                if (!(model instanceof FilterableTableModel)) {
                    setTableExtendedModel(createTableExtendedModel(this.model));
                }
                ((FilterableTableModel) model).filter(componentContext);
            }
        }
    }

    /**
     * Same wrapping as filterIfNeeded, but filters without checking the filter model's state.
     */
    public void forceFilter(@NotNull ComponentContext componentContext) {
        if (!(model instanceof FilterableTableModel)) {
            setTableExtendedModel(createTableExtendedModel(this.model));
        }
        ((FilterableTableModel) model).filter(componentContext);
    }

    /**
     * Rebuilds the columns with a null context, so the new model starts with no widths copied.
     */
    protected void setModelInternal(@NotNull TableModel model) {
        this.model = model;
        reCreateColumns(null);
    }

    /**
     * Swaps the model without rebuilding columns, so the existing column tree and indexes stay as
     * they are.
     */
    public void setTableExtendedModel(@NotNull TableExtendedModel extendedModel) {
        model = extendedModel;
    }

    public void setModel(@NotNull TableModel model) {
        setModelInternal(model);
    }

    /**
     * Always wraps the unwrapped original, so repeated calls never stack wrappers. A
     * FilterTableAdapter is chosen when a filter model exists, otherwise a SortModelAdapter.
     */
    public TableExtendedModel createTableExtendedModel(@NotNull TableModel aModel) {
        if (filterModel != null) {     //we need a filterable model
            if (aModel instanceof TableExtendedModel) {
                aModel = ((TableExtendedModel) aModel).getOriginalModel();
            }

            assert filterModel != null;
            return new FilterTableAdapter(aModel, tableSelectionModel, this);
        } else {
            if (aModel instanceof TableExtendedModel) {
                aModel = ((TableExtendedModel) aModel).getOriginalModel();
            }
            return new SortModelAdapter(aModel, tableSelectionModel);
        }
    }

    /**
     * If the current model is not filterable, a wrapper is created and stored as the model before
     * it is returned.
     */
    @NotNull
    public FilterableTableModel getFilterableTableModel() {
        TableModel extenModel = getModel();
        if (!(this.model instanceof FilterableTableModel)) {
            extenModel = createTableExtendedModel(this.model);
            setTableExtendedModel((TableExtendedModel) extenModel);
        }

        return (FilterableTableModel) extenModel;
    }

    // the undecorated model, without any sorting or filtering wrapper
    @NotNull
    public TableModel getOriginalModel() {
        if (this.model instanceof TableExtendedModel)
            return ((TableExtendedModel) this.model).getOriginalModel();
        else
            return this.model;
    }

    /**
     * Blocks the calling thread until the model reports the cell ready, waiting the tracker's
     * polling interval in seconds between checks on the thread's own monitor. An interrupt
     * restores the interrupt flag and returns early, with the data possibly still not ready.
     */
    public void makeSureCellDataReady(@NotNull ComponentContext componentContext, int row, int col) {
        boolean cellDataReady = getModel().isCellDataReady(componentContext, row, col);
        Thread thread = Thread.currentThread();
        ProgressTracker tracker = getModel().getCellProgressTracker(row, col, componentContext);
        synchronized (thread) {
            while (!cellDataReady) {
                assert tracker != null;
                try {
                    thread.wait(tracker.getPollingInterval() * 1000L);
                } catch (InterruptedException e) {
                    thread.interrupt();
                    return;
                }
                cellDataReady = getModel().isCellDataReady(componentContext, row, col);
            }
        }
    }

    public TableModel getModel() {
        return model;
    }

    /**
     * Scans top-level columns from the end and takes the last one with anything visible; the
     * answer is whether its id equals columnId.
     */
    public boolean isLastTopLevelHeaderInTable(@NotNull String columnId, @NotNull OutputType outputType, @NotNull ComponentContext componentContext) {
        //top-level columns
        for (int i = topColumns.size() - 1; i >= 0; i--) {
            ConfigColumnComponent colComponent = topColumns.get(i);

            Object colElement = model.getColumnElement(colComponent.getId());
            if (hasVisibleTableColumns(colElement, outputType, componentContext)) {
                return columnId.equals(colComponent.getId());
            }
        }
        return false;
    }

    /**
     * Checks only the column's position among its parent's children; columns without a parent give
     * false.
     */
    public boolean isLastVisibleColumnInGroup(int col) {
        TableColumn tableColumn = getColumns().get(col);
        String id = tableColumn.getId();
        ConfigColumnContainer parent = tableColumn.getParentColumn();
        if (parent != null) {
            List<? extends ConfigColumnComponent> kids = parent.getChildren();
            if (kids.get(kids.size() - 1).getId().equals(id)) return true;
        }
        return false;
    }

    /**
     * Mirror of isLastVisibleColumnInGroup for the first child of the parent.
     */
    public boolean isFirstVisibleColumnInGroup(int col) {
        TableColumn tableColumn = getColumns().get(col);
        String id = tableColumn.getId();
        ConfigColumnContainer parent = tableColumn.getParentColumn();
        if (parent != null) {
            List<? extends ConfigColumnComponent> kids = parent.getChildren();
            assert !kids.isEmpty();
            if (kids.get(0).getId().equals(id)) return true;
        }
        return false;
    }

    /**
     * Adds one row when any visible column has a summary value.
     */
    public int getRowCount(@NotNull ComponentContext componentContext, @NotNull OutputType outputType) {
        int modelRowCount = getModel().getRowCount(componentContext);
        if (hasSummaryRow(componentContext, outputType)) modelRowCount++;
        return modelRowCount;
    }

    //returns the visible data columns below the group, in order, descending into nested groups
    @NotNull
    public List<ConfigColumnDataComponent> getColumns(@NotNull ConfigColumnContainer group, @NotNull OutputType outputType, @NotNull ComponentContext componentContext) {
        List<ConfigColumnDataComponent> results = new ArrayList<>();

        List<? extends ConfigColumnComponent> cols = group.getChildren();
        for (ConfigColumnComponent col : cols) {
            if (!col.isVisible(outputType, componentContext)) {
                continue;
            }

            if (col instanceof ConfigColumnDataComponent) {
                // a regular column. Just add it.
                results.add((ConfigColumnDataComponent) col);

            } else {
                // Any child that is not a data component is treated as a container and expanded
                // recursively, keeping left-to-right order.
                results.addAll(getColumns((ConfigColumnContainer) col, outputType, componentContext));
            }
        }

        return results;
    }

    /**
     * The header row count is the deepest chain of visible elements with non-null headers.
     * Example: A has a header, its child B has one and B's child C has none, giving 2; an element
     * without a header adds no row, but its children still count.
     */
    public int getHeaderRowsCount(@NotNull ComponentContext componentContext, @NotNull OutputType outputType) {
        return getHeaderRowCount(componentContext, getModel().getTopColumnElements(), outputType);
    }

    private int getHeaderRowCount(@NotNull ComponentContext componentContext, @NotNull List<?> testColumns, @NotNull OutputType outputType) {
        int deepestLevel = 0;
        for (Object testColumn : testColumns) {
            int currentLevel = 0;

            String colId = getModel().getColumnElementId(testColumn);
            ConfigColumnComponent configColumn = getColumnComponent(colId);
            if (configColumn.isVisible(outputType, componentContext)) {   //don't count them if not visible
                //have header?
                if (getModel().getHeader(componentContext, testColumn) != null) {
                    currentLevel++;
                }

                //have children ? 
                List<?> kids = getModel().getChildColumnElements(testColumn);
                if (!kids.isEmpty()) {                    
                    currentLevel += getHeaderRowCount(componentContext, kids, outputType);
                }
            }

            if (deepestLevel < currentLevel) {
                deepestLevel = currentLevel;
            }
        }
        return deepestLevel;
    }

    //return list model elements at the level specified
    @NotNull
    public List<?> getColumnElements(@NotNull ComponentContext componentContext, int requestedLevel, @NotNull OutputType outputType) {
        List<?> testColumns = getModel().getTopColumnElements();
        return getColumnElements(componentContext, requestedLevel, 0, testColumns, outputType);
    }

    /**
     * Level 0 is the top elements. At the requested level it returns every visible element there
     * if at least one of them has a header, otherwise nothing; above that level it recurses into
     * visible elements only, so hidden subtrees contribute nothing.
     */
    @NotNull
    private List<?> getColumnElements(@NotNull ComponentContext componentContext, int requestedLevel, int currentLevel, @NotNull List<?> testColumns, @NotNull OutputType outputType) {
        List<Object> returnList = new ArrayList<>();

        if (currentLevel == requestedLevel) {
            //return the list - but we need to only return all the elements we will render
            List<Object> tmpList = new ArrayList<>();

            //look for headings at this level
            for (Object testColumn : testColumns) {
                String colId = getModel().getColumnElementId(testColumn);
                if (getColumnComponent(colId).isVisible(outputType, componentContext)) {
                    if (getModel().getHeader(componentContext, testColumn) != null) {
                        tmpList.add(testColumn);
                    }
                }
            }

            if (!tmpList.isEmpty()) {
                //found a heading - so now return all elements at this level
                tmpList.clear();
                for (Object testColumn : testColumns) {
                    String columnId = getModel().getColumnElementId(testColumn);
                    if (getColumnComponent(columnId).isVisible(outputType, componentContext)) {   //only add if visible.
                        tmpList.add(testColumn);
                    }
                }
            }
            returnList.addAll(tmpList);
        } else {
            for (Object testColumn : testColumns) {

                String colId = getModel().getColumnElementId(testColumn);
                if (getColumnComponent(colId).isVisible(outputType, componentContext)) {   //only care if visible.
                    List<?> kids = getModel().getChildColumnElements(testColumn);
                    List<?> requestedColumns = getColumnElements(componentContext, requestedLevel, currentLevel + 1, kids, outputType);
                    returnList.addAll(requestedColumns);
                }
            }
        }

        return returnList;
    }

    /**
     * Looks only at direct visible children, not deeper descendants.
     */
    public boolean hasNonNullHeaders(@NotNull ComponentContext componentContext, @NotNull Object columnElement, @NotNull OutputType outputType) {
        //test the visible children for a header
        List<?> kids = getModel().getChildColumnElements(columnElement);
        for (Object kid : kids) {
            String colId = getModel().getColumnElementId(kid);
            if (getColumnComponent(colId).isVisible(outputType, componentContext)) {   //only care if visible.
                Object header = getModel().getHeader(componentContext, kid);
                if (header != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts visible leaves recursively in the same way as getVisibleColumnCount.
     */
    public int getColumnCount(@NotNull Object testColumn, @NotNull OutputType outputType, @NotNull ComponentContext componentContext) {
        int count = 0;
        String colId = getModel().getColumnElementId(testColumn);
        if (getColumnComponent(colId).isVisible(outputType, componentContext)) {  //top-level column
            List<?> kids = getModel().getChildColumnElements(testColumn);
            if (kids.isEmpty()) {
                count++;   //leaf has count of 1
            } else {
                //have a child - get their counts
                for (Object kid : kids) {
                    count += getColumnCount(kid, outputType, componentContext);
                }
            }
        }
        return count;
    }

    /**
     * Overridable hook for subclasses that need their own TableColumn type.
     */
    @NotNull
    protected TableColumn createTableColumn(@NotNull String id, int column, @Nullable ConfigColumnContainer parentColumn) {
        return new TableColumn(id, column, parentColumn, this);
    }

    /**
     * Clears the wrapper's sort indexes and marks the table unsorted, so later sort() calls return
     * early.
     */
    public void unsort() {
        this.unMapSorting();
        sortColumn = -1;
    }

    /**
     * Out-of-range or non-sortable columns return without touching the model, while the selector
     * column is always sorted. The model is wrapped if needed, and sorting runs only when the
     * wrapper is not already sorted, so repeated calls reuse the result until unMapSorting resets
     * it.
     */
    public void sort(@NotNull ComponentContext componentContext) {
        if (sortColumn != SELECTOR_COLUMN_INDEX) {
            if (sortColumn < 0 || sortColumn > getColumns().size() - 1) {
                return;
            }

            if (!getColumns().get(sortColumn).isSortable()) {
                return;
            }
        }

        if (!(model instanceof TableExtendedModel)) {
            TableExtendedModel extendedModel = createTableExtendedModel(model);
            setTableExtendedModel(extendedModel);
        }

        if (!((TableExtendedModel) model).isSorted()) {
            RowComparator comp = createComparator(componentContext, sortColumn, currentSortOrder);
            ((TableExtendedModel) model).sort(comp, componentContext);
        }
        // Sort positions may have changed, so the cached colour runs are invalid.
        lastComputedColourRow = -1;
    }

    /**
     * Example: column 2 with key columns [2, 5], column 2 configured ASCENDING and column 5
     * configured DESCENDING. Requesting DESCENDING sets reverse, so column 2 sorts DESCENDING and
     * column 5 flips to ASCENDING. Secondary keys keep their relation to the primary, and selector
     * keys always use selectorColumnSortOrder.
     */
    @NotNull
    public RowComparator createComparator(@NotNull ComponentContext componentContext, int sColumn, @NotNull SortOrder sortOrder) {
    	int keyColumns[];

        SortOrder configredSortOrder;

        if (sColumn == SELECTOR_COLUMN_INDEX) {
            keyColumns = selectorColumnKeyColumns;
            configredSortOrder = selectorColumnSortOrder;
        } else {
            keyColumns = getColumns().get(sColumn).getKeyColumns();
            configredSortOrder = getColumns().get(sColumn).getSortOrder();
        }

        // Reverse means the requested order differs from the sort column's configured order.
        boolean reverseSortOrder = sortOrder != configredSortOrder;

        SortOrder[] sortOrders = new SortOrder[keyColumns.length];
        for (int i = 0; i < keyColumns.length; i++) {
            int columnIndex = keyColumns[i];

            if (columnIndex == SELECTOR_COLUMN_INDEX) {
                sortOrders[i] = selectorColumnSortOrder;
            } else if (columnIndex == sColumn) {
                sortOrders[i] = sortOrder;
            } else {
                sortOrders[i] = getColumns().get(columnIndex).getSortOrder();

                if (reverseSortOrder) {
                    sortOrders[i] = getOppositeSortOrder(sortOrders[i]);
                }
            }
        }

        SortComparator comparator = new SortComparator();
        comparator.init(keyColumns, sortOrders);
        return comparator;
    }

    public boolean isAllowColumnResizing(@NotNull ComponentContext componentContext) {
    	return allowColumnResizing;
    }

    /**
     * Returns whether the order changed; only the colour cache is reset here, since getSortedRow
     * and getUnsortedRow pass the current order to the wrapper.
     */
    public boolean setCurrentSortOrder(@NotNull SortOrder newSortOrder) {
        boolean madeChange = false;

        if (currentSortOrder != newSortOrder) {
            lastComputedColourRow = -1;
            currentSortOrder = newSortOrder;
            madeChange = true;
        }

        return madeChange;
    }

    @NotNull
    public SortOrder getCurrentSortOrder() {
        return currentSortOrder;
    }

    @NotNull
    public SortOrder getOppositeSortOrder(SortOrder sortOrder) {
        return sortOrder == SortOrder.ASCENDING ? SortOrder.DESCENDING : SortOrder.ASCENDING;
    }

    /**
     * Sort indexes are dropped only on a real change, so setting the same column again keeps the
     * current sort.
     */
    public void setSortColumn(int sortColumn) {
        if (this.sortColumn != sortColumn) {
            this.sortColumn = sortColumn;
            this.unMapSorting();
        }
    }

    /**
     * Resets the wrapper's sort indexes so the next sort() rebuilds them; with no wrapper only the
     * colour cache is reset.
     */
    public void unMapSorting() {
        if (model instanceof TableExtendedModel) {
            ((TableExtendedModel) model).resetSortIndexes();
        }

        lastComputedColourRow = -1;
    }

    /**
     * Affects only the current columns; columns created by a later reCreateColumns are not
     * changed.
     */
    public void setSortable(boolean sortable) {
        for (TableColumn tableColumn : columns) {
            tableColumn.setSortable(sortable);
        }
    }

    public int getSortColumn() {
        return sortColumn;
    }

    /**
     * Maps a model row to its display position; without a wrapper the mapping is the identity.
     */
    public int getSortedRow(int row) {
        if (!(model instanceof TableExtendedModel)) {
            return row;
        }

        return ((TableExtendedModel) model).getSortedRow(row, currentSortOrder);
    }

    /**
     * Inverse of getSortedRow: a display position back to the model row.
     */
    public int getUnsortedRow(int sortedRow) {
        if (!(model instanceof TableExtendedModel)) {
            return sortedRow;
        }

        return ((TableExtendedModel) model).getUnsortedRow(sortedRow, currentSortOrder);
    }

    public boolean isSelectorColumnSortable() {
        return selectorColumnSortable;
    }

    public void setSelectorColumnSortable(boolean selectorColumnSortable) {
        this.selectorColumnSortable = selectorColumnSortable;
    }

    public SortOrder getSelectorColumnSortOrder() {
        return selectorColumnSortOrder;
    }

    public void setSelectorColumnSortOrder(SortOrder selectorColumnSortOrder) {
        this.selectorColumnSortOrder = selectorColumnSortOrder;
    }

    /**
     * Stores the caller's array itself, so later changes to that array affect selector sorting.
     */
    public void setSelectorColumnKeyColumns(int[] selectorColumnKeyColumns) {
        this.selectorColumnKeyColumns = selectorColumnKeyColumns;
    }

    public void resetSelectorColumnKeyColumns() {
        this.selectorColumnKeyColumns = new int[]{SELECTOR_COLUMN_INDEX};
    }

    /**
     * True only when spanning is enabled and more than one column is visible, counted for ajax
     * output whatever output is being rendered.
     */
    public boolean isSpanSortedCells(@NotNull ComponentContext componentContext) {
        return spanSortedCells && (getVisibleColumns(OutputType.ajax, componentContext).size() > 1);
    }

    /**
     * Ignores row and column and returns the table-wide answer.
     */
    public boolean isSpanSortedCells(@NotNull ComponentContext componentContext, int row, int column) {
        return isSpanSortedCells(componentContext);
    }

    public void setSpanSortedCells(boolean spanSortedCells) {
        this.spanSortedCells = spanSortedCells;
    }

    public boolean isColorGroupSortedCells() {
        return colorGroupSortedCells;
    }

    public void setColorGroupSortedCells(boolean colorGroupSortedCells) {
        this.colorGroupSortedCells = colorGroupSortedCells;
    }

    /**
     * Drops the old sort indexes before sorting, since sort() skips a model that already reports
     * itself sorted.
     */
    public void postRefresh(@NotNull ComponentContext componentContext) {
        //reapply the sorting after a refresh
        this.unMapSorting();
        this.sort(componentContext);
    }

    /**
     * The cached colour array is used only when a sort column is set and either spanning or colour
     * grouping is on; otherwise rows follow the modulo pattern.
     */
    private boolean manageAlternateBackgrounds(@NotNull ComponentContext componentContext) {
        return (getSortColumn() != -1) && (isSpanSortedCells(componentContext) || isColorGroupSortedCells());
    }

    /**
     * In grouped mode the flag comes from alternateColors, indexed by display position, and the
     * row must already be computed by getSpanRowCount or setLastRow, otherwise this throws.
     */
    public boolean isAlternateRow(int row, @NotNull ComponentContext componentContext) {
        boolean result;

        if (manageAlternateBackgrounds(componentContext)) {
            if (row > lastComputedColourRow) {
                throw new IllegalStateException("TableState.isAlternateRow() must be called after getSpanRowCount()");
            } else {
                result = alternateColors[row];
            }
        } else {
            // Example: count 1 gives true for rows 0, 2, 4; a count of 0 gives false for every
            // row.
            result = (getAlternateColorRowCount() != 0) && ((row % (getAlternateColorRowCount() + 1)) == 0);
        }

        return result;
    }

    /**
     * Returns how many rows a cell spans: 1 outside the sort column or when neither option is on,
     * n at the start of a run of n equal values, and 0 for rows already covered. The counter
     * carries over between calls, so rows must be requested in display order. Example: values x,
     * x, x, y give 3, 0, 0, then a new span at y.
     */
    public <T extends ComponentContext> int getSpanRowCount(int row, int col, @NotNull T componentContext, @NotNull CellValueRenderHelper<T> helper) throws IOException {
        if (manageAlternateBackgrounds(componentContext)) {
            if (row > lastComputedColourRow) {
                reBuildAlternateColours(componentContext, row, col, helper);
            }
        }

        boolean spanCol = (isSpanSortedCells(componentContext, row, col));
        if (!spanCol && !isColorGroupSortedCells()) {
            return 1;
        }

        if (col != getSortColumn()) {
            return 1;
        }

        int returnValue;
        // A count of 1 or less means the previous span is used up, so this row starts a new run.
        if (spanRowCurrentCount <= 1) {
            String value = getRenderedCellValue(componentContext, row, col, helper);
            // Without setLastRow there is no bound to scan to, so no span is computed.
            if (lastRow == 0) {
                return 1;
            }

            // Example: lastRow 10 and sorted position 3 allow at most 6 following rows to be
            // compared.
            int sortedRowRemainingCount = lastRow - getSortedRow(row) - 1;
            spanRowCurrentCount = getDuplicateValueRowCount(value, componentContext, col, row, sortedRowRemainingCount, helper);

            returnValue = spanRowCurrentCount;
        } else {
            spanRowCurrentCount--;
            returnValue = 0;        // means that the row is already rendered so don't render again!
        }

        // With colour grouping only, the counter is still kept up to date, but no real span is
        // reported.
        return !spanCol ? 1 : returnValue;
    }

    /**
     * Walks display positions from the last computed one up to row, one run of equal rendered
     * values in col at a time. The first run is not alternate and each later run takes the
     * opposite of the previous run. Example: a, a, b, c, c gives false, false, true, false, false.
     * The computed range may go past row to the end of a run.
     */
    private <T extends ComponentContext> void reBuildAlternateColours(@NotNull T componentContext, int row, int col, @NotNull CellValueRenderHelper<T> helper) throws IOException {
        int rowCount = getModel().getRowCount(componentContext);

        // The array is allocated only when starting from scratch, sized to the model's row count.
        if (lastComputedColourRow == -1) {
            alternateColors = new boolean[rowCount];
        }

        while (lastComputedColourRow < row) {
            // The opposite of the previous position's flag, and false for the first position.
            boolean isAlt = lastComputedColourRow > -1 && !alternateColors[lastComputedColourRow];
            lastComputedColourRow++;

            int raw_row = getUnsortedRow(lastComputedColourRow);

            String value = getRenderedCellValue(componentContext, raw_row, col, helper);
            // Bounds the equal-value scan to the rows left in the table after this position.
            int num_rows = rowCount - lastComputedColourRow - 1;
            int rows = getDuplicateValueRowCount(value, componentContext, col, raw_row, num_rows, helper);
            for (int i = 0; i < rows; i++) {
                alternateColors[lastComputedColourRow + i] = isAlt;
            }
            // Jumps to the run's last position; the next pass steps past it.
            lastComputedColourRow += (rows - 1);
        }
    }

    /**
     * Counts startRow plus the following rows in display order whose rendered text equals
     * cellValue, checking at most rowCount more rows. The result is always at least 1, and values
     * that render to the same text are grouped together.
     */
    private <T extends ComponentContext> int getDuplicateValueRowCount(String cellValue, @NotNull T componentContext, int col, int startRow, int rowCount, @NotNull CellValueRenderHelper<T> helper) throws IOException {
        int duplicateRowCount = 1;
        int row = startRow;

        for (int counter = 0; counter < rowCount; counter++) {
            row = getNextRow(row);
            String curr_value = getRenderedCellValue(componentContext, row, col, helper);

            if (!curr_value.equals(cellValue)) {
                break;
            }

            duplicateRowCount++;
        }

        return duplicateRowCount;
    }

    /**
     * Moves to the next display position and returns the model row there.
     */
    private int getNextRow(int row) {
        int sortedIndex = getSortedRow(row);
        sortedIndex++;
        return getUnsortedRow(sortedIndex);
    }

    @NotNull
    private static <T extends ComponentContext> String getRenderedCellValue(@NotNull T componentContext, int row, int col, @NotNull CellValueRenderHelper<T> helper) throws IOException {
        return helper.getRenderedCellValue(componentContext, row, col);
    }

    /**
     * Records the span bound and, in grouped mode, computes colours up to the last row in advance,
     * so isAlternateRow can answer for every row before it.
     */
    public <T extends ComponentContext> void setLastRow(@NotNull T renderContext, int last, @NotNull CellValueRenderHelper<T> helper) throws IOException {
        lastRow = last;

        if (manageAlternateBackgrounds(renderContext)) {
            if ((last - 1) > lastComputedColourRow) { //only compute the rows not yet computed
                reBuildAlternateColours(renderContext, last - 1, getSortColumn(), helper);
            }
        }
    }
}
