/*
 * Turns a configured list of row objects and column definitions into table cells, headers, labels,
 * tooltips, column maxima and stack-mode settings, evaluating each configured runtime value
 * against a shared component context. Before any evaluation, updateDynamicContext writes the
 * current row, row index, alpha index and iterator column object into that context, so expressions
 * see the cell being computed. Cell results are cached in several maps keyed by (row object,
 * column index) and held through soft references, and a per-cell progress tracker can hold back
 * evaluation until it reports completion. The expected order is refreshConfiguration, then
 * refresh, which calls reset to rebuild the caches, then the lookups. Calling keepCellTrackers
 * before a refresh keeps the running trackers across that one reset.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.components.renderer.basic.RendererUtils;
import com.raldaro.wcf.components.util.AlphaIndex;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromView;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.renderers.NumberUnitRenderer;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.PercentageProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.progress.UndeterminedProgressTracker;
import com.raldaro.wcf.portal.components.filter2.FilterModel;
import com.raldaro.wcf.portal.components.table.StackModePolicy;
import com.raldaro.wcf.portal.components.table.StackedTableModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableRenderConfigException;
import com.raldaro.wcf.portal.components.table.TableUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves both the row/column table interface and the stacked-table interface from one
 * viewComponent configuration; the stack-mode getters read a "stackModeConfiguration" sub-object
 * on every call.
 */
public class TreeConfigTableModel implements TableViewComponentModel, StackedTableModel
{
    private static final Log LOG = LogFactory.getLog(TreeConfigTableModel.class);

    private static final String ROWS_PROPERTY = "rows";
    private static final String USE_IMPLICIT_HEADERS_PROPERTY = "useImplicitHeaders";
    private static final String IMPLICIT_HEADERS_SHOW_UNITS_PROPERTY = "implicitHeadersShowUnits";

    /**
     * Two-way map from 0-based row index (Integer) to row object, which lets getRowAt and
     * getRowIndexOf both run as lookups; because it is bidirectional, each row object may occur
     * only once, which refresh ensures by de-duplicating.
     */
    @NotNull
    private final DualHashBidiMap rows = new DualHashBidiMap();

    /**
     * Rendering-value cache, used when a column has "renderValue"; keyed by the row object rather
     * than its position, with soft references so the collector may drop entries, which
     * getCachedValue then recomputes.
     */
    protected Map<Pair<Object, Integer>, SoftReference<DataPoint>> cachedCellValues = new HashMap<Pair<Object, Integer>, SoftReference<DataPoint>>();
    /**
     * Cache for the "exportValue" expression; only filled when a column configures that property.
     */
    private Map<Pair<Object, Integer>, SoftReference<DataPoint>> cachedExportCellValues = new HashMap<Pair<Object, Integer>, SoftReference<DataPoint>>();
    /**
     * Cache for per-cell "tooltip" expressions; columns without one fall back to the rendering
     * value and its cache.
     */
    private Map<Pair<Object, Integer>, SoftReference<DataPoint>> cachedCellTooltips = new HashMap<Pair<Object, Integer>, SoftReference<DataPoint>>();
    /**
     * Cache for the column "value" expression; getValueAt also reads it for columns with no
     * "renderValue", so sorting and display share these entries.
     */
    protected Map<Pair<Object, Integer>, SoftReference<DataPoint>> cachedSortCellValues = new HashMap<Pair<Object, Integer>, SoftReference<DataPoint>>();
    /**
     * Progress trackers per (row object, column index), held strongly; reset cancels and clears
     * them unless keepCellTrackers was called.
     */
    private final Map<Pair<Object, Integer>, ProgressTracker> cellTrackers = new HashMap<Pair<Object, Integer>, ProgressTracker>();

    /**
     * Column indices whose "prepareForSorting" property was evaluated without error; cleared on
     * each refresh so preparation runs again for the new rows.
     */
    private final Set<Integer> inspectedColumns = new HashSet<Integer>();

    /**
     * Header caches are keyed by element id and the summary cache by column index; all three are
     * created only in reset, so reset (via refresh) has to run before any header or summary
     * lookup.
     */
    private Map<String, DataPoint> cachedHeaderValues;
    private Map<String, DataPoint> cachedHeaderTooltips;
    private Map<Integer, DataPoint> cachedSummaryRowValues;

    // Calculated upon a call to getColumnMax(column) :
    private double[] columnMaxes;
    /**
     * Maxima and totals per column index; NaN marks a column not yet computed, and refresh sets
     * both arrays to null so they are rebuilt at the next size.
     */
    private double[] columnMaxTotals;

    /**
     * Set by refreshConfiguration when any column has an "iterator"; refresh then rebuilds the
     * columns with a real context.
     */
    private boolean columnIteratorExist;

    /**
     * One-shot flag: the next reset reads it, keeps the trackers, and sets it back to false.
     */
    private boolean keepCellTrackers;

    protected BaseRowTable viewComponent;
    protected TableViewComponentModelSupport modelSupport;

    public TreeConfigTableModel(BaseRowTable viewComponent)
    {
        // The model and its column support both read the same viewComponent configuration, so any
        // change there shows up on the next refresh.
        this.viewComponent = viewComponent;
        this.modelSupport = new TableViewComponentModelSupport(viewComponent);
    }

    @Override
    @NotNull
    public List<ConfigDataObject> getColumns()
    {
        return this.modelSupport.getColumns();
    }

    @Override
    public boolean isSelectable(@NotNull ComponentContext componentContext, int row)
    {
        // Exposes the row to the "isRowSelectable" expression; an out-of-range index puts a null
        // currentRow into the context.
        Object currentRow = rows.get(row);
        updateDynamicContext(currentRow, componentContext, row, null, null);
        try
        {
            return PropertyAccessor.getBoolean(componentContext, viewComponent.getConfiguration(), "isRowSelectable");
        }
        catch (RuntimeValueException e)
        {
            LOG.error("error evaluating 'isRowSelectable' property. " + e.toString());
            // An evaluation error leaves the row selectable rather than locking it.
            return true;
        }
    }

