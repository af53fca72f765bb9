/*
 * Serves a tree-table view: it builds a tree of nodes from a configured root value and answers
 * per-cell questions about values, tooltips, export and sort values, headers, selection, dragging
 * and column maxima. refreshConfiguration copies the view component's configuration into fields
 * and column definitions. refresh then rebuilds iterator columns, resets the caches and creates
 * the root list node. Cell values flow through getCachedValue, which stores soft-referenced
 * DataPoints keyed by node and column index in one of several maps. Before evaluating a runtime
 * value, it calls updateDynamicContext to publish the current node and column, and it may hold
 * results back behind a per-cell progress tracker. The cache maps are null until reset runs, so
 * refresh (or reset) must precede any value lookup.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.renderer.basic.RendererUtils;
import com.raldaro.wcf.components.table2.TableViewComponentModelSupport;
import com.raldaro.wcf.components.table2.TableViewComponentUtils;
import com.raldaro.wcf.components.table2.VCColumnElement;
import com.raldaro.wcf.components.table2.VCElement;
import com.raldaro.wcf.components.table2.VCGroupElement;
import com.raldaro.wcf.components.tree.AbstractTreeComponentModel;
import com.raldaro.wcf.components.tree.DataObjectTreeNode;
import com.raldaro.wcf.components.tree.DataType;
import com.raldaro.wcf.components.tree.LabelOnlyTypeNode;
import com.raldaro.wcf.components.tree.ListTreeNode;
import com.raldaro.wcf.components.tree.NoChildrenNode;
import com.raldaro.wcf.components.tree.NonDataDataObjectNode;
import com.raldaro.wcf.components.tree.TreeComponentNode;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromView;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.PercentageProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.progress.UndeterminedProgressTracker;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.filter2.FilterModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableRenderConfigException;
import com.raldaro.wcf.portal.components.table.TableUtils;
import com.raldaro.wcf.portal.components.table.treetable.FilteredWrapperNode;
import com.raldaro.wcf.portal.components.table.treetable.NodeFilterModel;
import com.raldaro.wcf.portal.components.tree.DefaultNodeAction;
import com.raldaro.wcf.portal.components.tree.NodeAction;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.services.PerformanceService;
import com.raldaro.wcf.services.Registry;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Besides the tree structure inherited from AbstractTreeComponentModel, it keeps the column
 * definitions in modelSupport and the per-cell caches, trackers and maxima in its own fields.
 */
public class TreeConfigTreeTableModel extends AbstractTreeComponentModel implements TreeTableComponentModel {
    private static final Log LOG = LogFactory.getLog(TreeConfigTreeTableModel.class);
    private static final PerformanceService PERFORMANCE_SERVICE = Registry.getInstance(PerformanceService.class);
    /**
     * The single search action offered by getActions for nodes that allow searching; it is shared
     * by every instance.
     */
    private static final Collection<? extends NodeAction> ACTIONS = Collections.singleton(new DefaultNodeAction(
            "filterNode",
            "tree/search",
            "15",
            "10",
            Constants.I18N,
            "search"));

    /**
     * Keys of properties read from the view component's configuration.
     */
    private static final String USE_IMPLICIT_HEADERS_PROPERTY = "useImplicitHeaders";
    private static final String DISPLAY_TYPE_PROPERTY = "displayType";
    private static final String EXCLUDE_TYPES_PROPERTY = "excludeTypes";
    private static final String HIDE_LIST_NODES_PROPERTY = "hideListNodes";
    private static final String ROOT_PROPERTY = "root";
    private static final String IMPLICIT_HEADERS_SHOW_UNITS_PROPERTY = "implicitHeadersShowUnits";
    private static final String LIST_NODE_VALUE_PROPERTY = "listNodeValue";
    /**
     * Holds an Integer when set; refreshConfiguration copies it into maximumExpandLevel.
     */
    private static final String MAXIMUM_EXPAND_DEPTH = "maximumExpandDepth";

    /**
     * Keys under which updateDynamicContext publishes the current node's objects into the
     * component context, so runtime values in labels and cells can read them.
     */
    private static final String CONTEXT_KEY_CURRENT_NODE = "currentNode"; // used in node labels
    private static final String EXPLOCIT_CHILDREN_KEY_CURRENT_NODE = "explicitChildrenCurrentNode"; // used in node labels
    private static final String LABEL_ONLY_TYPE_CURRENT_NODE = "labelOnlyTypeCurrentNode"; // used in label only tipes
    private static final String PARENTS_OF_CURRENT_NODE = "parentsOfCurrentNode"; // used in node labels
    private static final String CONTEXT_KEY_CURRENT_LIST_NODE = "currentListNode"; // used in node labels


    /**
     * Both arrays are indexed by column and filled with NaN until a column is computed; refresh
     * sets them back to null. columnMaxes holds the largest single value, and columnMaxTotals the
     * largest list total or running max.
     */
    private double[] columnMaxes;
    private double[] columnMaxTotals;
    /**
     * Holds rendered cell values, keyed by node and column index. The soft references let the
     * garbage collector drop entries, and getCachedValue recomputes any entry it finds cleared.
     */
    protected Map<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>> cachedCellValues;
    /**
     * Holds values computed from a column's exportValue, kept apart so export results don't
     * overwrite rendered ones.
     */
    private Map<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>> cachedExportCellValues;
    /**
     * Holds values computed from a column's tooltip runtime value.
     */
    private Map<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>> cachedCellTooltips;
    /**
     * Holds values computed from each column's value runtime value. getPairForRendering also uses
     * this map when a column has no renderValue, so sorting and rendering then share one cached
     * DataPoint per cell.
     */
    protected Map<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>> cachedSortCellValues;
    /**
     * Holds one progress tracker per cell, with the same node/column-index key as the caches.
     * reset cancels and clears them unless keepCellTrackers was called first.
     */
    private final Map<Pair<TreeComponentNode, Integer>, ProgressTracker> cellTrackers = new HashMap<Pair<TreeComponentNode, Integer>, ProgressTracker>();
    /**
     * Holds indices of columns whose prepareForSorting evaluated without error. Refresh clears it,
     * so each column is inspected again after a refresh.
     */
    private final Set<Integer> inspectedColumns = new HashSet<Integer>();
    /**
     * Keyed by node unique id. Suspending a tracker sets its value to null instead of removing the
     * key, which is why hasActiveChildrenTrackers checks for non-null values.
     */
    private final Map<String, ProgressTracker> childrenProgressTrackers =
            new HashMap<String, ProgressTracker>();
    /**
     * Header and header tooltip caches, keyed by element id and renewed by reset. A null result is
     * stored, but a later lookup also reads it as null and computes it again.
     */
    private Map<String, DataPoint> cachedHeaderValues;

    private Map<String, DataPoint> cachedHeaderTooltips;
    /**
     * Holds the raw configuration value, either a RuntimeValue evaluated per node or a literal
     * that isSelectable casts to Boolean.
     */
    private Object isNodeSelectable;

    private Object isListNodeSelectable;

    /**
     * True when any configured column has an iterator. Those columns depend on the component
     * context, so they are built in refresh rather than in refreshConfiguration.
     */
    private boolean columnIteratorExist;
    protected TableViewComponentModelSupport modelSupport;
    /**
     * Counts, per column, the nodes getMax has visited since the last reset; the count is checked
     * against the performance service limit.
     */
    private Map<Integer, Integer> numberVisitedNodes; // used to calc column max
    /**
     * When null, every node except the root that has a data object is draggable; otherwise it
     * holds a RuntimeValue or a literal converted to boolean.
     */
    private Object isDraggable;
    private NodeFilterModel nodeFilterModel;
    private boolean enableListNodeSearching;

    /**
     * A one-shot flag: the next reset keeps the trackers, then clears the flag.
     */
    private boolean keepCellTrackers;
    /**
     * While set, getActions offers no actions for any node.
     */
    private boolean nodeFilteringResults;

