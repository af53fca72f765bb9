/*
 * Holds tree state for a tree-table: the TREE or TABLE view mode, the owning TreeTableState, and
 * the last selected node id. A model is installed only through setModel(TreeTableModel,
 * TreeTableState), which wraps it in a filter adapter or a sort adapter, or through
 * setTreeTableExtendedModel. Each override that changes expansion or root rendering calls the
 * inherited version and clears the adapter's node-row mapping only when that call reports a
 * change. Row count comes from the table state's model, while row and node lookups go to the
 * installed adapter.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.components.filter2.FilterModel;
import com.raldaro.wcf.portal.components.tree.TreeModel;
import com.raldaro.wcf.portal.components.tree.TreeState;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeForTreeTableState extends TreeState {
    /**
     * Set to TREE by the constructor; each later change of value clears the node-row mapping.
     */
    private ViewMode viewMode;
    /**
     * Set only by the two-argument setModel. getRowCount needs that call to have run first.
     */
    private TreeTableState tableState;

    @Nullable
    private String lastSelectedNodeId;

    public TreeForTreeTableState() {
        // When the constructor runs, viewMode is still null, so this always assigns TREE; the null
        // check in setViewMode covers the case where no model is installed yet.
        setViewMode(ViewMode.TREE);

    }

    @Override
    public void setModel(TreeModel model) {
        // The one-argument setter is refused, so every model passes through a
        // TreeTableExtendedModel adapter.
        throw new IllegalStateException("This methiod is not supported in TreeTable");
    }

    public void setModel(TreeTableModel model, TreeTableState tableState) {
        this.tableState = tableState;

        // The table state is stored before wrapping, because the adapter and getRowCount both
        // depend on it.
        super.setModel(createTreeTableExtendedModel(model, tableState));
    }

    public void setTreeTableExtendedModel(TreeTableExtendedModel model) {
        // Installs an adapter exactly as given, without wrapping it and without setting
        // tableState.
        super.setModel(model);
    }

    @NotNull
    public TreeTableExtendedModel createTreeTableExtendedModel(@NotNull TreeTableModel model, @NotNull TreeTableState tState) {
        FilterModel filterModel = tState.getFilterModel();
        if (filterModel != null) {
            // wrap the original model in a filter adapter
            if (model instanceof TreeTableExtendedModel) {
                // An existing adapter is unwrapped to its original model so that adapters are not
                // stacked on each other.
                model = ((TreeTableExtendedModel)model).getOriginalModel();
            }
            // A filter model on the table state selects the filter adapter; otherwise a sort
            // adapter is used.
            return new FilterTreeTableAdapter(model, tState);
        } else {
            // box the table model in a sortable model
            if (model instanceof TreeTableExtendedModel) {
                model = ((TreeTableExtendedModel) model).getOriginalModel();
            }
            return new SortTreeTableModelAdapter(model, tState);

        }
    }

    @Override
    public TreeTableExtendedModel getModel(){
        return (TreeTableExtendedModel)super.getModel();
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void toggleViewMode() {
        // Any value other than TREE, including null, switches to TREE; TREE switches to TABLE.
        final ViewMode newViewMode = viewMode == ViewMode.TREE ? ViewMode.TABLE : ViewMode.TREE;

        setViewMode(newViewMode);
    }

    public void setViewMode(@NotNull ViewMode viewMode) {
        // Setting the same mode again keeps the cached mapping.
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;

            TreeTableExtendedModel extendedModel = getModel();
            if (extendedModel != null) {
                extendedModel.resetNodeRowMapping();
            }
        }
    }

    public void setLastSelectedNodeId(@Nullable String lastSelectedNodeId) {
        this.lastSelectedNodeId = lastSelectedNodeId;
    }

    @Nullable
    public String getLastSelectedNodeId() {
        return lastSelectedNodeId;
    }

    @Override
    public boolean setRenderRoot(boolean renderRoot) {
        // The mapping is cleared only when the inherited call reports a change, so no-op calls
        // keep the cache; the overrides below follow the same rule.
        boolean changeMade = super.setRenderRoot(renderRoot);
        if (changeMade) {
            getModel().resetNodeRowMapping();
        }
        return changeMade;
    }

    @Override
    public boolean expandParents(@NotNull Object node) {
        boolean changeMade = super.expandParents(node);
        if (changeMade) {
            getModel().resetNodeRowMapping();
        }
        return changeMade;
    }

    @Override
    public boolean expandAllTree(@NotNull ComponentContext componentContext) {
        boolean changeMade = super.expandAllTree(componentContext);
        if (changeMade) {
            getModel().resetNodeRowMapping();
        }
        return changeMade;
    }

    @Override
    public boolean expandAllSubNodes(@NotNull Object node, @NotNull ComponentContext componentContext) {
        boolean changeMade = super.expandAllSubNodes(node, componentContext);
        if (changeMade) {
            getModel().resetNodeRowMapping();
        }
        return changeMade;
    }

    @Override
    public boolean expandSubNodes(@NotNull Object node, int depth, @NotNull ComponentContext componentContext) {
        boolean changeMade = super.expandSubNodes(node, depth, componentContext);
        if (changeMade) {
            getModel().resetNodeRowMapping();
        }
        return changeMade;
    }

    @Override
    public boolean setExpandedNodes(@NotNull Set<String> newExpandedNodes) {
        boolean changeMade = super.setExpandedNodes(newExpandedNodes);
        if (changeMade) {
            getModel().resetNodeRowMapping();
        }
        return changeMade;
    }

    @Override
    public boolean expandChildIfOnlyOne(@NotNull Object parentNode, @NotNull ComponentContext componentContext) {
        boolean changeMade = super.expandChildIfOnlyOne(parentNode, componentContext);
        if (changeMade) {
            getModel().resetNodeRowMapping();
        }
        return changeMade;
    }

    @Override
    public boolean collapseAll() {
        boolean changeMade = super.collapseAll();
        if (changeMade) {
            getModel().resetNodeRowMapping();
        }
        return changeMade;
    }

    @Override
    public boolean unmarkNodeAsExpanded(@NotNull String nodeId) {
        boolean changeMade = super.unmarkNodeAsExpanded(nodeId);
        if (changeMade) {
            getModel().resetNodeRowMapping();
        }
        return changeMade;
    }

    @Override
    public boolean markNodeAsExpanded(@NotNull String nodeId) {
        boolean changeMade = super.markNodeAsExpanded(nodeId);
        if (changeMade) {
            getModel().resetNodeRowMapping();
        }
        return changeMade;
    }

    public int getRowCount(@NotNull ComponentContext componentContext) {
        // The count comes from the table state's model, not from the adapter installed in this
        // tree state.
        return tableState.getModel().getRowCount(componentContext);
    }

    @Nullable
    public Object getNodeFromRow(int requestedRow, @NotNull ComponentContext componentContext) {
        return getModel().getNodeFromRow(requestedRow, componentContext);
    }

    public int getRowFromNode(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return getModel().getRowFromNode(node, componentContext);
    }

}