    public void refreshConfiguration()
    {
        ConfigDataObject configuration = viewComponent.getConfiguration();
        // Reset before scanning so that removing the last iterator column from the configuration
        // clears the flag.
        columnIteratorExist = false;
        modelSupport.getIteratorColumnObjects().clear();
        modelSupport.clearColumns();

        // if iterator exists in at least one column, we can't initColumns now because we need an appropriate contextObject (which we don't have now).
        List<ConfigDataObject> columnList = configuration.getList("columns");
        // Stops at the first column with an "iterator"; one such column is enough to defer column
        // building to refresh.
        for (ConfigDataObject columnDO : columnList)
        {
            if (columnDO.get("iterator") != null)
            {
                columnIteratorExist = true;
                break;
            }
        }

        if (!columnIteratorExist)
        {
            try
            {
                // A null context is passed because no column here depends on iterator objects.
                modelSupport.initColumns(null, configuration);
            }
            catch (TableModelException e)
            {
                // A TableModelException is wrapped unchecked because this method declares no
                // checked exceptions.
                throw new IllegalStateException(e);
            }
            catch (RuntimeValueException e)
            {
                LOG.error(e);
                assert false;
            }
        }
    }

    /**
     * @return whether at least one column is configured with an iterator
     */
    public boolean isColumnIteratorExist()
    {
        return columnIteratorExist;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) throws TableModelException
    {
        // Caches and trackers are dropped first, so no entry keyed by an old row object or old
        // column index outlives the new data.
        reset();

        rows.clear();
        columnMaxes = null;
        columnMaxTotals = null;

        inspectedColumns.clear();

        ConfigDataObject configuration = viewComponent.getConfiguration();
        try
        {
            // -1 is a sentinel; it is compared only when columnIteratorExist is true, where it is
            // replaced by the real count.
            int oldColumnNumber = -1;
            if (columnIteratorExist)
            {
                modelSupport.getIteratorColumnObjects().clear();
                // The count is read before clearColumns, because getColumns reflects the cleared
                // list afterwards.
                oldColumnNumber = getColumns().size();
                modelSupport.clearColumns();
                modelSupport.initColumns(componentContext, configuration);

                // Done after initColumns so the view configuration and table state line up with
                // the columns the iterator just produced.
                TableViewComponentUtils.refreshColumnConfiguration(viewComponent, componentContext);
                // refresh columns configuration in the tableState, so that columnsConfig will match the columns in the model.
                ((VCTableState)viewComponent.tableState).refreshColumnsConfiguration();
            }

            // recreate filter only if we had iterator exist and the number of columns have changed:
            boolean recreateFilters = columnIteratorExist && oldColumnNumber != getColumns().size();
            if (recreateFilters)
            {
                FilterModel fModel = viewComponent.getTableState().getFilterModel();
                if (fModel != null)
                {
                    fModel.clearFilter();
                }
            }

            // "rows" is required to be a runtime value; it is evaluated against the caller's
            // context.
            RuntimeValue rowsRV = (RuntimeValue) configuration.get(ROWS_PROPERTY);
            assert rowsRV != null;

            List<Object> tempList = TableUtils.convertToList(rowsRV, componentContext);
            // Insertion-ordered set: it keeps the first occurrence of each row object and drops
            // later duplicates, which the bidirectional row map could not hold.
            Set<Object> tempSet = new LinkedHashSet<Object>();
            boolean foundNullValues = false;
            // Example: [a, null, b, a] gives rows {0:a, 1:b} and logs one warning about the
            // skipped null.
            for (Object item : tempList)
            {
                if (item != null)
                {
                    tempSet.add(item);
                }
                else
                {
                    foundNullValues = true;
                }
            }
            if (foundNullValues)
            {
                LOG.warn(LogUtils.addViewAndUserToMessage("Some null values were found in the list of objects for " +
                        ROWS_PROPERTY + " property. They were ignored"));

            }

            // Indices are dense and 0-based in the set's iteration order, matching getRowCount and
            // getRowAt.
            int index = 0;
            for (Object item : tempSet)
            {
                rows.put(index, item);
                index++;
            }
        }
        catch (RuntimeValueException e)
        {
            // Any evaluation failure in column building or in the rows expression surfaces as the
            // model's checked exception.
            throw new TableModelException(e);
        }
    }

    /**
     * This is called when refresh is called - clears the caches.
     * If a caller wants to keep the cell trackers (until the next refresh) he should call keepCellTrackers.
     */
    @Override
    public void reset()
    {
        // The flag is consumed here, so trackers survive only one reset.
        if (keepCellTrackers)
        {
            keepCellTrackers = false;
        }
        else
        {
            // Cancelling before clearing stops running work that nothing would reach once the map
            // is emptied.
            suspendCellTrackers();
            cellTrackers.clear();
        }
        // New map instances replace the old ones, so a reference obtained from a field before this
        // call still sees the old entries.
        cachedCellValues = new HashMap<Pair<Object, Integer>, SoftReference<DataPoint>>();
        cachedExportCellValues = new HashMap<Pair<Object, Integer>, SoftReference<DataPoint>>();
        cachedCellTooltips = new HashMap<Pair<Object, Integer>, SoftReference<DataPoint>>();
        cachedSortCellValues = new HashMap<Pair<Object, Integer>, SoftReference<DataPoint>>();

        // The summary and header maps are first created here, so these lookups depend on reset
        // having run.
        cachedSummaryRowValues = new HashMap<Integer, DataPoint>();
        cachedHeaderValues = new HashMap<String, DataPoint>();
        cachedHeaderTooltips = new HashMap<String, DataPoint>();
    }