    /**
     * Only the column support object is created here; configuration is read later by
     * refreshConfiguration.
     */
    public TreeConfigTreeTableModel(@NotNull final TreeTableViewComponent viewComponent) {
        super(viewComponent);
        modelSupport = new TableViewComponentModelSupport(viewComponent);
    }

    /**
     * Copies configuration into fields and, when no column has an iterator, builds the columns at
     * once. It does not clear cell caches or rebuild the tree; refresh does that.
     */
    public void refreshConfiguration() {
        // TODO: clear old values
        // TODO: set flags here and in calColumns
        // (based on old vs. new, decide if we can use cached runtime values)

        final ConfigDataObject configuration = getViewComponent().getConfiguration();
        // getFirstDataNode and labelOnlyTypes both depend on this type to decide which data
        // objects count as display data.
        displayType = (Type) configuration.get(DISPLAY_TYPE_PROPERTY);

        excludeTypes = configuration.getList(EXCLUDE_TYPES_PROPERTY);
        excludeProperties = configuration.getList("excludeProperties");
        allowChildrenAutoDiscovery = configuration.getBoolean("childrenNodeAutoDiscoveryLegacy");
        ignoreReferences = configuration.getBoolean("ignoreReferences");

        isNodeSelectable = configuration.get("isNodeSelectable");
        isListNodeSelectable = configuration.get("isListNodeSelectable");
        isDraggable = configuration.get("isNodeDraggable");

        hideListNodes = configuration.getBoolean(HIDE_LIST_NODES_PROPERTY);
        // The depth is overwritten only when configured, so an absent value leaves the previous
        // maximumExpandLevel in place.
        final Object maxExpandDepth = configuration.get(MAXIMUM_EXPAND_DEPTH);
        if (maxExpandDepth != null) {
            //noinspection UnnecessaryUnboxing
            maximumExpandLevel = ((Integer) maxExpandDepth).intValue();
        }
        setShowCycleNodes(configuration.getBoolean("showCycleNodes"));
        // Entries are put by type, so if two dataTypeChildren entries name the same type, the
        // later one replaces the earlier.
        dataTypes.clear();
        final List<ConfigDataObject> dTypes = configuration.getList("dataTypeChildren");
        for (ConfigDataObject dType : dTypes) {
            final Type type = (Type) dType.get("type");
            assert type != null;
            dataTypes.put(type, new DataType(type, dType));
        }
        // Every configured data type for which TypeSupport.isAssignableFrom(displayType, type) is
        // false is also registered as label-only. Such nodes render the type's label-only value
        // and use its label-only selectable setting.
        this.labelOnlyTypes.clear();
        for (Map.Entry<Type, DataType> entry : this.dataTypes.entrySet()) {
            final Type key = entry.getKey();
            if (!TypeSupport.isAssignableFrom(this.displayType, key)) {
                this.labelOnlyTypes.put(key, entry.getValue());
            }
        }

        // refresh column configuration
        columnIteratorExist = false;
        // Column objects and definitions are cleared before the iterator scan, so stale columns
        // never survive a configuration change.
        modelSupport.getIteratorColumnObjects().clear();
        modelSupport.clearColumns();
        final List<ConfigDataObject> columnList = configuration.getList("columns");
        // The scan stops at the first column that has an iterator; one is enough to defer column
        // building to refresh.
        for (ConfigDataObject columnDO : columnList) {
            if (columnDO.get("iterator") != null) {
                columnIteratorExist = true;
                break;
            }
        }
        if (!columnIteratorExist) {
            try {
                // Columns are built with a null component context here, which is only possible
                // because none of them iterates.
                modelSupport.initColumns(null, configuration);
            } catch (TableModelException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeValueException e) {
                // A runtime value failure is only logged here; outside assertion-enabled runs the
                // method returns normally with whatever columns initColumns produced.
                LOG.error(e);
                assert false; // we need to add previous/current to the context
            }
        }
    }

    /**
     * Returns the same flag as hasColumnIterator.
     */
    public boolean isColumnIteratorExist() {
        return this.columnIteratorExist;
    }

    @NotNull
    public List<ConfigDataObject> getColumns() {
        return modelSupport.getColumns();
    }

    /**
     * Gives the renderer id of the column's renderValue, or, failing that, of its value runtime
     * value; it returns null only when both are absent.
     */
    @Nullable
    public String getColumnRenderer(final int columnIndex) {
        final RuntimeValue value = getRenderColumnRv(columnIndex);
        return value != null ? value.getRendererId() : null;
    }

    public boolean hasColumnIterator() {
        return this.columnIteratorExist;
    }

    /**
     * An explicit description runtime value wins. Otherwise it uses the description of the
     * property resolved from the column value's metadata against the context's view, which must be
     * non-null. It returns null when no property is found.
     */
    @Nullable
    public DataPoint getColumnDescription(final VCColumnElement column, @NotNull final ComponentContext componentContext) {
        final RuntimeValue description = (RuntimeValue) column.getConfigDataObject().get("description");
        if (description != null) {
            return description.getDataPoint(componentContext);
        }
        final View view = componentContext.getView();
        assert view != null;
        final ValueMetaData metaData = column.getValue().getMetaData(componentContext, new ProviderFromView(view), false);
        final Property property = metaData.getProperty();
        if (property != null) {
            final String name = property.getDescription(componentContext.getLocale());
            return new SimpleDataPoint(name);
        }
        return null;
    }

    @NotNull
    public TreeTableViewComponent getViewComponent() {
        return (TreeTableViewComponent) super.getViewComponent();
    }

    /**
     * Group elements give their own header label. A column uses its "label" setting: absent falls
     * back to getHeader, which is cached; a RuntimeValue is evaluated with the current iterator
     * column in the context; any other value is wrapped as a literal. Other element types yield
     * null.
     */
    @Nullable
    public DataPoint getColumnLabel(@NotNull final Object columnElement, @NotNull final ComponentContext componentContext) {
        if (columnElement instanceof VCGroupElement) {
            return ((VCGroupElement) columnElement).getHeaderLabel(componentContext);
        } else if (columnElement instanceof VCColumnElement) {
            // get the label runtime value
            final int index = ((VCColumnElement) columnElement).getIndex();
            final Object label = modelSupport.getColumns().get(index).get("label");
            if (label == null) {
                return getHeader(componentContext, columnElement);
            } else if (label instanceof RuntimeValue) {
                final String colId = ((VCColumnElement) columnElement).getId();
                updateDynamicContext(null, componentContext, colId);
                return ((RuntimeValue) label).getDataPoint(componentContext);
            } else {
                return new SimpleDataPoint(label);
            }
        }
        assert false;
        return null;
    }

    /**
     * Progressive disclosure applies to list nodes while list searching is enabled, and to data
     * object nodes that report a set size.
     */
    public boolean useProgressiveDisclosureMode(@NotNull final Object node) {
        return (node instanceof ListTreeNode && this.enableListNodeSearching) || getProgressiveDisclosureSetSize(node) != null;
    }

    /**
     * Only data object nodes can report a set size; every other node type gives null.
     */
    public Integer getProgressiveDisclosureSetSize(@NotNull final Object node) {
        if (node instanceof DataObjectTreeNode) {
            return ((DataObjectTreeNode) node).getProgressiveDisclosureSetSize();
        }
        return null;
    }

    /**
     * Works like getColumnLabel but reads "filterLabel". When that is absent it delegates to
     * getColumnLabel, so the fallback chain is filter label, then label, then header.
     */
    @Nullable
    public DataPoint getColumnFilterLabel(final Object columnElement, @NotNull final ComponentContext componentContext) {
        if (columnElement instanceof VCColumnElement) {
            // get the filter label runtime value
            final int index = ((VCColumnElement) columnElement).getIndex();
            final Object label = modelSupport.getColumns().get(index).get("filterLabel");
            if (label == null) {
                return getColumnLabel(columnElement, componentContext);
            } else if (label instanceof RuntimeValue) {
                final String colId = ((VCColumnElement) columnElement).getId();
                updateDynamicContext(null, componentContext, colId);
                return ((RuntimeValue) label).getDataPoint(componentContext);
            } else {
                return new SimpleDataPoint(label);
            }
        }
        assert false;
        return null;
    }

