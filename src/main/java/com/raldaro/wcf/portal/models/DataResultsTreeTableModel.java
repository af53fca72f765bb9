/*
 * Drives a three-column tree table (name, value, data type) over query results. refresh rebuilds
 * the root from rootObject. A DataFilter becomes a filter-backed list node, a non-empty list
 * becomes a list node typed by its elements' common type, and null or an empty list leaves no
 * root. The factory overrides make the base model build the results-specific node classes, and
 * getValueAt reads each column from those nodes. Inclusion, selection and styles go first to an
 * optional RootQueryModel and then to the onlyReloadableAllowed flag; setRoot must be called
 * before refresh for the new objects to appear.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.components.tree.TreeNode;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataResultsTreeTableModel extends DataObjectTreeModel {
    private static final Log LOG = LogFactory.getLog(DataResultsTreeTableModel.class);
    /**
     * The column order fixes the indexes 0, 1 and 2 that getValueAt switches on.
     */
    private static final String[] COLUMN_NAMES = {"name", "value", "dataType"};
    /**
     * A static counter shared by all instances, so object-node ids keep growing across models and
     * refreshes.
     */
    private static long uniqueID = 0;
    private final String emptyMessageKey;
    protected boolean onlyReloadableAllowed;
    private final RootQueryModel rootQueryModel;
    private boolean allowsRootQueryNode = true;
    private boolean sortRootChildren = true;
    private boolean showNamePairs = false;
    private boolean showUniqueIds = false;

    public DataResultsTreeTableModel(boolean onlyReloadableAllowed, @Nullable String emptyMessageKey, boolean sortRootChildren, boolean showUniqueIds) {
        // Delegates with no root query model, then overwrites the two flags that the other
        // constructor leaves at their defaults.
        this(onlyReloadableAllowed, emptyMessageKey, (RootQueryModel) null);
        this.sortRootChildren = sortRootChildren;
        this.showUniqueIds = showUniqueIds;
    }


