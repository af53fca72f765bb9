/*
 * Tree-table model for picking data from query results. A subclass builds the root node in
 * createRootNode, and refresh rebuilds it after cancelling outstanding work. Calls for children,
 * readiness and progress are dispatched by node kind to RootQueryNode and DataBrowserNode, which
 * load lazily; all other nodes fall back to the base model. Progress trackers registered per node
 * id, plus those of the per-item data browser models, are the shared state that refresh cancels.
 * Selectability is decided from the allowed type and list setting, and non-selectable rows are
 * drawn dimmed.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.progress.Cancellable;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;
import com.raldaro.wcf.portal.components.tree.DefaultNodeAction;
import com.raldaro.wcf.portal.components.tree.NodeAction;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeModelException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base tree-table model for selecting data from query results.
 *
 */
public abstract class QueryResultDataSelectorModel extends SimplifiedAbstractTreeTableModel implements RootQueryModel {

    private static final Log LOG = LogFactory.getLog(QueryResultDataSelectorModel.class);


    private final boolean enableSearch;

    /**
     * When true, column 0 returns the whole name Pair of a DataNode instead of just its first
     * part; getDropDownLabel copes with both forms.
     */
    protected boolean showNameTypePair;
    @Nullable
    protected final Type allowedType;
    protected final TriState allowedList;
    protected SimpleTreeTableNode root;

    /**
     * Keyed by node id; registering again under the same id replaces the earlier entry.
     */
    private final Map<String,ProgressTracker> progressTrackers = new HashMap<String,ProgressTracker>();

    /** A map of DataItem unique IDs to their associated content. */
    protected Map<String,DataObjectTreeModel> dataBrowserModels = new HashMap<String, DataObjectTreeModel>();

    /**
     * Uses the standard name and dataType columns with search enabled, while showNameTypePair
     * stays false.
     */
    protected QueryResultDataSelectorModel(@Nullable Type allowedType, @NotNull TriState allowedList) {
        super(COLUMN_NAMES, Constants.I18N);
        this.allowedType = allowedType;
        this.allowedList = allowedList;
        this.enableSearch = true;

    }

    /**
     * Takes custom columns, turns the search action off and makes column 0 show the full name/type
     * pair.
     */
    protected QueryResultDataSelectorModel(@NotNull String[] columnNames, @Nullable Type allowedType, TriState allowedList) {
        super(columnNames, Constants.I18N);
        this.allowedType = allowedType;
        this.allowedList = allowedList;
        this.enableSearch = false;
        showNameTypePair = true;
    }