    /**
     * Cancels all cell trackers that are cancellable.
     */
    public void suspendCellTrackers()
    {
        // Trackers that do not implement Cancellable are left running; the map itself is not
        // cleared here.
        for (ProgressTracker tracker : cellTrackers.values())
        {
            if (tracker instanceof Cancellable)
            {
                ((Cancellable)tracker).cancel(Cancellable.Origin.system);
            }
        }
    }

    @Override
    public int getRowCount(@NotNull ComponentContext componentContext)
    {
        // The context is not used; the count is the size of the row map built in the last refresh.
        return rows.size();
    }

    @Override
    @Nullable
    public Object getRowAt(int row)
    {
        // Returns null for an index with no row, as the map lookup finds no key.
        return rows.get(row);
    }

    @Override
    public int getRowIndexOf(@NotNull Object rowObject)
    {
       // Reverse lookup by the row object's equals/hashCode; -1 when the object is not among the
       // current rows.
       Integer index = (Integer)rows.getKey(rowObject);
       if (index != null)
       {
           return index;
       }
       return -1;
    }


    @Override
    @Nullable
    public String getColumnRenderer(int columnIndex)
    {
        // Uses "renderValue" if set, else the column value, matching the expression that
        // getValueAt evaluates.
        RuntimeValue value = getRenderColumnRv(columnIndex);
        return (value != null ? value.getRendererId() : null);
    }

    @Override
    public double getColumnMax(int column, @NotNull ComponentContext componentContext) throws TableRenderConfigException
    {
        // A negative index returns 0 without touching the maxima arrays.
        if (column < 0)
        {
            return 0;
        }
        // Fills in the arrays for this column if needed, so the read below sees a computed value.
        this.calcColumnMaxes(column, componentContext);
        return this.columnMaxes[column];
    }

    @Override
    public double getColumnMaxTotal(int column, @NotNull ComponentContext componentContext) throws TableRenderConfigException
    {
        if (column < 0)
        {
            return 0;
        }
        this.calcColumnMaxes(column, componentContext);
        return this.columnMaxTotals[column];
    }

    /**
     * Picks the header by the column's "header" property: a literal string, an evaluated runtime
     * value, or, with useImplicitHeaders on, a name derived from the data; otherwise it returns
     * null.
     */
    @Nullable
    private DataPoint getColumnHeader(@NotNull ComponentContext componentContext, @NotNull VCColumnElement column)
    {
        ConfigDataObject configuration = viewComponent.getConfiguration();

        int columnIndex = column.getIndex();
        String colId = column.getId();

        DataPoint dataPoint = null;
        ConfigDataObject cdo = modelSupport.getColumns().get(columnIndex);
        Object header = cdo.get("header");
        if (header instanceof String)
        {
            dataPoint = new SimpleDataPoint(header);
        }
        else if (header instanceof RuntimeValue)
        {
            RuntimeValue rv = (RuntimeValue)header;
            // Row index -1 leaves currentRowIndex untouched, and the column id sets currentColumn
            // when the column came from an iterator.
            updateDynamicContext(null, componentContext, -1, colId, null);
            dataPoint = rv.getDataPoint(componentContext);
        }
        else
        {
            boolean useImplicitHeaders = configuration.getBoolean(USE_IMPLICIT_HEADERS_PROPERTY);
            if (useImplicitHeaders)
            {
                RuntimeValue rv = column.getValue();
                String propertyName = null;
                // With no rows, the name comes from the property metadata of the column's value
                // expression; otherwise it comes from the first row's cell.
                if (rv != null && getRowCount(componentContext) <= 0)
                {
                        View view = componentContext.getView();
                        assert view != null;
                        ValueMetaData metaData = rv.getMetaData(componentContext, new ProviderFromView(view), false);
                        Property prop = metaData.getProperty();
                        if (prop != null)
                        {
                            propertyName = prop.getName(componentContext.getLocale());
                            if (configuration.getBoolean(IMPLICIT_HEADERS_SHOW_UNITS_PROPERTY))
                            {
                                DataObject unit = metaData.getUnit();
                                String unitName = TableViewComponentUtils.getUnitName(unit, componentContext);
                                if (StringUtils.isNotEmpty(unitName))
                                {
                                    // Example: property name "Latency" with unit name "ms" becomes
                                    // "Latency (ms)"; an empty unit name leaves "Latency" alone.
                                    propertyName += " (" + unitName + ')';
                                }
                            }
                        }
                    }
                else
                {
                    // take the implicit header from the first row
                    Object currentRow = rows.get(0);
                    // Row 0 is placed in the context so the value expression evaluates as it would
                    // for the first data row.
                    updateDynamicContext(currentRow, componentContext, 0, colId, null);
                    DataPoint tmpDataPoint = getImpliciteHeaderDataPoint(componentContext, columnIndex);
                    // The header text is the results label of that cell's data point, not its
                    // value.
                    propertyName = tmpDataPoint.getResultsLabel(componentContext);
                    if (propertyName != null && configuration.getBoolean(IMPLICIT_HEADERS_SHOW_UNITS_PROPERTY))
                    {
                        String unitName = TableViewComponentUtils.getUnitName(this, columnIndex, tmpDataPoint, null, componentContext);
                        if (StringUtils.isNotEmpty(unitName))
                        {
                            propertyName += " (" + unitName + ')';
                        }
                    }
                }
                // The implicit name is wrapped as a literal data point, even when it is null.
                dataPoint = new SimpleDataPoint(propertyName);
            }
        }
        return dataPoint;
    }

    /**
     * Default for the implicit header source: cell (0, col) through getValueAt, so it uses and
     * fills the same rendering cache; subclasses may override it.
     */
    @NotNull
    protected DataPoint getImpliciteHeaderDataPoint(@NotNull ComponentContext componentContext, int col)
    {
        // default implementation will take implicit header from the first row
        return getValueAt(componentContext, 0, col);
    }