public DataResultsTreeTableModel(boolean onlyReloadableAllowed, @Nullable String emptyMessageKey, @Nullable RootQueryModel rootQueryModel) {
        super(COLUMN_NAMES, null);
        this.onlyReloadableAllowed = onlyReloadableAllowed;
        this.emptyMessageKey = emptyMessageKey;
        this.rootQueryModel = rootQueryModel;
        allowsRootQueryNode = false;
    }

    /**
     * Returns false for every instance, since both constructors end in the second one, which
     * clears this flag.
     */
    @Override
    public boolean isAllowsRootQueryNode() {
        return allowsRootQueryNode;
    }

    public void setRoot(Object objects) {
        // Only stores the new root objects; the tree is not rebuilt until refresh runs.
        rootObject  = objects;
    }

    public void setShowNamePairs(boolean showNamePairs) {
        this.showNamePairs = showNamePairs;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
        // Cached children and running progress trackers from the previous tree are dropped before
        // the root is replaced.
        allChildren.clear();
        cancelProgressTrackers();
        if (rootObject instanceof DataFilter) {
            root = new DataResultsListNode((DataFilter) rootObject, TimeRangeUtils.getSpecificTimeRange(componentContext), this, emptyMessageKey);
        } else {
            // Anything other than a DataFilter must be a List or null; with assertions off,
            // another type fails at the cast below instead.
            assert rootObject == null || rootObject instanceof List : "invalid assumption that rootObject is a List but it was " + rootObject.getClass().toString();
            List<?> rootObjects = (List<?>) rootObject;
            if (rootObjects == null || rootObjects.isEmpty()) {
                root = null;
            } else {
                // The list node is typed by the common type that TypeSupport computes over all
                // root objects.
                Type type = TypeSupport.getCommonType(rootObjects);
                root = new DataResultsListNode(rootObjectParent,
                        rootObjects, type,
                        "", TimeRangeUtils.getSpecificTimeRange(componentContext), this);
            }
        }
        // Both branches above build a DataResultsListNode, so the cast holds; sortRootChildren is
        // applied only to the root, not to nested lists.
        if (root != null) {
            ((DataResultsListNode) root).setSortObjects(sortRootChildren);
        }
    }

    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        switch (column) {
            case 0:
                // Column 0 shows the name pair only when that option is on and the node is a
                // DataNode; otherwise it shows the node's localized text.
                if (showNamePairs && node instanceof DataNode) {
                    return ((DataNode)node).getNamePair(componentContext);
                } else {
                    return ((TreeNode) node).getText(componentContext.getLocale());
                }
            case 1:
                // Columns 1 and 2 are blank for nodes outside the data-results node family.
                if (node instanceof DataResultsNode) {
                    return ((DataResultsNode) node).getDisplayValue(componentContext);
                } else {
                    return "";
                }
            case 2:
                if (node instanceof DataResultsNode) {
                    return ((DataResultsNode) node).getTypeName(componentContext);
                } else {
                    return "";
                }
            default:
                // Any column index other than 0 to 2 is logged and rejected.
                LOG.error("Unexpected column " + column);
                throw new IllegalArgumentException("Unexpected column " + column);
        }
    }

    @Override
    public String getEmptyMessage(@NotNull ComponentContext componentContext) {
        if (emptyMessageKey == null) {
            return super.getEmptyMessage(componentContext);
        } else {
            // A configured key replaces the default empty message with its localized text.
            return Constants.I18N.getString(componentContext.getLocale(), emptyMessageKey);
        }
    }


    @Override
    public boolean isPropertyIncluded(@NotNull ComponentContext componentContext, @NotNull Property property){
        // The root query model can veto a property by its multiplicity and value type before any
        // other rule is checked.
        if (rootQueryModel != null){
            boolean result=rootQueryModel.allowNodesWithInfo(property.isMany(),property.getValueType());
            if (!result) return false;
        }
        if (onlyReloadableAllowed()) {
            return super.isPropertyIncluded(componentContext, property);
        } else {
            // In unrestricted mode every property is shown except uniqueId, which appears only
            // when SHOW_UNIQUEIDS or this model's showUniqueIds flag is set.
            if ("uniqueId".equals(property.getName())) {
                return SHOW_UNIQUEIDS || showUniqueIds;
            } else {
                return true;
            }
        }
    }

    @Override
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // A root query model, when present, decides alone; otherwise DataNodes use the base rule
        // and other tree-table nodes their own flag.
        if (rootQueryModel != null) {
            return rootQueryModel.isSelectable(node, componentContext);
        } else if (node instanceof DataNode) {
            return super.isSelectable(node, componentContext);
        } else if (node instanceof SimpleTreeTableNode) {
            return ((SimpleTreeTableNode) node).isSelectable();
        } else {
            return false;
        }
    }

    @Override
    @NotNull
    public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (rootQueryModel != null) {
            return rootQueryModel.getStyles(node, componentContext);
        } else if (isSelectable(node, componentContext)) {
            return super.getStyles(node, componentContext);
        } else {
            // Non-selectable nodes are shown dimmed
            return STYLE_DIM_SET;
        }

    }

    @Override
    public boolean isObjectIncluded(@NotNull ComponentContext componentContext, @NotNull DataBrowserNode node, @NotNull Object object,
                                    @NotNull SpecificTimeRange str, @Nullable DataObject parent, @Nullable Property parentProperty) {
        // Only the reloadable mode applies the base filtering; otherwise every object is kept.
        if (onlyReloadableAllowed()) {
            return super.isObjectIncluded(componentContext, node, object, str, parent, parentProperty);
        } else {
            return true;
        }
    }

    @Override
    public boolean onlyReloadableAllowed() {
        return onlyReloadableAllowed;
    }

    @Override
    @NotNull
    protected DataObjectNode createDataObjectNode(@NotNull DataBrowserNode parent, @NotNull DataObject dataObject,
                                                  @Nullable Property property,
                                                  @NotNull String idPrefix, @NotNull String text,
                                                  @Nullable String tooltip, @NotNull SpecificTimeRange str,
                                                  @NotNull ComponentContext componentContext) {
        return new DataResultsDataObjectNode(parent, dataObject, property, idPrefix, text, tooltip, str, this);
    }

    @Override
    @NotNull
    protected ListTreeNode createListNode(@NotNull DataObjectNode parent, @NotNull Property property,
                                          @NotNull SpecificTimeRange str, @NotNull ComponentContext componentContext) {
        String text = property.getName(componentContext.getLocale());
        String description = property.getDescription(componentContext.getLocale());
        // List nodes take the property's localized name as text and its description as tooltip,
        // and read their values from the parent's data object.
        return new DataResultsListNode(parent.getObject(componentContext), property,
                ListTreeNode.buildUniqueId(parent, property), property.getValueType(),
                text, description, str, this);
    }

    @Override
    @Nullable
    protected DataBrowserNode createPropertyNode(@NotNull DataObjectNode parent, @NotNull Property property,
                                                 @NotNull SpecificTimeRange str, @NotNull ComponentContext componentContext) {
        String text = property.getName(componentContext.getLocale());
        String description = property.getDescription(componentContext.getLocale());
        // The property name is also the id prefix, so the id ends in name:name, as in
        // parent:size:size.
        return new DataResultsPropertyNode(parent, property, property.getName(), text, description, str, this);
    }

    /**
     * Pre-increment gives the first object node suffix 1, so ids run parent:1, parent:2 and so on.
     */
    @Override
    @NotNull
    protected DataBrowserNode createObjectNode(@NotNull DataBrowserNode parent, @NotNull Object o, @NotNull SpecificTimeRange str) {
        // The unique id uses a running counter rather than the object's toString()
        return new DataResultsObjectNode(o, parent.getUniqueId() + ':' + ++uniqueID, "", str, this);
    }

}