    @Nullable
    public Object getParentNode(@NotNull final Object node) {
        return ((TreeComponentNode) node).getParentNode();
    }

    /**
     * The key must be the node's unique id, because getChildrenProgressTracker looks trackers up
     * by getUniqueId.
     */
    public void registerChildrenProgressTracker(@NotNull final String nodeId,
                                                @NotNull final ProgressTracker progressTracker) {
        this.childrenProgressTrackers.put(nodeId, progressTracker);
    }

    public void unRegisterChildrenProgressTracker(@NotNull final String nodeId) {
        this.childrenProgressTrackers.remove(nodeId);
    }

    /**
     * Walks column indices 0 to size-1 and builds the same node/index key that getCachedValue
     * uses, so every tracker for that node's row is removed and, if cancellable, cancelled.
     */
    public void unRegisterCellTrackers(@NotNull TreeComponentNode node) {
        // TODO: use the column id as the 2nd parameter (rather than the column number)
        int colSize = getColumns().size();
        for (int i = 0; i < colSize; i++) {
            Pair<TreeComponentNode, Integer> key = new Pair<TreeComponentNode, Integer>(node, i);
            ProgressTracker tracker = cellTrackers.remove(key);
            if (tracker instanceof Cancellable) {
                ((Cancellable) tracker).cancel(Cancellable.Origin.system);
            }
        }
    }

    public void setEnableListNodeSearching(final boolean enableListNodeSearching) {
        this.enableListNodeSearching = enableListNodeSearching;
    }

    public void setNodeFilteringResults(final boolean nodeFilteringResults) {
        this.nodeFilteringResults = nodeFilteringResults;
    }

    /**
     * Returns no actions while filtering results are shown. Otherwise list nodes get the search
     * action when list searching is enabled, and data object nodes get it when they enable node
     * searching.
     */
    @Nullable
    public Collection<? extends NodeAction> getActions(@NotNull final Object node,
                                                       @NotNull final ComponentContext componentContext) {
        if (this.nodeFilteringResults) {
            return null;
        }
        if ((node instanceof ListTreeNode && this.enableListNodeSearching) ||
                (node instanceof DataObjectTreeNode && ((DataObjectTreeNode) node).isEnabledNodeSearching())) {
            return ACTIONS;
        }
        return null;
    }

