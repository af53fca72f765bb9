package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.FilterController;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;
import com.raldaro.wcf.portal.components.tree.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of data objects shown by the data browsers: under the root (an object or a list), each data object's data-object
 * properties, lists as list nodes. The nodes register themselves by id as they are created; subclasses decide which
 * properties and objects are shown and which nodes stand for them.
 */
public abstract class DataObjectTreeModel extends SimplifiedAbstractTreeTableModel {

    /** Set to <code>true</code> to show the "uniqueId" property of the objects. */
    protected static final boolean SHOW_UNIQUEIDS = false;

    private static final String[] COLUMN_NAMES = {"name"};

    /** The object or list shown. */
    @Nullable
    protected Object rootObject;

    /** The query node the root list comes from, or <code>null</code>. */
    @Nullable
    protected RootQueryNode rootObjectParent;

    @Nullable
    protected SimpleTreeTableNode root;

    /** The nodes below the root, by id. */
    protected final Map<String, SimpleTreeTableNode> allChildren = new HashMap<String, SimpleTreeTableNode>();

    /** The trackers of the children being read, by node id. */
    private final Map<String, ProgressTracker> progressTrackers = new HashMap<String, ProgressTracker>();

    @Nullable
    protected FilterController filterController;

    protected DataObjectTreeModel() {
        this(COLUMN_NAMES, null);
    }

    protected DataObjectTreeModel(@Nullable FilterController filterController) {
        this(COLUMN_NAMES, filterController);
    }

    protected DataObjectTreeModel(@NotNull String[] columnNames, @Nullable FilterController filterController) {
        super(columnNames, Constants.I18N);
        this.filterController = filterController;
    }

    /** Returns <code>true</code> when only objects that can be loaded again (by their data source) are shown. */
    public abstract boolean onlyReloadableAllowed();

    /** Returns <code>true</code> when the tree may show query nodes. */
    public boolean isAllowsRootQueryNode() {
        return false;
    }

    public void registerNode(@NotNull String nodeId, @NotNull SimpleTreeTableNode node) {
        allChildren.put(nodeId, node);
    }

    public void unregisterNode(@NotNull String nodeId) {
        allChildren.remove(nodeId);
        progressTrackers.remove(nodeId);
    }

    public void registerProgressTracker(@NotNull String nodeId, @NotNull ProgressTracker tracker) {
        progressTrackers.put(nodeId, tracker);
    }

    /** Stops the reading of children still going on. */
    public void cancelProgressTrackers() {
        for (ProgressTracker tracker : new ArrayList<ProgressTracker>(progressTrackers.values())) {
            if (tracker instanceof Cancellable) {
                ((Cancellable) tracker).cancel(Cancellable.Origin.system);
            }
        }
        progressTrackers.clear();
    }

    /** Returns whether a property of the objects is shown: the public ones. */
    public boolean isPropertyIncluded(@NotNull ComponentContext componentContext, @NotNull Property property) {
        return !property.isPrivate();
    }

    /** Returns whether an object is shown; with only reloadable objects allowed, those that can be loaded again. */
    public boolean isObjectIncluded(@NotNull ComponentContext componentContext, @NotNull DataBrowserNode parentNode, @NotNull Object object,
            @NotNull SpecificTimeRange timeRange, @Nullable DataObject parent, @Nullable Property parentProperty) {
        return !onlyReloadableAllowed() || DataObjectUtils.isReloadable(object, parent, parentProperty);
    }

    @NotNull
    protected DataObjectNode createDataObjectNode(@NotNull DataBrowserNode parent, @NotNull DataObject dataObject, @Nullable Property property,
            @NotNull String idPrefix, @NotNull String text, @Nullable String tooltip, @NotNull SpecificTimeRange timeRange,
            @NotNull ComponentContext componentContext) {
        return new DataObjectNode(parent, dataObject, property, idPrefix, text, tooltip, true, timeRange, this);
    }

    @NotNull
    protected ListTreeNode createListNode(@NotNull DataObjectNode parent, @NotNull Property property, @NotNull SpecificTimeRange timeRange,
            @NotNull ComponentContext componentContext) {
        return new ListTreeNode(parent.getObject(componentContext), property, ListTreeNode.buildUniqueId(parent, property),
                property.getValueType(), property.getName(componentContext.getLocale()),
                property.getDescription(componentContext.getLocale()), timeRange, this);
    }

    /** Returns the node of a property of a single value that is no data object, or <code>null</code> to show none. */
    @Nullable
    protected DataBrowserNode createPropertyNode(@NotNull DataObjectNode parent, @NotNull Property property, @NotNull SpecificTimeRange timeRange,
            @NotNull ComponentContext componentContext) {
        return null;
    }

    @NotNull
    protected DataBrowserNode createObjectNode(@NotNull DataBrowserNode parent, @NotNull Object object, @NotNull SpecificTimeRange timeRange) {
        return new DataResultsObjectNode(object, parent.getUniqueId() + ':' + parent.getChildren().size(), "", timeRange, this);
    }

    @Nullable
    public Object getRoot() {
        return root;
    }

    @Nullable
    public Object getNode(@NotNull String uniqueId) {
        if (root != null && root.getUniqueId().equals(uniqueId)) {
            return root;
        }
        return allChildren.get(uniqueId);
    }

    public int getLevel(@NotNull Object node) {
        return ((SimpleTreeTableNode) node).getLevel();
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public List<? extends TreeNode> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return (List<? extends TreeNode>) (node instanceof DataBrowserNode ? ((DataBrowserNode) node).getChildrenInSameThread(componentContext) : super.getChildren(node, componentContext));
    }

    @Override
    public boolean areChildrenReady(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return !(node instanceof DataBrowserNode) || ((DataBrowserNode) node).areChildrenReady(componentContext);
    }

    @Nullable
    @Override
    public ProgressTracker getChildrenProgressTracker(@NotNull Object node) {
        return node instanceof DataBrowserNode ? ((DataBrowserNode) node).getChildrenProgressTracker() : null;
    }

    @Override
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return node instanceof DataNode;
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return ((TreeNode) node).getText(componentContext.getLocale());
    }
}
