/*
 * Builds a tree-table of the modules' queries under one root node and gives each query's subtree
 * its own data model. refresh rebuilds everything: it cancels running progress trackers, drops the
 * per-query models, creates a fresh root and adds one RootQueryNode for each query whose results
 * type can be read, pairing that node with a new model under the same id. Children, readiness,
 * progress trackers and actions are chosen by node class. Query and data-browser nodes answer for
 * themselves, and other nodes fall back to the base tree-table model. Ids not found under the root
 * are searched in every per-query model.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.SimplifiedColumnHandler;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableNodeModel;
import com.raldaro.wcf.portal.components.tree.DefaultNodeAction;
import com.raldaro.wcf.portal.components.tree.NodeAction;
import com.raldaro.wcf.portal.components.tree.TreeModelException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the data browsers that start from the queries of the modules: under a hidden root ("/"), one {@link RootQueryNode}
 * a query (id "system:" and the query's id), each browsed by its own data model from {@link #createDataBrowserModel()}.
 * Subclasses set their columns with {@link #initColumns(String[])} and render the cells.
 */
public abstract class AbstractRootQueryBrowserModel extends TreeTableNodeModel implements RootQueryModel {

    private static final Log LOG = LogFactory.getLog(AbstractRootQueryBrowserModel.class);

    /**
     * The root's id, which is also the label refresh gives it.
     */
    private static final String ROOT_ID = "/";
    /**
     * Query node ids are this prefix followed by the query's fully qualified id, so a query with
     * fully qualified id q gets the node id "system:q".
     */
    private static final String QUERY_ID_PREFIX = "system:";

    /**
     * One action instance is shared by every node that offers search. getActions hands it out only
     * when search is enabled, and only for list and query nodes.
     */
    private static final Collection<? extends NodeAction> ACTIONS =
            Collections.singleton(new DefaultNodeAction("filterNode", "tree/search", "15", "10", Constants.I18N, "search"));

    /** Set to <code>true</code> when the name column shows the name with the type. */
    protected final boolean showNameTypePair;
    /** The type of the data offered, or <code>null</code> for any. */
    @Nullable
    protected final Type allowedType;
    /**
     * Read only by getActions, to decide whether the search action is offered.
     */
    private final boolean enableSearch;

    /**
     * Set by initColumns and null until then, so every column method needs initColumns to have run
     * first.
     */
    protected SimplifiedColumnHandler columnHandler;
    /**
     * Null until the first refresh, and getNode returns null while it is.
     */
    @Nullable
    protected SimpleTreeTableNode root;

    /** The data model of each query node, by node id. */
    protected final Map<String, DataObjectTreeModel> dataBrowserModels = new HashMap<String, DataObjectTreeModel>();
    /**
     * Trackers registered by query through registerProgressTracker. Each refresh cancels them all
     * and drops them.
     */
    private final Map<String, ProgressTracker> progressTrackers = new HashMap<String, ProgressTracker>();

    protected AbstractRootQueryBrowserModel(boolean showNameTypePair, @Nullable Type allowedType, boolean enableSearch) {
        this.showNameTypePair = showNameTypePair;
        this.allowedType = allowedType;
        this.enableSearch = enableSearch;
    }

    /** Sets the columns; their names are keys of the portal's messages. */
    protected void initColumns(@NotNull String[] columnNames) {
        // Replaces any handler set earlier.
        columnHandler = new SimplifiedColumnHandler(columnNames);
    }

    /** Returns a new model for the data of one query. */
    protected abstract DataObjectTreeModel createDataBrowserModel();