    /**
     * A tracker counts as active until suspendChildrenProgressTrackers replaces it with null.
     */
    public boolean hasActiveChildrenTrackers() {
        for (ProgressTracker tracker : this.childrenProgressTrackers.values()) {
            if (tracker != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels every live children tracker and marks it suspended by storing null under its key.
     * Replacing the value of an existing key does not change the HashMap's structure, so the
     * keySet iteration can continue.
     */
    public void suspendChildrenProgressTrackers() {
        for (String key : this.childrenProgressTrackers.keySet()) {
            final ProgressTracker tracker = this.childrenProgressTrackers.get(key);
            if (tracker != null) {
                // TODO: remove cast
                if (tracker instanceof Cancellable) {
                    ((Cancellable) tracker).cancel(Cancellable.Origin.system);
                }
                this.childrenProgressTrackers.put(key, null);
            }
        }
    }

    /**
     * Unlike the children trackers, cell trackers are removed outright after cancelling, so the
     * next lookup creates a new tracker.
     */
    public void suspendCellTrackers() {
        for (ProgressTracker tracker : this.cellTrackers.values()) {
            if (tracker instanceof Cancellable) {
                ((Cancellable) tracker).cancel(Cancellable.Origin.system);
            }
        }
        this.cellTrackers.clear();
    }

    /**
     * The max is computed lazily and can throw TableRenderConfigException when the tree has more
     * nodes than the performance limit allows.
     */
    public double getColumnMax(final int column, @NotNull final ComponentContext componentContext) throws TableRenderConfigException {
        calcColumnMaxes(componentContext, column);
        return columnMaxes[column];
    }

    public double getColumnMaxTotal(final int column, @NotNull final ComponentContext componentContext) throws TableRenderConfigException {
        calcColumnMaxes(componentContext, column);
        return columnMaxTotals[column];
    }

    /**
     * Picks the runtime value and cache map by node type. Label-only nodes use their type's
     * label-only value. Data object nodes use the column's renderValue, or its value with the sort
     * cache. List nodes use the column's listNodeValue. NoChildrenNode answers directly without
     * caching: its object in column 0, an empty string elsewhere. Any other node type throws.
     */
    @NotNull
    public DataPoint getValueAt(@NotNull final ComponentContext componentContext, @NotNull Object node, final int column) {
        final TreeComponentNode treeNode = (TreeComponentNode) node;
        RuntimeValue rv;
        Map<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>> cellValues = cachedCellValues;
        if (treeNode instanceof LabelOnlyTypeNode) {
            final Type type = ((LabelOnlyTypeNode) treeNode).getType();
            // The node's type must be registered in labelOnlyTypes; refreshConfiguration fills
            // that map from the data types.
            final DataType dType = getTypedObject(type, this.labelOnlyTypes);
            assert dType != null;
            rv = dType.getLabelOnly(componentContext.getLocale());
        } else if (treeNode instanceof DataObjectTreeNode) {
            // The map chosen here depends on whether the column has a renderValue, so a data
            // object cell may share its cache entry with the sort value.
            final TmpPair pair = getPairForRendering(column);
            rv = pair.getRv();
            cellValues = pair.getMap();
        } else if (treeNode instanceof ListTreeNode) {
            // This value may be null; getCachedValue then falls back to the list node's text in
            // column 0.
            rv = (RuntimeValue) this.modelSupport.getColumns().get(column).get(LIST_NODE_VALUE_PROPERTY);
        } else if (treeNode instanceof NoChildrenNode) {
            if (column == 0) {
                return ((NoChildrenNode) treeNode).getObject();
            } else {
                return SimpleDataPoint.EMPTY_STRING;
            }
        } else {
            throw new IllegalStateException("Unknown node type: " + treeNode.getClass().getName());
        }
        return getCachedValue(componentContext, cellValues, rv, treeNode, column);
    }

    /**
     * Uses renderValue with the render cache when configured; otherwise uses the column value with
     * the sort cache.
     */
    @NotNull
    private TmpPair getPairForRendering(final int column) {
        final RuntimeValue cellRv = (RuntimeValue) this.modelSupport.getColumns().get(column).
                get("renderValue");
        if (cellRv != null) {
            return new TmpPair(cachedCellValues, cellRv);
        } else {
            return getPairForSorting(column);
        }
    }

    /**
     * Filtered wrappers are unwrapped first so the cache key is the real node. Data object nodes
     * use exportValue with its own cache, or else the rendered value. All other node types export
     * NULL_VALUE.
     */
    @NotNull
    public DataPoint getExportValueAt(@NotNull final ComponentContext componentContext, @NotNull Object node, final int column) {
        if (node instanceof FilteredWrapperNode) {
            node = ((FilteredWrapperNode) node).getOriginalNode();
        }
        final TreeComponentNode treeNode = (TreeComponentNode) node;
        if (treeNode instanceof DataObjectTreeNode) {
            final RuntimeValue cellRv = (RuntimeValue) this.modelSupport.getColumns().get(column).
                    get("exportValue");
            if (cellRv != null) {
                return getCachedValue(componentContext, cachedExportCellValues, cellRv, treeNode, column);
            } else {
                return getValueAt(componentContext, treeNode, column);
            }
        } else {
            return SimpleDataPoint.NULL_VALUE;
        }
    }

    public int getLevel(@NotNull final Object node) {
        return ((TreeComponentNode) node).getLevel();
    }

    /**
     * Resolves the header from the column's "header" setting: a String becomes a literal, and a
     * RuntimeValue is evaluated with the current column in the context. With neither, and implicit
     * headers enabled, it uses the result label of the first data row's value in this column. When
     * unit display is on, it appends a non-empty unit, e.g. "CPU" and "%" give "CPU (%)".
     * Otherwise the header is null.
     */
    private DataPoint getColumnHeader(@NotNull final ComponentContext componentContext, final VCColumnElement columnElement) {
        final int colIndex = columnElement.getIndex();
        final String colId = columnElement.getId();
        DataPoint dataPoint = null;
        final ConfigDataObject configuration = getViewComponent().getConfiguration();
        final ConfigDataObject cdo = modelSupport.getColumns().get(colIndex);
        final Object o = cdo.get("header");
        if (o instanceof String) {
            dataPoint = new SimpleDataPoint(o);
        } else if (o instanceof RuntimeValue) {
            final RuntimeValue rv = (RuntimeValue) o;
            updateDynamicContext(null, componentContext, colId);
            dataPoint = rv.getDataPoint(componentContext);
        } else {
            final boolean useImplicitHeaders = configuration.getBoolean(USE_IMPLICIT_HEADERS_PROPERTY);
            if (useImplicitHeaders) {
                // The search for a row whose data object matches the display type begins at row 0.
                final Object node = getFirstDataNode(0, componentContext);
                DataPoint tmpDataPoint;
                if (node != null && node instanceof DataObjectTreeNode) {
                    updateDynamicContext(node, componentContext, colId);
                    tmpDataPoint = getImpliciteHeaderDataPoint(componentContext, colIndex, node);
                } else {
                    // With no data row available, the label is taken from NULL_VALUE instead.
                    tmpDataPoint = SimpleDataPoint.NULL_VALUE;
                }
                String propertyName = tmpDataPoint.getResultsLabel(
                        componentContext);
                final boolean implicitHeadersShowUnits = configuration.getBoolean(IMPLICIT_HEADERS_SHOW_UNITS_PROPERTY);
                if (implicitHeadersShowUnits) {
                    final String unitName = TableViewComponentUtils.getUnitName(this, colIndex, tmpDataPoint, null, componentContext);
                    if (StringUtils.isNotEmpty(unitName)) {
                        propertyName += " (" + unitName + ')';
                    }
                }
                dataPoint = new SimpleDataPoint(propertyName);
            }
        }
        return dataPoint;
    }

    /**
     * A protected hook for the value an implicit header is labelled from; by default it is the
     * cell value of that column for the given node.
     */
    @NotNull
    protected DataPoint getImpliciteHeaderDataPoint(@NotNull final ComponentContext componentContext, final int col,
                                                    @NotNull final Object node) {
        return getValueAt(componentContext, node, col);
    }

    /**
     * Recursively walks rows from index upward until it finds one whose data object exists and
     * whose type matches displayType. It returns that node unwrapped, or null once getNodeFromRow
     * runs out of rows. Each skipped row adds one level of recursion.
     */
    @Nullable
    private Object getFirstDataNode(final int index, @NotNull final ComponentContext componentContext) {
        Object node = getViewComponent().getTableState().getTreeState().getNodeFromRow(index, componentContext);
        if (node != null) {
            if (node instanceof FilteredWrapperNode) {
                node = ((FilteredWrapperNode) node).getOriginalNode();
            }
            final DataObject dObj = getNodeDataObject(node);
            if (dObj == null || !TypeSupport.isAssignableFrom(this.displayType, dObj.getType())) {
                node = getFirstDataNode(index + 1, componentContext);
            }
        }
        return node;
    }

    /**
     * Rebuilds the tree from scratch: it clears the old root, caches, maxima and inspected
     * columns, rebuilds iterator columns against the context, and then builds a new root list
     * node. A null root value leaves rootNode null. Root values other than a List or a DataObject
     * raise TreeModelException.
     */
    public void refresh(@NotNull final ComponentContext componentContext) throws TreeModelException {
        // set rootnode's dirty flag
        if (rootNode != null) {
            // The old root is cleared before the reference is dropped, so its subtree is marked
            // stale as well.
            rootNode.clear();
        }
        // reset runs first, so cell and header caches and, unless kept, the trackers start empty
        // for the new tree.
        reset();
        columnMaxes = null;
        columnMaxTotals = null;
        this.inspectedColumns.clear();
        allNodes.clear();
        rootNode = null;
        final ConfigDataObject configuration = getViewComponent().getConfiguration();
        Object object;
        try {
            // -1 is only a placeholder; recreateFilters also requires columnIteratorExist, so
            // without iterators the filter is never cleared.
            int oldColumnNumber = -1;
            if (columnIteratorExist) {
                modelSupport.getIteratorColumnObjects().clear();
                oldColumnNumber = getColumns().size();
                modelSupport.clearColumns();
                modelSupport.initColumns(componentContext, configuration);
                TableViewComponentUtils.refreshColumnConfiguration(getViewComponent(), componentContext);
            }

            // When the iterator yields a different number of columns, for example 5 before and 6
            // after, the existing filter was built for the old column set and is cleared.
            boolean recreateFilters = columnIteratorExist && (oldColumnNumber != getColumns().size());
            if (recreateFilters) {
                final FilterModel fModel = getViewComponent().getTableState().getFilterModel();
                if (fModel != null) {
                    fModel.clearFilter();
                }
            }

            // A node filter model, when set, replaces the configured root runtime value as the
            // source of root objects.
            if (this.nodeFilterModel != null) {
                object = this.nodeFilterModel.getNodeObjects(componentContext);
            } else {
                final RuntimeValue rootRV = (RuntimeValue) configuration.get(ROOT_PROPERTY);
                assert rootRV != null;
                object = rootRV.getValue(componentContext);
            }
        } catch (TableModelException e) {
            throw new TreeModelException(e);
        } catch (RuntimeValueException e) {
            throw new TreeModelException(e);
        }
        // if we get a list create a dummy listtreenode
        if (object instanceof List || object instanceof DataObject) {
            final List<?> data;
            if (object instanceof List) {
                data = (List) object;
            } else {
                // A single DataObject is wrapped in a one-element list, so the root is always a
                // list node.
                data = Collections.singletonList(object);
            }
            rootNode = createListTreeNode(null, data, "Root", this.portalWindowId, componentContext, null);
        } else if (object != null) {
            final String className = object.getClass().getName();
            throw new TreeModelException("Root object in treeComponentModel must be a DataObject instead of " + className);
        }
    }

    public void setNodeFilterModel(@NotNull final NodeFilterModel nodeFilterModel) {
        this.nodeFilterModel = nodeFilterModel;
    }

    /**
     * Triggers evaluation and then checks whether an entry was stored. getCachedValue returns
     * early without caching while a tracker is incomplete, so that case reports false. A cached
     * entry whose soft reference was cleared still counts as ready. Non-data nodes are always
     * ready.
     */
    public boolean isCellDataReady(@NotNull final ComponentContext componentContext,
                                   @NotNull final Object node, final int column) {
        if (node instanceof DataObjectTreeNode) {
            final TmpPair pair = getPairForRendering(column);
            getCachedValue(componentContext, pair.getMap(), pair.getRv(), (TreeComponentNode) node,
                    column);
            //noinspection unchecked
            final Pair<TreeComponentNode, Integer> key = Pair.make((TreeComponentNode) node, Integer.valueOf(column));
            final SoftReference softReference = pair.getMap().get(key);
            return softReference != null;
        } else {
            return true;
        }
    }

    /**
     * The lookup uses the column index, so it matches only trackers stored by getCachedValue for
     * that exact index; it returns null when none was created.
     */
    @Nullable
    public ProgressTracker getCellProgressTracker(@NotNull final Object node, final int column) {
        // TODO: use the column id (not the index)
        //noinspection unchecked
        final Pair<TreeComponentNode, Integer> key = Pair.make((TreeComponentNode) node, Integer.valueOf(column));
        return cellTrackers.get(key);
    }

    /**
     * Only data object nodes whose column configures cellDataAvailability.progressText get a
     * message. The current tracker is placed in the context as currentCellProgressTracker so the
     * text can show its progress; every other case yields null.
     */
    public String getCellProgressText(@NotNull final ComponentContext componentContext,
                                      @NotNull final Object node, final int col) {
        if (node instanceof DataObjectTreeNode) {
            final VCColumnElement element = modelSupport.getColumn(col);
            updateDynamicContext(node, componentContext, element.getId());
            final ConfigDataObject cdo = element.getConfigDataObject()
                    .getDataObject("cellDataAvailability");
            RuntimeValue rv = null;
            if (cdo != null) {
                rv = (RuntimeValue) cdo.get("progressText");
            }
            if (rv != null) {
                final ProgressTracker tracker = getCellProgressTracker(node, col);
                componentContext.getContext().put("currentCellProgressTracker", tracker);
                return rv.getDataPoint(componentContext).getRenderedText(componentContext);
            }
        }
        return null;
    }

    /**
     * Cancels and drops trackers unless keepCellTrackers was called, in which case the flag is
     * consumed. It then replaces every cache with an empty map, which also covers the first call,
     * when the maps are still null.
     */
    public void reset() {
        if (this.keepCellTrackers) {
            this.keepCellTrackers = false;
        } else {
            suspendCellTrackers();
            suspendChildrenProgressTrackers();
        }
        cachedCellValues = new HashMap<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>>();
        cachedExportCellValues = new HashMap<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>>();
        cachedCellTooltips = new HashMap<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>>();
        cachedSortCellValues = new HashMap<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>>();
        numberVisitedNodes = new HashMap<Integer, Integer>();
        cachedHeaderValues = new HashMap<String, DataPoint>();
        cachedHeaderTooltips = new HashMap<String, DataPoint>();
    }

    /**
     * Structural edits are not offered: the is-predicates return false and the matching actions
     * throw UnsupportedOperationException.
     */
    public boolean isDeletable(@NotNull final Object node) {
        return false;
    }

    public boolean deleteNode(@NotNull final String uniqueId,
                              @NotNull final ComponentContext componentContext) {
        throw new UnsupportedOperationException("deleteNode is not supported");
    }

    public boolean isRaisable(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        return false;
    }

    public boolean raiseNode(@NotNull final Object node) {
        throw new UnsupportedOperationException("raiseNode is not supported");
    }

    public boolean isLowerable(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        return false;
    }

    public boolean lowerNode(@NotNull final Object node) {
        throw new UnsupportedOperationException("lowerNode is node supported");
    }

    /**
     * Checks run in order and the first match decides. NoChildrenNode and the root are never
     * selectable, and neither is anything when single selection is undetermined. List nodes are
     * only selectable in single selection. With onlyLeafSelection, nodes with visible children are
     * excluded. Finally a per-type setting, either a RuntimeValue or a Boolean, decides; an
     * evaluation error makes the node unselectable.
     */
    public boolean isSelectable(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        if (node instanceof NoChildrenNode) {
            return false;
        }
        final Object root = getRoot();
        if (root == null || getUniqueId(node).equals(getUniqueId(root))) {
            return false;
        }
        final Boolean singleSelection = getViewComponent().isSingleSelection();
        if (singleSelection == null) {
            return false;
        }
        // In multiple selection, list nodes are never selectable, whatever isListNodeSelectable
        // says.
        if (node instanceof ListTreeNode && !singleSelection) {
            return false;
        }
        if (getViewComponent().getConfiguration().getBoolean("onlyLeafSelection")) {
            if (hasVisibleChildren(node, componentContext)) {
                return false;
            }
        }
        if (node instanceof LabelOnlyTypeNode) {
            final Type type = ((LabelOnlyTypeNode) node).getType();
            final DataType dType = getTypedObject(type, this.labelOnlyTypes);
            assert dType != null;
            // The label-only setting comes from the data type registered for the node's type, not
            // from the model-wide isNodeSelectable.
            final Object isSelectable = dType.getLabelOnlySelectable();
            boolean tmpSelectable = false;
            if (isSelectable instanceof RuntimeValue) {
                try {
                    updateDynamicContext(node, componentContext, null);
                    final Object obj = ((RuntimeValue) isSelectable).getValue(componentContext);
                    tmpSelectable = ConversionUtils.convertToBoolean(obj);
                } catch (RuntimeValueException e) {
                    LOG.error("failed to evaluate rv", e);
                }
            } else {
                tmpSelectable = ((Boolean) isSelectable).booleanValue();
            }
            return tmpSelectable;
        } else if (node instanceof DataObjectTreeNode) {
            boolean tmpSelectable = false;
            if (this.isNodeSelectable instanceof RuntimeValue) {
                try {
                    updateDynamicContext(node, componentContext, null);
                    final Object obj = ((RuntimeValue) this.isNodeSelectable).getValue(componentContext);
                    tmpSelectable = ConversionUtils.convertToBoolean(obj);
                } catch (RuntimeValueException e) {
                    LOG.error("failed to evaluate rv", e);
                }
            } else {
                tmpSelectable = ((Boolean) this.isNodeSelectable).booleanValue();
            }
            return tmpSelectable;
        } else if (node instanceof ListTreeNode) {
            boolean tmpSelectable = false;
            if (this.isListNodeSelectable instanceof RuntimeValue) {
                try {
                    updateDynamicContext(node, componentContext, null);
                    final Object obj = ((RuntimeValue) this.isListNodeSelectable).getValue(componentContext);
                    tmpSelectable = ConversionUtils.convertToBoolean(obj);
                } catch (RuntimeValueException e) {
                    LOG.error("failed to evaluate rv", e);
                }
            } else {
                tmpSelectable = ((Boolean) this.isListNodeSelectable).booleanValue();
            }
            return tmpSelectable;
        } else {
            // Node types not handled above are selectable.
            return true;
        }
    }

    /**
     * Text and tooltips in a tree table are per column, so the node-level variants throw; use
     * getValueAt and getTooltip with a column instead.
     */
    @NotNull
    public String getText(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        throw new UnsupportedOperationException("Method not supported in TreeTableModel");
    }

    @Nullable
    public String getTooltip(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        throw new UnsupportedOperationException("Method not supported in TreeTableModel");
    }

    @NotNull
    public List<VCElement> getTopColumnElements() {
        return modelSupport.getTopLevelElements();
    }

    /**
     * Groups return their children; columns are leaves, so they return an empty list.
     */
    @NotNull
    public List<VCElement> getChildColumnElements(@NotNull final Object columnElement) {
        if (columnElement instanceof VCGroupElement) {
            return ((VCGroupElement) columnElement).getChildren();
        } else if (columnElement instanceof VCColumnElement) {
            return Collections.emptyList();
        }
        assert false;
        return Collections.emptyList();
    }

    @NotNull
    public VCElement getColumnElement(@NotNull final String id) {
        return modelSupport.getAllColumnElements().get(id);
    }

    @NotNull
    public String getColumnElementId(@NotNull final Object columnElement) {
        if (columnElement instanceof VCGroupElement) {
            return ((VCGroupElement) columnElement).getId();
        } else if (columnElement instanceof VCColumnElement) {
            return ((VCColumnElement) columnElement).getId();
        }
        assert false;
        return null;
    }

    /**
     * Styles are per node; the column index is ignored.
     */
    @NotNull
    public Set<String> getStyles(@NotNull final ComponentContext componentContext, @NotNull final Object node,
                                 final int col) {
        return getStyles(node, componentContext);
    }

    @NotNull
    public String getDropDownLabel(@NotNull final ComponentContext componentContext,
                                   @NotNull final Object node) {
        final DataObject nodeObject = getNodeDataObject(node);
        return getViewComponent().getDropDownItemLabel(componentContext, nodeObject);
    }

    /**
     * Cached per element id. Groups supply their own tooltip. A column uses its headerTooltip
     * property when set, evaluated with the current column in the context, and falls back to the
     * cached header otherwise.
     */
    @Nullable
    public Object getHeaderTooltip(@NotNull final ComponentContext componentContext, @NotNull final Object columnElement) {
        final String id = ((VCElement) columnElement).getId();
        DataPoint dataPoint = cachedHeaderTooltips.get(id);
        if (dataPoint == null) {
            if (columnElement instanceof VCGroupElement) {
                dataPoint = ((VCGroupElement) columnElement).getHeaderTooltip(componentContext);
            } else if (columnElement instanceof VCColumnElement) {
                final int index = ((VCColumnElement) columnElement).getIndex();
                if (modelSupport.getColumns().get(index).isSet("headerTooltip")) {
                    updateDynamicContext(null, componentContext, id);
                    dataPoint = PropertyAccessor.getDataPoint(componentContext, modelSupport.getColumns().get(index),
                            "headerTooltip");
                } else {
                    dataPoint = getHeader(componentContext, columnElement);
                }
            }
            this.cachedHeaderTooltips.put(id, dataPoint);
        }
        return dataPoint;
    }

    /**
     * Cached per element id until the next reset. Column headers are resolved by getColumnHeader,
     * and group headers by the group itself.
     */
    @Nullable
    public DataPoint getHeader(@NotNull final ComponentContext componentContext, @NotNull final Object columnElement) {
        final String id = ((VCElement) columnElement).getId();
        DataPoint dataPoint = this.cachedHeaderValues.get(id);
        if (dataPoint == null) {
            if (columnElement instanceof VCGroupElement) {
                dataPoint = ((VCGroupElement) columnElement).getHeader(componentContext);
            } else if (columnElement instanceof VCColumnElement) {
                dataPoint = getColumnHeader(componentContext, (VCColumnElement) columnElement);
            }
            this.cachedHeaderValues.put(id, dataPoint);
        }
        return dataPoint;
    }

    public String getEmptyMessage(@NotNull final ComponentContext componentContext) {
        return null;
    }

    /**
     * NoChildrenNode is handled exactly as in getValueAt. For other nodes, a column's tooltip
     * runtime value has its own cache; without one, the tooltip is the displayed cell value.
     */
    public DataPoint getTooltip(@NotNull final ComponentContext componentContext,
                                @NotNull final Object node, final int column) {
        // TODO: the use of <NoChildrenNode> here is confusing; it is not the same as the 'noChildren' property
        if (node instanceof NoChildrenNode) {
            if (column == 0) {
                return ((NoChildrenNode) node).getObject();
            } else {
                return SimpleDataPoint.EMPTY_STRING;
            }
        }

        final ConfigDataObject cdo = this.modelSupport.getColumns().get(column);
        final RuntimeValue cellRv = (RuntimeValue) cdo.get("tooltip");
        if (cellRv != null) {
            return getCachedValue(componentContext, cachedCellTooltips, cellRv, (TreeComponentNode) node, column);
        } else {
            return getValueAt(componentContext, node, column);
        }
    }

    /**
     * The same choice as getPairForRendering, without a cache map: renderValue if set, else the
     * column's value.
     */
    @Nullable
    public RuntimeValue getRenderColumnRv(final int columnIndex) {
        RuntimeValue cellRv = (RuntimeValue) this.modelSupport.getColumns().get(columnIndex).
                get("renderValue");
        if (cellRv == null) {
            final VCColumnElement element = modelSupport.getColumn(columnIndex);
            cellRv = element.getValue();
        }
        return cellRv;
    }

    /**
     * Sorting always uses the column's value runtime value and the sort cache, never renderValue.
     */
    @NotNull
    private TmpPair getPairForSorting(final int column) {
        final VCColumnElement element = modelSupport.getColumn(column);
        return new TmpPair(cachedSortCellValues, element.getValue());
    }

    /**
     * Data object nodes sort by the column value through the sort cache. Label-only and other
     * nodes sort by what getValueAt returns, and a null data point becomes null. Any evaluation
     * exception is logged and the node sorts as null.
     */
    @Nullable
    public Object getValueForSortingAt(@NotNull final ComponentContext componentContext,
                                       @NotNull final Object node, final int column) {
        if (node instanceof LabelOnlyTypeNode) {
            // use the label from the column
            final DataPoint dp = getValueAt(componentContext, node, column);
            final RuntimeValueException e = dp.getException();
            if (e != null) {
                LOG.error("error evaluating sort value for column", e);
                return null;
            }
            if (dp.isNull()) {
                return null;
            }
            return dp.getValue(componentContext);
        } else if (node instanceof DataObjectTreeNode) {
            final TmpPair pair = getPairForSorting(column);
            final DataPoint dp = getCachedValue(componentContext, pair.getMap(), pair.getRv(),
                    (TreeComponentNode) node, column);
            if (dp.getException() != null) {
                LOG.error("error evaluating rv for 'value' property", dp.getException());
                return null;
            }
            return dp.getValue(componentContext);
        } else {
            final DataPoint dp = getValueAt(componentContext, node, column);
            final RuntimeValueException e = dp.getException();
            if (e != null) {
                LOG.error("error evaluating sort value for column", e);
                return null;
            }
            if (dp.isNull()) {
                return null;
            }
            return dp.getValue(componentContext);
        }
    }

    public boolean areChildrenReady(@NotNull final Object node,
                                    @NotNull final ComponentContext componentContext) {
        // Data object nodes decide for themselves; every other node type has its children at once.
        if (node instanceof DataObjectTreeNode) {
            return ((DataObjectTreeNode) node).areChildrenReady(componentContext);
        } else {
            return true;
        }
    }

    @NotNull
    public List<?> getChildrenInSameThread(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        return super.getChildrenInSameThread(node, componentContext);
    }

    // is used to track the progress of explicit children
    // (the progress of implicit children is taken care of by the node itself)
    public ProgressTracker getChildrenProgressTracker(@NotNull final Object node) {
        // Only data object nodes have explicit children trackers; after
        // suspendChildrenProgressTrackers the lookup returns null.
        if (node instanceof DataObjectTreeNode) {
            final String nodeId = getUniqueId(node);
            return this.childrenProgressTrackers.get(nodeId);
        } else {
            return null;
        }
    }

    @NotNull
    public List<?> getChildren(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        return ((TreeComponentNode) node).getChildren(componentContext);
    }

    /**
     * Checks cancellation, then writes the current iterator column and node objects into the
     * shared context. Keys are only overwritten, never removed. An entry written for an earlier
     * node stays for keys the current node type does not set; a list node, for example, leaves
     * currentNode from the last data object node. A null node sets only the column.
     */
    private void updateDynamicContext(final Object node, @NotNull final ComponentContext componentContext, @Nullable final String colId) {
        componentContext.checkIfCancelled();
        // add the current column
        if (colId != null) {
            // Only iterator columns have a column object; for ordinary columns currentColumn is
            // left as it was.
            final Object columnObject = this.modelSupport.getIteratorColumnObjects().get(colId);
            if (columnObject != null) {
                componentContext.getContext().put("currentColumn", columnObject);
            }
        }

        // try to get the node, e.g. cell values would computed in the dynamic context of nodes)
        // there is a contract, in order to have correct caching to cells' values
        // we can't rely on the component context between of nodes and cells at the rendering time
        // so nodes should be synchronize with corresponding cells computation at logic level.
        if (node != null) {
            // The parents list is rebuilt for each call, so cost grows with node depth.
            componentContext.getContext().put(PARENTS_OF_CURRENT_NODE, getParentNodes(node));
            final Object currentObject = ((TreeComponentNode) node).getObject();
            // NonDataDataObjectNode is checked before DataObjectTreeNode, so a node that is both
            // takes this branch and sets the label-only key instead of currentNode.
            if (node instanceof NonDataDataObjectNode) {
                componentContext.getContext().put(EXPLOCIT_CHILDREN_KEY_CURRENT_NODE, currentObject);
                componentContext.getContext().put(LABEL_ONLY_TYPE_CURRENT_NODE, currentObject);
            } else if (node instanceof DataObjectTreeNode) {
                componentContext.getContext().put(EXPLOCIT_CHILDREN_KEY_CURRENT_NODE, currentObject);
                componentContext.getContext().put(CONTEXT_KEY_CURRENT_NODE, currentObject);
            } else if (node instanceof ListTreeNode) {
                componentContext.getContext().put(CONTEXT_KEY_CURRENT_LIST_NODE, currentObject);
            } else if (!(node instanceof NoChildrenNode)) {
                throw new IllegalStateException("Unknown node type: " + node.getClass().getName());
            }
        }
    }

    /**
     * Evaluates the explicit children runtime value of the data type registered for the node's
     * type, with the node in the context. A missing data type or runtime value gives an empty
     * list, and so does an evaluation error after it is logged.
     */
    @NotNull
    public List<?> getExpliciteChildren(@NotNull final DataObjectTreeNode node,
                                        @NotNull final ComponentContext componentContext) {
        List<?> result = null;
        final Type type = node.getObject().getType();
        final DataType dataType = getTypedObject(type, this.dataTypes);
        if (dataType != null) {
            final RuntimeValue explCh = dataType.getExpliciteChildren();
            if (explCh != null) {
                try {
                    updateDynamicContext(node, componentContext, null);
                    result = TableUtils.convertToList(explCh, componentContext);
                } catch (RuntimeValueException e) {
                    LOG.error("could not evaluate explicit children property for type: " +
                            type.toString() + " :" + e.toString());
                    result = Collections.EMPTY_LIST;
                }
            }
        }
        return result != null ? result : Collections.EMPTY_LIST;
    }

    /**
     * Returns the data objects of the node's ancestors, nearest first, without the root and the
     * node itself. For example, path [ROOT, A, B, C] becomes [A, B, C], then [C, B, A] after
     * reversing, then [B, A]. The path must hold at least the root and the node, and it is
     * modified in place.
     */
    @NotNull
    public List<?> getParentNodes(@NotNull Object node) {
        if (node instanceof FilteredWrapperNode) {
            node = ((FilteredWrapperNode) node).getOriginalNode();
        }
        final List<Object> parentObjects = new ArrayList<Object>();
        final List<?> pathList = getNodePath(node);
        assert pathList != null;
        assert pathList.size() >= 2;
        pathList.remove(0); // remove the ROOT node
        Collections.reverse(pathList);
        pathList.remove(0); // the current node
        for (Object aNode : pathList) {
            parentObjects.add(getNodeDataObject(aNode));
        }
        return parentObjects;
    }

    /**
     * Allocates both arrays on first use, sized to the current column count and filled with NaN,
     * and inspects the column only then. A column is computed while either value is NaN: a
     * configured "max" sets both, otherwise the whole tree is walked. With no root the column
     * stays NaN and is tried again on the next call.
     */
    private void calcColumnMaxes(final ComponentContext componentContext, final int column) throws TableRenderConfigException {
        if (columnMaxes == null || columnMaxTotals == null) {
            inspectColumn(componentContext, column);
            final int columnCount = modelSupport.getColumns().size();
            if (columnMaxes == null) {
                columnMaxes = new double[columnCount];
                Arrays.fill(columnMaxes, Double.NaN);
            }

            if (columnMaxTotals == null) {
                columnMaxTotals = new double[columnCount];
                Arrays.fill(columnMaxTotals, Double.NaN);
            }
        }
        if (Double.isNaN(columnMaxes[column]) || Double.isNaN(columnMaxTotals[column])) {
            // Starts from -Double.MAX_VALUE so any real value replaces it; a column with no
            // numeric cells ends with that value.
            double[] currentMaxes = {-Double.MAX_VALUE, -Double.MAX_VALUE};
            final Object maxObj = getColumns().get(column).get("max");
            if (maxObj != null) {
                final double dMax = TableViewComponentUtils.evalColumMax(componentContext, column, maxObj);
                columnMaxes[column] = dMax;
                columnMaxTotals[column] = dMax;
            } else {
                final TreeComponentNode root = getRoot();
                if (root != null) {
                    final SpecificTimeRange str = TimeRangeUtils.getSpecificTimeRange(componentContext);
                    currentMaxes = getMax(root, componentContext, column, currentMaxes, str);
                    columnMaxes[column] = currentMaxes[0];
                    columnMaxTotals[column] = currentMaxes[1];
                }
            }
        }
    }

    /**
     * Walks the subtree depth-first and updates [max, total] in place. A number raises the max,
     * and the total becomes at least the max. A list contributes its biggest element and its sum.
     * A DataObject contributes its period max unless that is null or Double.MAX_VALUE. For
     * example, cells 3, [2, 5] and 4 give [3, 3], then [5, 7], then [5, 7].
     */
    private double[] getMax(@NotNull final TreeComponentNode node, @NotNull final ComponentContext componentContext,
                            final int column, @NotNull double[] currentMaxes, @NotNull final SpecificTimeRange str)
            throws TableRenderConfigException {
        Integer numberVisitedNodesInColumn = numberVisitedNodes.get(column);
        if (numberVisitedNodesInColumn == null) {
            numberVisitedNodesInColumn = 0;
        }
        // The counter grows across walks of the same column until reset, so the limit applies to
        // all nodes visited since then.
        numberVisitedNodesInColumn = numberVisitedNodesInColumn + 1;
        numberVisitedNodes.put(column, numberVisitedNodesInColumn);
        final int perServValue = PERFORMANCE_SERVICE.getMaxNodesTreeTableColumnMax();
        if (numberVisitedNodesInColumn > perServValue) {
            throw new TableRenderConfigException("failed to calculate max in the column " + column + "as tree contain more then " +
                    perServValue + " nodes. You should set 'Column Maximum Value' " +
                    "property on the columns");
        }
        final Object dataValue = getValueForSortingAt(componentContext, node, column);
        if (dataValue instanceof Number) {
            currentMaxes[0] = Math.max(currentMaxes[0], (((Number) dataValue).doubleValue()));
            currentMaxes[1] = Math.max(currentMaxes[1], currentMaxes[0]);
        } else if (dataValue instanceof List) {
            currentMaxes[0] = Math.max(currentMaxes[0], RendererUtils.getBiggestNumericValueFromList((List) dataValue));
            currentMaxes[1] = Math.max(currentMaxes[1], RendererUtils.totalNumericList((List) dataValue, componentContext));
        } else if (dataValue instanceof DataObject) {
            final Double periodMax = DataObjectUtils.getPeriodMaxFromMetric((DataObject) dataValue, str);
            if (periodMax != null && periodMax != Double.MAX_VALUE) {
                currentMaxes[0] = Math.max(currentMaxes[0], periodMax);
                currentMaxes[1] = Math.max(currentMaxes[1], periodMax);
            }
        }
        final List<TreeComponentNode> children = node.getChildren(componentContext);
        for (final TreeComponentNode treeComponentNode : children) {
            currentMaxes = getMax(treeComponentNode, componentContext, column, currentMaxes, str);
        }
        return currentMaxes;
    }

    /**
     * Evaluates the column's cellDataAvailability.cellProgressTracker runtime value with the node
     * and column in context. A result that is not a ProgressTracker, or an evaluation error, is
     * logged and gives null, which means the cell is computed without waiting.
     */
    @Nullable
    private ProgressTracker createCellProgressTracker(@NotNull final ComponentContext componentContext,
                                                      @NotNull final TreeComponentNode node, final int column) {
        final VCColumnElement element = modelSupport.getColumn(column);
        final ConfigDataObject cdo = element.getConfigDataObject()
                .getDataObject("cellDataAvailability");
        RuntimeValue rv = null;
        if (cdo != null) {
            rv = (RuntimeValue) cdo.get("cellProgressTracker");
        }
        if (rv != null) {
            try {
                updateDynamicContext(node, componentContext, element.getId());
                final Object obj = rv.getValue(componentContext);
                if (obj != null && !(obj instanceof ProgressTracker)) {
                    LOG.warn("The progress tracker doesn't implement the expected interface, the class is: " + obj.getClass().getName());
                    return null;
                }
                return (ProgressTracker) obj;
            } catch (RuntimeValueException e) {
                LOG.warn(LogUtils.addViewAndUserToMessage("Error getting progressTracker"), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the cached DataPoint unless its reference is missing or cleared. Label-only and list
     * nodes compute only column 0 and give an empty string elsewhere; a list node without a
     * runtime value uses its text. Data object nodes may wait on a progress tracker. A null result
     * is stored as NULL_VALUE, so a missing value is not evaluated again.
     */
    @NotNull
    private DataPoint getCachedValue(@NotNull final ComponentContext componentContext,
                                     @NotNull final Map<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>> cellValues,
                                     @Nullable RuntimeValue rv, @NotNull final TreeComponentNode node, final int column) {
        final Pair<TreeComponentNode, Integer> key = Pair.make(node, column);
        SoftReference<DataPoint> softReference = cellValues.get(key);
        DataPoint obj = null;
        if (softReference != null) {
            obj = softReference.get();
        }
        // A soft reference the garbage collector has cleared is treated as a miss and overwritten
        // below.
        if (softReference == null || obj == null) {
            if (node instanceof LabelOnlyTypeNode) {
                if (column == 0) {
                    final VCColumnElement element = modelSupport.getColumn(column);
                    updateDynamicContext(node, componentContext, element.getId());
                    assert rv != null;
                    obj = rv.getDataPoint(componentContext);
                } else {
                    obj = SimpleDataPoint.EMPTY_STRING;
                }
            } else if (node instanceof DataObjectTreeNode) {
                final VCColumnElement element = modelSupport.getColumn(column);
                updateDynamicContext(node, componentContext, element.getId());
                assert rv != null;
                // TODO: use the column id not the index
                ProgressTracker cellTracker = this.cellTrackers.get(key);
                if (cellTracker == null) {
                    cellTracker = createCellProgressTracker(componentContext, node, column);
                }
                if (cellTracker != null) {
                    // The tracker is stored before being checked, so getCellProgressTracker and
                    // getCellProgressText can see it while the cell is pending.
                    this.cellTrackers.put(key, cellTracker);
                    boolean completed = false;
                    try {
                        if (cellTracker instanceof UndeterminedProgressTracker) {
                            completed = ((UndeterminedProgressTracker) cellTracker).isComplete();
                        } else if (cellTracker instanceof PercentageProgressTracker) {
                            final int progress = ((PercentageProgressTracker) cellTracker).getProgress();
                            //noinspection MagicNumber
                            if (progress >= 100) {
                                completed = true;
                            }
                        } else {
                            LOG.warn("The progress tracker doesn't implement any of the expected interfaces, the class is: "
                                    + cellTracker.getClass().getName());
                        }
                        if (!completed) {
                            // Returns without caching, so each call polls the tracker again until
                            // it completes.
                            return SimpleDataPoint.NULL_VALUE;
                        } else {
                            // The completed tracker is published so the runtime value evaluated
                            // next can read it.
                            componentContext.getContext().put("currentCellProgressTracker", cellTracker);
                        }
                    } catch (ProgressException e) {
                        // A tracker failure becomes a data point carrying the exception; since obj
                        // is now set, the runtime value is not evaluated, and the error is cached.
                        obj = new SimpleDataPoint(null, null, new RuntimeValueException(e));
                    }
                }
                if (obj == null) {
                    obj = rv.getDataPoint(componentContext);
                }
            } else if (node instanceof ListTreeNode) {
                final ListTreeNode listNode = (ListTreeNode) node;
                if (column == 0) {
                    // Without a listNodeValue runtime value, the list node's own text is shown in
                    // column 0.
                    if (rv != null) {
                        final VCColumnElement element = modelSupport.getColumn(column);
                        updateDynamicContext(node, componentContext, element.getId());
                        obj = rv.getDataPoint(componentContext);
                    } else {
                        obj = new SimpleDataPoint(listNode.getText());
                    }
                } else {
                    obj = SimpleDataPoint.EMPTY_STRING;
                }
            } else {
                throw new IllegalStateException("Unknown node type: " + node.getClass().getName());
            }
            if (obj == null) {
                obj = SimpleDataPoint.NULL_VALUE;
            }
            softReference = new SoftReference<DataPoint>(obj);
            cellValues.put(key, softReference);
        }
        return obj;
    }

    /**
     * Evaluates the column's prepareForSorting property once, only for its side effects, with the
     * column in the context. The column is marked inspected only on success, so a failed
     * evaluation is retried on the next call.
     */
    protected void inspectColumn(@NotNull final ComponentContext componentContext, final int column) {
        if (!this.inspectedColumns.contains(column)) {
            final ConfigDataObject columnConfig = modelSupport.getColumns().get(column);
            // evaluate 'prepareForSorting'
            try {
                final String columnId = modelSupport.getColumn(column).getId();
                updateDynamicContext(null, componentContext, columnId);
                PropertyAccessor.get(componentContext, columnConfig, "prepareForSorting");
                this.inspectedColumns.add(column);
            } catch (RuntimeValueException e) {
                LOG.error("error evaluating 'prepareForInspection' property", e);
            }
        }
    }

    /**
     * Inspects every configured column in index order; columns already inspected are skipped by
     * inspectColumn.
     */
    public void inspectColumns(@NotNull final ComponentContext componentContext) {
        for (int i = 0; i < getColumns().size(); ++i) {
            inspectColumn(componentContext, i);
        }
    }

    /**
     * Filtered wrappers are unwrapped first. Nodes without a data object, and the root, cannot be
     * dragged. With no configured setting, all others can. Otherwise the setting, a RuntimeValue
     * evaluated with the node in context or a literal, is converted to boolean, and an evaluation
     * error gives false.
     */
    public boolean isDraggable(@NotNull final ComponentContext componentContext,
                               @NotNull Object node) {
        if (node instanceof FilteredWrapperNode) {
            node = ((FilteredWrapperNode) node).getOriginalNode();
        }
        final DataObject dataObject = getNodeDataObject(node);
        if (dataObject == null) {
            return false;
        }
        final Object root = getRoot();
        if (root == null || getUniqueId(node).equals(getUniqueId(root))) {
            return false;
        }
        if (this.isDraggable == null) {
            return true;
        } else {
            boolean draggable = false;
            try {
                updateDynamicContext(node, componentContext, null);
                final Object obj;
                if (this.isDraggable instanceof RuntimeValue) {
                    obj = ((RuntimeValue) this.isDraggable).getValue(componentContext);
                } else {
                    obj = this.isDraggable;
                }
                draggable = ConversionUtils.convertToBoolean(obj);
            } catch (RuntimeValueException e) {
                LOG.error("failed to evaluate rv", e);
            }
            return draggable;
        }
    }

    /**
     * Affects only the next reset, which keeps both cell and children trackers and clears this
     * flag.
     */
    public void keepCellTrackers() {
        this.keepCellTrackers = true;
    }

    /**
     * Pairs a cache map with the runtime value to evaluate into it, so rendering and sorting can
     * both feed getCachedValue while choosing different maps.
     */
    private static class TmpPair {
        private final Map<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>> map;
        private final RuntimeValue rv;

        private TmpPair(@NotNull final Map<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>> map,
                        @NotNull final RuntimeValue rv) {
            this.map = map;
            this.rv = rv;
        }

        @NotNull
        public Map<Pair<TreeComponentNode, Integer>, SoftReference<DataPoint>> getMap() {
            return map;
        }

        @NotNull
        public RuntimeValue getRv() {
            return rv;
        }
    }

}