    /**
     * Cancels pending progress trackers, clears the data browser models and rebuilds the root node.
     */
    @Override
    public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
        // Trackers must be cancelled before the browser models are cleared, because
        // cancelProgressTrackers also walks dataBrowserModels to cancel their trackers. In the
        // other order those trackers would keep running.
        cancelProgressTrackers();
        this.dataBrowserModels.clear();
        this.root = createRootNode(componentContext);
    }

    public Object getTooltip(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return null;
    }

    @NotNull
    protected abstract SimpleTreeTableNode createRootNode(@NotNull ComponentContext componentContext);

    /**
     * Only trackers that implement Cancellable are told to stop, with system origin; the rest are
     * just dropped from the map.
     */
    private void cancelProgressTrackers() {
        for (ProgressTracker progressTracker : this.progressTrackers.values()) {
            if (progressTracker instanceof Cancellable) {
                ((Cancellable)progressTracker).cancel(Cancellable.Origin.system);
            }
        }
        this.progressTrackers.clear();

        for (DataObjectTreeModel model : this.dataBrowserModels.values()) {
            model.cancelProgressTrackers();
        }
    }

    public boolean useProgressiveDisclosureMode(@NotNull Object node) {
        return node instanceof ListTreeNode || node instanceof RootQueryNode || node instanceof PrimaryInputRootQueryNode;
    }

    @Nullable
    public SimpleTreeTableNode getRoot() {
        return this.root;
    }

    /**
     * Nodes that do not load lazily count as ready at once.
     */
    public boolean areChildrenReady(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if(node instanceof RootQueryNode) {
            return  ((RootQueryNode) node).areChildrenReady(componentContext);
        } else if(node instanceof DataBrowserNode) {
            return ((DataBrowserNode) node).areChildrenReady(componentContext);
        }
        return true;
    }

    @NotNull
    public List<?> getChildrenInSameThread(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if(node instanceof RootQueryNode) {
            RootQueryNode rqNode = (RootQueryNode) node;
            return rqNode.getChildrenInSameThread(componentContext);
        } else if(node instanceof DataBrowserNode) {
            DataBrowserNode rqNode = (DataBrowserNode) node;
            return rqNode.getChildrenInSameThread(componentContext);
        }

        return super.getChildrenInSameThread(node, componentContext);
    }

    @Nullable
    public ProgressTracker getChildrenProgressTracker(@NotNull Object node) {
        if(node instanceof RootQueryNode) {
            return ((RootQueryNode)node).getChildrenProgressTracker();
        } else if(node instanceof DataBrowserNode) {
            return ((DataBrowserNode) node).getChildrenProgressTracker();
        }
        return null;
    }

    @Nullable
    public Object getNode(@NotNull String uniqueId) {
        if (this.root.getUniqueId().equals(uniqueId)) {
            return this.root;
        }
        SimpleTreeNode child = this.root.getChild(uniqueId);
        if (child != null) {
            return child;
        }

        int sepIdx = uniqueId.indexOf("@|ROOT_NODE|@");
        if (sepIdx == -1) {
            LOG.error("unknown node id=" + uniqueId);
            return null;
        }

        String rootQueryId = uniqueId.substring(0, sepIdx);
        SimpleTreeNode rootQuery = this.root.getChild(rootQueryId);
        if (!(rootQuery instanceof RootQueryNode)) {
            LOG.error("Node is unexpectedly not a RootQueryNode, id=" + uniqueId + " it is: " +  (rootQuery == null ? null : rootQuery.getClass()));
            return null;
        }

        RootQueryNode rootQueryNode = (RootQueryNode)rootQuery;
        return rootQueryNode.getDescendant(uniqueId);
    }

    /**
     * Any node that is not a SimpleTreeTableNode fails with ClassCastException.
     */
    public int getLevel(@NotNull Object node) {
        return ((SimpleTreeTableNode)node).getLevel();
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        SimpleTreeTableNode ttNode = (SimpleTreeTableNode) node;
        Locale locale = componentContext.getLocale();

    	switch(column) {
    		case 0:
                // DataNode rows supply their own name pair, trimmed to the name unless
                // showNameTypePair is on.
                if(node instanceof DataNode) {
                    Pair<String,String> pair = ((DataNode) node).getNamePair(componentContext);
                    return showNameTypePair ? pair : pair.getFirst();
                }
                return ttNode.getText(componentContext.getLocale());
    		case 1:
                if(ttNode instanceof RootQueryNode) {
                    return ((RootQueryNode) ttNode).getType().getName(locale);
                } else if(ttNode instanceof DataResultsNode) {
                    return ((DataResultsNode) node).getTypeName(componentContext);
                } else
                    return "";
    		// Only columns 0 and 1 exist, matching COLUMN_NAMES.
    		default:
    			LOG.error("Unexpected column " + column);
    			throw new IllegalArgumentException("Unexpected column " + column);
    	}
    }

    /**
     * A DataResultsNode is checked by its list flag and type through allowNodesWithInfo. A
     * RootQueryNode is checked as a list against allowedList alone. Any other node is never
     * selectable.
     */
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if(node instanceof DataResultsNode) {
            DataResultsNode qsn = (DataResultsNode)node;
            return allowNodesWithInfo(qsn.isList(), qsn.getType());
        } else if(node instanceof RootQueryNode) {
            return TriState.isAssignable(this.allowedList, true);
        }
        return false;
    }

	@NotNull
	public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
		// Non-selectable rows get the dim style instead of the base styles.
		if (isSelectable(node, componentContext)) {
			return super.getStyles(node, componentContext);
		} else {
			return STYLE_DIM_SET;
		}
	}

	public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Root query and list nodes always claim to have children, so they can be expanded before
        // their content is loaded.
        if (node instanceof RootQueryNode || node instanceof ListTreeNode) {
            return true;
        } else {
            return super.hasVisibleChildren(node, componentContext);
        }
    }

    @NotNull
    public String getDropDownLabel(@NotNull ComponentContext componentContext, @NotNull Object node) {
        Object value = getValueAt(componentContext, node, 0);
        // Column 0 may be a Pair when showNameTypePair is set, so its first element is taken as
        // the label.
        return value instanceof Pair ? (String) ((Pair<?, ?>) value).getFirst() : (String) value;
    }

    public void registerProgressTracker(@NotNull String nodeId, @NotNull ProgressTracker progressTracker) {
        this.progressTrackers.put(nodeId, progressTracker);
    }

	/**
	 * With no allowed type everything passes, lists included. Otherwise both checks must hold: the
	 * list flag must fit allowedList and the type must be assignable to allowedType.
	 */
	public boolean allowNodesWithInfo(boolean isList, @NotNull Type type) {
		if (this.allowedType != null) {
            if(TriState.isAssignable(this.allowedList, isList)) {
                return TypeSupport.isAssignableFrom(this.allowedType,type);
            } else {
                return false;
            }
		}
		return true;
	}

    private static final String[] COLUMN_NAMES = {
        "name", 
        "dataType",
    };

    @NotNull
    public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if(node instanceof RootQueryNode) {
            RootQueryNode rqNode = (RootQueryNode) node;
            return rqNode.getChildren(componentContext);
        } else if(node instanceof DataBrowserNode) {
            DataBrowserNode dbNode = (DataBrowserNode) node;
            // The browser node is expanded first so that getChildren returns its loaded children.
            dbNode.expand(componentContext);
            return dbNode.getChildren();
        }
        return super.getChildren(node, componentContext);
    }

    /**
     * Clears the loaded children of a collapsed query or browser node, so the next expansion loads
     * them again. Ids that getNode cannot resolve change nothing.
     */
    public void onCollapse(@NotNull String nodeId, @NotNull ComponentContext componentContext) {
        Object node = getNode(nodeId);
        if(node instanceof DataBrowserNode) {
            ((DataBrowserNode) node).clear();
        } else if(node instanceof RootQueryNode) {
            ((RootQueryNode) node).clear();
        }
    }

    /**
     * One shared search action instance, offered by getActions.
     */
    private static final Collection<? extends NodeAction> ACTIONS =
            Collections.singleton(new DefaultNodeAction("filterNode", "tree/search", "15", "10", Constants.I18N, "search"));


    /**
     * Returns null rather than an empty collection when search is off or when the node is not a
     * list, root query or primary input root query node.
     */
    public Collection<? extends NodeAction> getActions(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if(this.enableSearch && (node instanceof ListTreeNode || node instanceof RootQueryNode || node instanceof PrimaryInputRootQueryNode)) {
            return ACTIONS;
        } else {
            return null;
        }
    }

}