    public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
        // Must come before the models are cleared: cancelProgressTrackers also reaches each model
        // in dataBrowserModels, and after clear() those models could no longer be reached to
        // cancel their trackers.
        cancelProgressTrackers();
        dataBrowserModels.clear();
        // A fresh root, so nodes from an earlier refresh can no longer be reached from the tree.
        root = new SimpleTreeTableNode(ROOT_ID, "/", false);
        Locale locale = componentContext.getLocale();
        // Read once, so every query node built in this refresh gets the same time range.
        SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
        // Loops over a copy of the module list taken at this point.
        for (Module module : new ArrayList<Module>(ModuleManager.getModules())) {
            for (QueryEntity query : module.getQueries()) {
                Type type;
                try {
                    type = query.getResultsType();
                } catch (DataSourceException e) {
                    // A query whose results type cannot be read is left out.
                    LOG.warn("Error reading the results type of query " + query.getFullyQualifiedId(), e);
                    continue;
                }
                // The node and its model share this id, which lets getNode search the model and
                // the next refresh cancel its trackers.
                String id = QUERY_ID_PREFIX + query.getFullyQualifiedId();
                DataObjectTreeModel model = createDataBrowserModel();
                dataBrowserModels.put(id, model);
                root.addChild(new RootQueryNode(query, type, id, query.getDisplayName(locale), query.getContextHelp(locale), timeRange, model));
            }
        }
    }

    /**
     * Only trackers that implement Cancellable are cancelled, with the system origin. The others
     * are simply dropped from the map.
     */
    private void cancelProgressTrackers() {
        for (ProgressTracker tracker : progressTrackers.values()) {
            if (tracker instanceof Cancellable) {
                ((Cancellable) tracker).cancel(Cancellable.Origin.system);
            }
        }
        progressTrackers.clear();
        // Each per-query model then cancels the trackers it holds itself.
        for (DataObjectTreeModel model : dataBrowserModels.values()) {
            model.cancelProgressTrackers();
        }
    }

    public void registerProgressTracker(@NotNull String query, @NotNull ProgressTracker progressTracker) {
        // A second registration for the same query replaces the first in the map, and the first is
        // then not cancelled by a later refresh.
        progressTrackers.put(query, progressTracker);
    }

    public boolean allowNodesWithInfo(boolean isList, @NotNull Type type) {
        // isList plays no part. With no allowed type every type is accepted. Otherwise the type
        // must be assignable to the allowed type as TypeSupport judges it, for example a subtype
        // of it.
        return allowedType == null || TypeSupport.isAssignableFrom(allowedType, type);
    }

    @Nullable
    public Object getRoot() {
        return root;
    }

    /** Finds the root, a query node or a node read below one; <code>null</code> for an unknown id. */
    @Nullable
    public Object getNode(@NotNull String uniqueId) {
        if (root == null) {
            return null;
        }
        if (root.getUniqueId().equals(uniqueId)) {
            return root;
        }
        // Query nodes are children of the root, so they are looked up there first. Nodes read
        // below a query are found only by asking each per-query model in turn, and the first model
        // that knows the id wins.
        Object node = root.getChild(uniqueId);
        if (node != null) {
            return node;
        }
        for (DataObjectTreeModel model : dataBrowserModels.values()) {
            node = model.getNode(uniqueId);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    public int getLevel(@NotNull Object node) {
        // Every node passed in must be a SimpleTreeTableNode, or this cast throws
        // ClassCastException.
        return ((SimpleTreeTableNode) node).getLevel();
    }

    @NotNull
    @Override
    public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Query nodes answer through their own getChildren, while data-browser nodes are asked
        // through getChildrenInSameThread even on this path.
        if (node instanceof RootQueryNode) {
            return ((RootQueryNode) node).getChildren(componentContext);
        } else if (node instanceof DataBrowserNode) {
            return ((DataBrowserNode) node).getChildrenInSameThread(componentContext);
        }
        return super.getChildren(node, componentContext);
    }

    @NotNull
    @Override
    public List<?> getChildrenInSameThread(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (node instanceof DataBrowserNode) {
            return ((DataBrowserNode) node).getChildrenInSameThread(componentContext);
        }
        return super.getChildrenInSameThread(node, componentContext);
    }

    @Override
    public boolean areChildrenReady(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Any node that is not a data-browser node counts as always ready.
        return !(node instanceof DataBrowserNode) || ((DataBrowserNode) node).areChildrenReady(componentContext);
    }

    @Nullable
    @Override
    public ProgressTracker getChildrenProgressTracker(@NotNull Object node) {
        // Only data-browser nodes have a tracker for their children, and other nodes get null.
        return node instanceof DataBrowserNode ? ((DataBrowserNode) node).getChildrenProgressTracker() : null;
    }

    @Override
    public boolean useProgressiveDisclosureMode(@NotNull Object node) {
        return node instanceof ListTreeNode || node instanceof RootQueryNode;
    }

    @Override
    public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Query and list nodes are expanded lazily, so they show as having children.
        return node instanceof RootQueryNode || node instanceof ListTreeNode || super.hasVisibleChildren(node, componentContext);
    }

    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return node instanceof DataNode;
    }

    @Override
    public Collection<? extends NodeAction> getActions(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Returns null, not an empty collection, when no action is offered.
        return enableSearch && (node instanceof ListTreeNode || node instanceof RootQueryNode) ? ACTIONS : null;
    }

    /** Collapsing drops the children read, so opening the node again reads them anew. */
    public void onCollapse(@NotNull String nodeId, @NotNull ComponentContext componentContext) {
        // An unknown id or a node of another class leaves everything as it is.
        Object node = getNode(nodeId);
        if (node instanceof DataBrowserNode) {
            ((DataBrowserNode) node).clear();
        }
    }

    @NotNull
    public List<?> getTopColumnElements() {
        // All column methods below delegate to the handler set by initColumns.
        return columnHandler.getTopColumnElements();
    }

    @NotNull
    public List<?> getChildColumnElements(@NotNull Object columnElement) {
        return columnHandler.getChildColumnElements(columnElement);
    }

    @NotNull
    public Object getColumnElement(@NotNull String id) {
        return columnHandler.getColumnElement(id);
    }

    @NotNull
    public String getColumnElementId(@NotNull Object columnElement) {
        return columnHandler.getColumnElementId(columnElement);
    }

    @Nullable
    public String getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
        String text = columnHandler.getHeader(componentContext, columnElement);
        // Blank header text is returned unchanged, and any other text is used as a key into the
        // portal's messages.
        return StringUtils.isNotBlank(text) ? Constants.I18N.getString(componentContext.getLocale(), text) : text;
    }

    @Nullable
    public String getHeaderTooltip(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
        // No column has a header tooltip, no cell has a tooltip and there is no empty-table
        // message, since these three methods return null.
        return null;
    }

    @Nullable
    public Object getValueForSortingAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        // Sorting uses the same values as the cells, as given by the subclass's getValueAt.
        return getValueAt(componentContext, node, column);
    }

    @Nullable
    public Object getTooltip(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return null;
    }

    @Nullable
    public String getEmptyMessage(@NotNull ComponentContext componentContext) {
        return null;
    }
}