    /**
     * @return the header used for printouts and CSV export.
     */
    @Nullable
    public DataPoint getCsvColumnLabel(@NotNull Object columnElement, @NotNull ComponentContext componentContext)
    {
        Object label = ((VCElement)columnElement).getConfigDataObject().get("csvColumnLabel");
        if (label != null)
        {
            if (label instanceof RuntimeValue)
            {
                String colId = ((VCElement) columnElement).getId();
                updateDynamicContext(null, componentContext, -1, colId, null);
                return ((RuntimeValue)label).getDataPoint(componentContext);
            }
            return new SimpleDataPoint(label);
        }
        return getColumnLabel(columnElement, componentContext);
    }

    /**
     * @return the header used in 'select columns' panel, and for table header if there are short labels
     */
    @Override
    @Nullable
    public DataPoint getColumnLabel(@NotNull Object columnElement, @NotNull ComponentContext componentContext)
    {
        if (columnElement instanceof VCGroupElement)
        {
            return ((VCGroupElement)columnElement).getHeaderLabel(componentContext);
        }
        if (columnElement instanceof VCColumnElement)
        {
            int index = ((VCColumnElement)columnElement).getIndex();
            Object label = modelSupport.getColumns().get(index).get("label");
            if (label == null)
            {
                return getHeader(componentContext, columnElement);
            }
            if (label instanceof RuntimeValue)
            {
                String colId = ((VCColumnElement) columnElement).getId();
                updateDynamicContext(null, componentContext, -1, colId, null);
                return ((RuntimeValue)label).getDataPoint(componentContext);
            }
            return new SimpleDataPoint(label);
        }
        assert false;
        return null;
    }

    /**
     * @return the header can be used for modelledFilters (<div:filter ...>)
     */
    @Override
    @Nullable
    public DataPoint getColumnFilterLabel(Object columnElement, @NotNull ComponentContext componentContext)
    {
        if (columnElement instanceof VCColumnElement)
        {
            int index = ((VCColumnElement) columnElement).getIndex();
            Object label = modelSupport.getColumns().get(index).get("filterLabel");
            if (label == null)
            {
                return getColumnLabel(columnElement, componentContext);
            }
            if (label instanceof RuntimeValue)
            {
                String colId = ((VCColumnElement) columnElement).getId();
                updateDynamicContext(null, componentContext, -1, colId, null);
                return ((RuntimeValue) label).getDataPoint(componentContext);
            }
            return new SimpleDataPoint(label);
        }
        assert false;
        return null;
    }

    @Override
    @Nullable
    public DataPoint getColumnDescription(VCColumnElement column, @NotNull ComponentContext componentContext)
    {
        RuntimeValue description = (RuntimeValue) column.getConfigDataObject().get("description");
        if (description != null)
        {
            return description.getDataPoint(componentContext);
        }

        View view = componentContext.getView();
        assert view != null;
        // Metadata is resolved through the view's provider, so a view is required here.
        ValueMetaData metaData = column.getValue().getMetaData(componentContext, new ProviderFromView(view), false);
        Property property = metaData.getProperty();
        if (property != null)
        {
            String name = property.getDescription(componentContext.getLocale());
            return new SimpleDataPoint(name);
        }
        return null;
    }


    @Override
    @Nullable
    public Object getValueForSortingAt(@NotNull ComponentContext componentContext, int row, int column)
    {
        TmpPair pair = getPairForSorting(column);
        DataPoint dp = getCachedValue(componentContext, pair.getMap(), pair.getRv(), row, column);
        if (dp.getException() != null)
        {
            LOG.error("error evaluating rv for 'value' property", dp.getException());
            return null;
        }
        else
        {
            return dp.getValue(componentContext);
        }
    }

    /**
     * Binds the sort cache to the column's "value" expression.
     */
    @NotNull
    private TmpPair getPairForSorting(int column)
    {
        VCColumnElement element = modelSupport.getColumn(column);
        return new TmpPair(cachedSortCellValues, element.getValue());
    }

    /**
     * @return a DataPoint from the cell in the requested coordinates
     */
    @Override
    @NotNull
    public DataPoint getValueAt(@NotNull ComponentContext componentContext, int row, int column)
    {
        TmpPair pair = getPairForRendering(column);
        return getCachedValue(componentContext, pair.getMap(), pair.getRv(), row, column);
    }

    /**
     * "renderValue" has priority; otherwise the sort pair is returned, cache included.
     */
    @NotNull
    private TmpPair getPairForRendering(int column)
    {
        RuntimeValue cellRv = (RuntimeValue)modelSupport.getColumns().get(column).get("renderValue");
        if (cellRv != null)
        {
            return new TmpPair(cachedCellValues, cellRv);
        }
        return getPairForSorting(column);
    }

    /**
     * Uses "exportValue" with its own cache when set, else the displayed value.
     */
    @NotNull
    public DataPoint getExportValueAt(@NotNull ComponentContext componentContext, int row, int column)
    {
        RuntimeValue cellRv = (RuntimeValue)modelSupport.getColumns().get(column).get("exportValue");
        if (cellRv != null)
        {
            return getCachedValue(componentContext, cachedExportCellValues, cellRv, row, column);
        }
        return getValueAt(componentContext, row, column);
    }

    /**
     * Attempts evaluation first, then checks the cache: getCachedValue stores an entry in every
     * path except the early return for an unfinished tracker.
     */
    @Override
    public boolean isCellDataReady(@NotNull ComponentContext componentContext, int row, int column)
    {
        TmpPair pair = getPairForRendering(column);
        getCachedValue(componentContext, pair.getMap(), pair.getRv(), row, column);
        Object currentRow = rows.get(row);
        // Example: a percentage tracker at 40 returns NULL_VALUE without storing an entry, so this
        // reads null and the result is false; at 100 the value is computed, stored, and the result
        // is true.
        Pair<Object, Integer> key = Pair.make(currentRow, column);
        SoftReference<?> softReference = pair.getMap().get(key);
        return softReference != null;
    }

    /**
     * Returns the expression used for display: "renderValue" if set, otherwise the column's value.
     */
    @Nullable
    public RuntimeValue getRenderColumnRv(int column)
    {
        RuntimeValue cellRv = (RuntimeValue) modelSupport.getColumns().get(column).get("renderValue");
        if (cellRv == null)
        {
            VCColumnElement element = modelSupport.getColumn(column);
            cellRv = element.getValue();
        }
        return cellRv;
    }

    @Override
    public String getEmptyMessage(@NotNull ComponentContext componentContext)
    {
        // No message of its own; callers get null.
        return null;
    }

    @Override
    @NotNull
    public Set<String> getStyles(@NotNull ComponentContext componentContext, int row, int column)
    {
        // No styles per cell are produced here.
        return Collections.emptySet();
    }

    @Override
    @NotNull
    public DataPoint getTooltip(@NotNull ComponentContext componentContext, int row, int column)
    {
        // A "tooltip" expression gets its own cache; otherwise the tooltip is the rendered value.
        ConfigDataObject cdo = modelSupport.getColumns().get(column);
        RuntimeValue cellRv = (RuntimeValue) cdo.get("tooltip");
        if (cellRv != null)
        {
            return getCachedValue(componentContext, cachedCellTooltips, cellRv, row, column);
        }
        return getValueAt(componentContext, row, column);
    }

    @Override
    @NotNull
    public List<VCElement> getTopColumnElements()
    {
        // The element tree comes from the column support, rebuilt in refreshConfiguration or
        // refresh.
        return modelSupport.getTopLevelElements();
    }

    @Override
    public boolean hasColumnIterator()
    {
        return columnIteratorExist;
    }

    @Override
    @NotNull
    public List<VCElement> getChildColumnElements(@NotNull Object columnElement)
    {
        // Only groups have children; columns are leaves.
        if (columnElement instanceof VCGroupElement)
        {
            return ((VCGroupElement) columnElement).getChildren();
        }
        else if (columnElement instanceof VCColumnElement)
        {
            return Collections.emptyList();
        }
        assert false;
        return Collections.emptyList();
    }

    @Override
    @NotNull
    public VCElement getColumnElement(@NotNull String id)
    {
        // Looks up by id among all elements, groups included.
        return modelSupport.getAllColumnElements().get(id);
    }

    @Override
    @NotNull
    public String getColumnElementId(@NotNull Object columnElement)
    {
        // Both element kinds expose an id; groups are checked first.
        if (columnElement instanceof VCGroupElement)
        {
            return ((VCGroupElement) columnElement).getId();
        }
        else if (columnElement instanceof VCColumnElement)
        {
            return ((VCColumnElement) columnElement).getId();
        }
        assert false;
        return null;
    }

    @Override
    @Nullable
    public Object getHeaderTooltip(@NotNull ComponentContext componentContext, @NotNull Object columnElement)
    {
        // Cached per element id; a null result is stored but, since the lookup cannot tell it from
        // a miss, it is computed again on the next call.
        String colId = ((VCElement)columnElement).getId();
        DataPoint dataPoint = cachedHeaderTooltips.get(colId);
        if (dataPoint == null)
        {
            if (columnElement instanceof VCGroupElement)
            {
                dataPoint = ((VCGroupElement)columnElement).getHeaderTooltip(componentContext);
            }
            else if (columnElement instanceof VCColumnElement)
            {
                int index = ((VCColumnElement) columnElement).getIndex();
                // An explicit "headerTooltip" is evaluated with the column context; otherwise the
                // header itself is reused as the tooltip.
                if (modelSupport.getColumns().get(index).isSet("headerTooltip"))
                {
                    updateDynamicContext(null, componentContext, -1, colId, null);
                    dataPoint = PropertyAccessor.getDataPoint(componentContext, modelSupport.getColumns().get(index), "headerTooltip");
                }
                else
                {
                    dataPoint = getHeader(componentContext, columnElement);
                }
            }
            cachedHeaderTooltips.put(colId, dataPoint);
        }
        return dataPoint;
    }

    @Override
    @Nullable
    public DataPoint getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
        // Same per-id caching as the tooltip: a null header is recomputed on each call.
        String id = ((VCElement)columnElement).getId();
        DataPoint dataPoint = cachedHeaderValues.get(id);
        if (dataPoint == null)
        {
            if (columnElement instanceof VCGroupElement)
            {
                dataPoint = ((VCGroupElement)columnElement).getHeader(componentContext);
            }
            else if (columnElement instanceof VCColumnElement)
            {
                dataPoint = getColumnHeader(componentContext, (VCColumnElement)columnElement);
            }
            cachedHeaderValues.put(id, dataPoint);
        }
        return dataPoint;
    }


    /**
     * Sets the variables that row and column expressions read. currentRow is always overwritten,
     * even with null, while currentRowIndex, currentRowAlphaIndex and currentColumn are written
     * only when their inputs apply, so earlier values stay in the context otherwise.
     */
    protected void updateDynamicContext(@Nullable Object currentRow, @NotNull ComponentContext componentContext, int rowIndex, @Nullable String colId, @Nullable String alphabet)
    {
        // Checked first, so a cancelled request stops before any expression runs.
        componentContext.checkIfCancelled();

        Context context = componentContext.getContext();
        context.put("currentRow", currentRow);
        if (rowIndex >= 0)
        {
            // Example: row 0 is published as 1.
            context.put("currentRowIndex", rowIndex + 1);//index is 1 based
        }
        if (alphabet != null)
        {
            // The same 1-based number is turned into a letter index in the given alphabet; only
            // getCachedValue passes an alphabet.
            context.put("currentRowAlphaIndex", AlphaIndex.constructAlphaIndex(rowIndex + 1, alphabet));//index is 1 based
        }
        // if the table has Iterator and TableModel is refreshed; the column object will have iterator's object
        if (colId != null)
        {
            // Only iterator-generated columns have an object here; other columns leave any earlier
            // currentColumn in place.
            Object columnObject = modelSupport.getIteratorColumnObjects().get(colId);
            if (columnObject != null)
            {
                context.put("currentColumn", columnObject);
            }
        }
    }

    /**
     * Computes the max and total for one column on demand and keeps them until refresh clears the
     * arrays.
     */
    private void calcColumnMaxes(int column, ComponentContext componentContext) throws TableRenderConfigException
    {
        // The arrays are sized to the column count only once, at first use; the column requested
        // at that moment is inspected first.
        if (columnMaxes == null || columnMaxTotals == null)
        {
            inspectColumn(componentContext, column);

            int columnCount = modelSupport.getColumns().size();

            if (columnMaxes == null)
            {
                columnMaxes = new double[columnCount];
                Arrays.fill(columnMaxes, Double.NaN);
            }
            if (columnMaxTotals == null)
            {
                columnMaxTotals = new double[columnCount];
                Arrays.fill(columnMaxTotals, Double.NaN);
            }
        }

        if (Double.isNaN(columnMaxes[column]) || Double.isNaN(columnMaxTotals[column]))
        {
            // A configured "max" is used for both the max and the total, and the rows are not
            // scanned.
            Object maxObj = getColumns().get(column).get("max");
            if (maxObj != null)
            {
                double dMax = TableViewComponentUtils.evalColumMax(componentContext, column, maxObj);
                columnMaxes[column] = dMax;
                columnMaxTotals[column] = dMax;

            }
            else
            {
                SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
                int rowCount = getRowCount(componentContext);
                // Starting at -Double.MAX_VALUE lets any number win; a column with no numeric data
                // keeps both at -Double.MAX_VALUE.
                double[] currentMaxes = {-Double.MAX_VALUE, -Double.MAX_VALUE};
                for (int row = 0; row < rowCount; row++)
                {
                    // Values come from the sort cache, so a scan also warms the cells for sorting.
                    Object dataValue = getValueForSortingAt(componentContext, row, column);
                    if (dataValue instanceof Number)
                    {
                        currentMaxes[0] = Math.max(currentMaxes[0], ((Number)dataValue).doubleValue());
                        // For plain numbers the total follows the running max. Example: 4, 9, 6
                        // gives max 9 and total 9.
                        currentMaxes[1] = Math.max(currentMaxes[1], currentMaxes[0]);
                    }
                    else if (dataValue instanceof List)
                    {
                        currentMaxes[0] = Math.max(currentMaxes[0], RendererUtils.getBiggestNumericValueFromList((List)dataValue));
                        // For lists, the max takes the list's largest element and the total takes
                        // the list's total from RendererUtils.
                        currentMaxes[1] = Math.max(currentMaxes[1], RendererUtils.totalNumericList((List)dataValue, componentContext));
                    }
                    else if (dataValue instanceof DataObject)
                    {
                        Double periodMax = DataObjectUtils.getPeriodMaxFromMetric((DataObject)dataValue, timeRange);
                        // Null and Double.MAX_VALUE period maxima are skipped and do not affect
                        // the result.
                        if (periodMax != null && periodMax != Double.MAX_VALUE)
                        {
                            currentMaxes[0] = Math.max(currentMaxes[0], periodMax);
                            currentMaxes[1] = Math.max(currentMaxes[1], periodMax);
                        }
                    }
                }
                columnMaxes[column] = currentMaxes[0];
                columnMaxTotals[column] = currentMaxes[1];
            }
        }
    }

    /**
     * Evaluates the column's "cellDataAvailability.cellProgressTracker" expression for this cell;
     * returns null when it is absent, fails, or yields something other than a ProgressTracker.
     */
    @Nullable
    private ProgressTracker createCellProgressTracker(@NotNull ComponentContext componentContext, int row, int column, @NotNull Object currentRow)
    {
        VCColumnElement element = modelSupport.getColumn(column);
        ConfigDataObject cdo = element.getConfigDataObject().getDataObject("cellDataAvailability");
        RuntimeValue rv = null;

        if (cdo != null)
        {
            rv = (RuntimeValue)cdo.get("cellProgressTracker");
        }

        if (rv != null)
        {
            try
            {
                // The row and column are published first, so the expression can build a tracker
                // for this specific cell.
                updateDynamicContext(currentRow, componentContext, row, element.getId(), null);
                Object value = rv.getValue(componentContext);
                if (value != null && !(value instanceof ProgressTracker))
                {
                    LOG.warn("The progress tracker doesn't implement the expected interface, the class is: " + value.getClass().getName());
                    return null;
                }
                return (ProgressTracker)value;
            }
            catch (RuntimeValueException e)
            {
                LOG.warn(LogUtils.addViewAndUserToMessage("Error getting progressTracker"), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns only trackers that getCachedValue has already created and stored; it never creates
     * one.
     */
    @Override
    @Nullable
    public ProgressTracker getCellProgressTracker(int row, int column, @NotNull ComponentContext componentContext)
    {
        Object currentRow = rows.get(row);
        final Pair<Object, Integer> key = Pair.make(currentRow, column);
        return cellTrackers.get(key);
    }


    @Override
    @NotNull
    public String getDropDownLabel(@NotNull ComponentContext componentContext, int row)
    {
        Object rowObject = getRowAt(row);
        return viewComponent.getDropDownItemLabel(componentContext, rowObject);
    }

    /**
     * Evaluates "cellDataAvailability.progressText" for the cell; returns null when the row index
     * has no row or the column has no such text.
     */
    @Override
    public String getCellProgressText(@NotNull ComponentContext componentContext, int row, int column)
    {
        Object currentRow = rows.get(row);
        if (currentRow != null)
        {
            VCColumnElement element = modelSupport.getColumn(column);
            updateDynamicContext(currentRow, componentContext, row, element.getId(), null);

            final ConfigDataObject cdo = element.getConfigDataObject().getDataObject("cellDataAvailability");
            RuntimeValue rv = null;
            if (cdo != null)
            {
                rv = (RuntimeValue)cdo.get("progressText");
            }

            if (rv != null)
            {
                ProgressTracker tracker = this.getCellProgressTracker(row, column, componentContext);

                // the property value must handle the possibility that there's no tracker in the context.
                componentContext.getContext().put("currentCellProgressTracker", tracker);

                return rv.getDataPoint(componentContext).getRenderedText(componentContext);
            }
        }
        return null;
    }

    /**
     * Evaluates the column's "prepareForSorting" property at most once between refreshes; the
     * value is discarded, so only its evaluation matters.
     */
    protected void inspectColumn(@NotNull ComponentContext componentContext, int column)
    {
        if (inspectedColumns.contains(column))
        {
            return;
        }

        ConfigDataObject columnConfig = modelSupport.getColumns().get(column);

        try
        {
            String columnId = modelSupport.getColumn(column).getId();
            updateDynamicContext(null, componentContext, -1, columnId, null);
            PropertyAccessor.get(componentContext, columnConfig, "prepareForSorting");
            // Marked only after success, so a failing column is tried again on the next call.
            inspectedColumns.add(column);
        }
        catch (RuntimeValueException e)
        {
            LOG.error("error evaluating 'prepareForInspection' property", e);
        }

    }

    /**
     * Holds one cache map together with the expression whose results it stores, so callers pick
     * both in a single decision.
     */
    private static class TmpPair
    {
        private final Map<Pair<Object, Integer>, SoftReference<DataPoint>> map;
        private final RuntimeValue rv;

        private TmpPair(@NotNull Map<Pair<Object, Integer>, SoftReference<DataPoint>> map, @NotNull RuntimeValue rv)
        {
            this.map = map;
            this.rv = rv;
        }

        @NotNull
        public Map<Pair<Object, Integer>, SoftReference<DataPoint>> getMap()
        {
            return map;
        }

        @NotNull
        public RuntimeValue getRv()
        {
            return rv;
        }
    }

    /**
     * Core cell lookup: returns the softly cached data point or computes it. A computed point, an
     * error point, or NULL_VALUE for a missing row is stored; the only result not stored is
     * NULL_VALUE from an unfinished tracker, so that cell is checked again on the next call.
     */
    @NotNull
    private DataPoint getCachedValue(@NotNull ComponentContext componentContext, @NotNull Map<Pair<Object, Integer>, SoftReference<DataPoint>> cellValues, @NotNull RuntimeValue rv, int rowIndex, int columnIndex)
    {
        ConfigDataObject configuration = viewComponent.getConfiguration();

        // An index with no row gives null here; that key still works, and the cell resolves to a
        // stored NULL_VALUE.
        Object currentRow = rows.get(rowIndex);
        final Pair<Object, Integer> key = Pair.make(currentRow, columnIndex);
        SoftReference<DataPoint> softReference = cellValues.get(key);
        DataPoint dataPoint = null;
        if (softReference != null)
        {
            dataPoint = softReference.get();
        }

        // A cleared soft reference counts as a miss as well as a missing key.
        if (softReference == null || dataPoint == null)
        {
            if (currentRow != null)
            {
                final Pair<Object, Integer> cellTrackerKey = Pair.make(currentRow, columnIndex);
                ProgressTracker cellTracker = cellTrackers.get(cellTrackerKey);
                if (cellTracker == null)
                {
                    // The tracker is created once per cell and reused on later misses until reset
                    // clears the map.
                    cellTracker = createCellProgressTracker(componentContext, rowIndex, columnIndex, currentRow);
                }

                if (cellTracker != null)
                {
                    // Stored so getCellProgressTracker and getCellProgressText can find it.
                    cellTrackers.put(cellTrackerKey, cellTracker);
                    boolean completed = false;
                    try
                    {
                        if (cellTracker instanceof UndeterminedProgressTracker)
                        {
                            // Completion is a flag for undetermined trackers and progress >= 100
                            // for percentage trackers; other tracker types log a warning and count
                            // as incomplete.
                            completed = ((UndeterminedProgressTracker)cellTracker).isComplete();
                        }
                        else if (cellTracker instanceof PercentageProgressTracker)
                        {
                            int progress = ((PercentageProgressTracker)cellTracker).getProgress();
                            if (progress >= 100)
                            {
                                completed = true;
                            }
                        }
                        else
                        {
                            LOG.warn("The progress tracker doesn't implement any of the expected interfaces, the class is: " + cellTracker.getClass().getName());
                        }

                        // the caller of this method will handle the NULL_VALUE, or the error.
                        if (!completed)
                        {
                            return SimpleDataPoint.NULL_VALUE;
                        }

                        // The finished tracker is published so the value expression can read its
                        // results.
                        componentContext.getContext().put("currentCellProgressTracker", cellTracker);
                    }
                    catch (ProgressException e)
                    {
                        // A tracker failure becomes an error data point, which is stored and skips
                        // evaluation below.
                        dataPoint = new SimpleDataPoint(null, null, new RuntimeValueException(e));
                    }
                }

                if (dataPoint == null)
                {
                    // getting i18n bundle according to the configuration namespace to get the alphabet for alphaIndex
                    I18n i18n = ConfigTypeRegistry.getI18N(configuration.getNamespace());
                    String alphabet = i18n.getString(componentContext.getLocale(), "alphaIndex.alphabet");
                    
                    VCColumnElement element = modelSupport.getColumn(columnIndex);
                    updateDynamicContext(currentRow, componentContext, rowIndex, element.getId(), alphabet);
                    dataPoint = rv.getDataPoint(componentContext);
                }
            }

            if (dataPoint == null)
            {
                // A null result is replaced by NULL_VALUE so the stored entry is not null and
                // callers always get a data point.
                dataPoint = SimpleDataPoint.NULL_VALUE;
            }

            softReference = new SoftReference<DataPoint>(dataPoint);
            cellValues.put(key, softReference);
        }
        return dataPoint;
    }

    @Override
    @Nullable
    public DataPoint getSummaryRowValue(@NotNull ComponentContext componentContext, int column) {

        // Only non-null results are stored, so a column without "summaryRowValue" rechecks its
        // configuration on each call.
        if (!cachedSummaryRowValues.containsKey(column))
        {
            RuntimeValue rv = (RuntimeValue)getColumns().get(column).get("summaryRowValue");
            DataPoint sumRowValue = null;
            if (rv != null)
            {
                // The model and the column index are placed in the context so the summary
                // expression can read other cells of this column.
                componentContext.getContext().put("currentTableModel", this);
                componentContext.getContext().put("currentColumnIndex", column);
                sumRowValue = rv.getDataPoint(componentContext);
                DataRenderer renderer = sumRowValue.getRenderer(componentContext);
                if (renderer instanceof NumberUnitRenderer)
                {
                    View view = componentContext.getView();
                    assert view != null;
                    RuntimeValue colRv = getRenderColumnRv(column);
                    assert colRv != null;
                    // A number-unit renderer gets the unit from the column's display expression
                    // metadata, so the summary shows the same unit as the cells.
                    ValueMetaData metaData = colRv.getMetaData(componentContext, new ProviderFromView(view), false);
                    ((NumberUnitRenderer)renderer).getUnitRenderer().setUnit(metaData.getUnit());
                }
                cachedSummaryRowValues.put(column, sumRowValue);
            }
            return sumRowValue;
        }
        return cachedSummaryRowValues.get(column);
    }

    @Override
    @Nullable
    public Object getSummaryRowTooltip(@NotNull ComponentContext componentContext, int column) {
        // The tooltip is the summary data point itself.
        return getSummaryRowValue(componentContext, column);
    }

    /**
     * keep the cellTrackers (progress trackers) until the next reset occurs (suspendCellTrackers will still cancel them if needed).
     */
    public void keepCellTrackers()
    {
        // Takes effect only at the next reset; suspendCellTrackers can still cancel the kept
        // trackers.
        this.keepCellTrackers = true;
    }

    @Override
    @NotNull
    public List<?> getTopStackColumns()
    {
        ConfigDataObject config = viewComponent.getConfiguration();
        ConfigDataObject stackConfiguration = config.getDataObject("stackModeConfiguration");
        if (stackConfiguration != null)
        {
            // Column ids are resolved through getColumnElement, in configuration order.
            List<String> stackTopColumns = stackConfiguration.getList("topColumns");
            List<Object> list = new ArrayList<Object>();
            for (String stackTopColumn : stackTopColumns)
            {
                list.add(getColumnElement(stackTopColumn));
            }
            return list;
        }
        return Collections.emptyList();
    }

    @Override
    @NotNull
    public List<?> getAdditionalStackColumns()
    {
        ConfigDataObject config = viewComponent.getConfiguration();
        ConfigDataObject stackConfiguration = config.getDataObject("stackModeConfiguration");
        if (stackConfiguration != null)
        {
            // Same resolution as the top columns, from the "additionalColumns" list.
            List<String> additionalColumns = stackConfiguration.getList("additionalColumns");
            List<Object> list = new ArrayList<Object>();
            for (String col : additionalColumns)
            {
                list.add(getColumnElement(col));
            }
            return list;
        }
        return Collections.emptyList();
    }

    @Override
    public boolean reserveLeadingSpaceInAdditionalRows()
    {
        ConfigDataObject config = viewComponent.getConfiguration();
        ConfigDataObject stackConfiguration = config.getDataObject("stackModeConfiguration");
        if (stackConfiguration != null)
        {
            // Without a stack configuration the answer is false.
            return stackConfiguration.getBoolean("reserveLeadingSpaceInAdditionalRows");
        }
        return false;
    }

    @Override
    public int getStackSwitchWidth()
    {
        ConfigDataObject config = viewComponent.getConfiguration();
        ConfigDataObject stackConfiguration = config.getDataObject("stackModeConfiguration");
        if (stackConfiguration != null)
        {
            // Without a stack configuration the width defaults to 300.
            return stackConfiguration.getInt("stackSwitchWidth");
        }
        // default value when there is no stack mode configuration:
        return 300;

    }

    @Override
    @NotNull
    public StackModePolicy getStackModePolicy()
    {
        ConfigDataObject config = viewComponent.getConfiguration();
        ConfigDataObject stackConfiguration = config.getDataObject("stackModeConfiguration");
        if (stackConfiguration != null)
        {
            // Without a stack configuration, stacking is disabled.
            return (StackModePolicy) stackConfiguration.getEnum("stackModePolicy");
        }

        return StackModePolicy.disabled;
    }

    @Override
    public boolean isDraggable(@NotNull ComponentContext componentContext, int row)
    {
        // Exposes the row to the "isRowDraggable" expression, as isSelectable does.
        Object currentRow = rows.get(row);
        updateDynamicContext(currentRow, componentContext, row, null, null);
        try
        {
            return PropertyAccessor.getBoolean(componentContext, viewComponent.getConfiguration(), "isRowDraggable");
        }
        catch (RuntimeValueException e)
        {
            LOG.error("error evaluating 'isRowDelectable' property. " + e.toString());
            // An evaluation error leaves the row draggable.
            return true;
        }
    }

    @Override
    public void inspectColumns(@NotNull ComponentContext componentContext)
    {
        // Each column is prepared once; columns already inspected since the last refresh are
        // skipped inside inspectColumn.
        for (int i = 0; i < this.getColumns().size(); i++)
        {
            this.inspectColumn(componentContext, i);
        }
    }
}
