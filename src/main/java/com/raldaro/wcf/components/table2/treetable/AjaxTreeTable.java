/*
 * Adds node filtering to an Ajax tree table by keeping two tables: the normal tree with its state,
 * and a filtered tree that is rebuilt each time a filter is applied. Applying a filter stops the
 * current table, installs a fresh state that carries the node filter model, and puts a new
 * filtered tree in the inherited table field. Clearing the filter puts the saved normal tree and
 * state back. The filter menu and filter form render against the node named by the request's
 * nodeId parameter.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.table2.AjaxTable;
import com.raldaro.wcf.components.tree.TreeComponentNode;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.FilterActionHandler;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.table.treetable.FilterableTreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableExtendedModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class AjaxTreeTable extends AjaxTable implements FilterActionHandler {

    /**
     * Filter model and form are created only in the constructor, and only when normalTree is
     * already set at that point.
     */
    private VCNodeFilterModel nodeFilterModel;
    private FilterForm nodeFilterForm;
    /**
     * Kept separately from the inherited table field so that postHandleClearFilter can restore the
     * unfiltered tree and its state.
     */
    private VCTreeTable normalTree;
    private VCTreeTableState normalState;

    public AjaxTreeTable(@NotNull TreeTableViewComponent viewComponent, @NotNull Container container) {
        super(viewComponent, container);
        // If normalTree is still null here, the filter model and form stay null, and
        // renderFilterMenu and the filterForm lookup depend on them.
        if (this.normalTree != null) {
            this.nodeFilterModel =
                    new VCNodeFilterModel(
                            viewComponent.getTableState(), normalTree.getId());
            this.nodeFilterForm = new FilterForm(path, nodeFilterModel, this);

        }
    }

    @Override
    protected void init() {
        this.normalTree = new VCTreeTable(path, (TreeTableState) viewComponent.getTableState(),
                (TreeTableViewComponent) viewComponent);
        // The normal tree becomes the active table until a filter is applied.
        this.table = normalTree;

        normalState = (VCTreeTableState) ((VCTreeTable) table).getTableState();
        setupTreeTable(normalTree);
        // Any positive limit enables list-node searching; for example 0 disables it and 50 enables
        // it. viewChanged repeats this check.
        int pdSetSize =
                viewComponent.getConfiguration().getInt("listNodeSizeLimit");
        normalState.getOriginalTreeTableModel().setEnableListNodeSearching(
                pdSetSize > 0);

        table.setOption("actionHandler", "DataNodeFiltering");
    }

    /**
     * Turns on progressive disclosure, reloads configuration and routes Ajax requests through this
     * component; both the normal and the filtered tree go through it.
     */
    private void setupTreeTable(@NotNull VCTreeTable treeTable) {
        treeTable.getTableState().getTreeState().setProgressiveDisclosureMode(
                true);

        treeTable.refreshConfig();
        treeTable.setAjaxDelegate(this);
    }

    // -------------------------- OTHER METHODS --------------------------

    /*
     * This table maintains as state the node being filtered, so the node
     * selected by the user is set on the filter model before rendering.
    */
    @RenderPart("filterMenu")
    public void renderFilterMenu(@NotNull FragmentContext fragmentContext)
        throws IOException {
        // The model must point at the chosen node before the form renders, because the form is
        // drawn from that model.
        nodeFilterModel.setNode(getNode(fragmentContext));
        nodeFilterForm.render(fragmentContext);
        RenderUtils.renderScript(
                fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
    }

    /**
     * Get the node selected by the user.
     *
     * @param componentContext The context object.
     * @return The TreeNode object.
     */
    @NotNull
    private TreeComponentNode getNode(@NotNull ComponentContext componentContext) {
        // Under a FilterableTreeTableModel the request id refers to a filtered node, so it is
        // mapped back to the original node id before the lookup. The null checks are asserts and
        // run only when assertions are enabled.
        String nodeId = componentContext.getParameter("nodeId");
        assert nodeId != null : "The nodeId parameter should not be null";
        TreeTableExtendedModel treeModel =
                ((TreeTableViewComponent) viewComponent).getTreeTableModel();
        if (treeModel instanceof FilterableTreeTableModel) {
            nodeId = ((FilterableTreeTableModel) treeModel).getOriginalNodeId(nodeId);
        }
        Object node = treeModel.getNode(nodeId);
        assert node != null : "Node not found: " + nodeId;
        return (TreeComponentNode) node;
    }

    @Override
    public String postHandleApplyFilter(@NotNull ActionContext actionContext)
        throws IOException {
        // A new state is built so the normal state stays unchanged for postHandleClearFilter; the
        // view component is then pointed at the new state before its configuration is reloaded.
        VCTreeTableState state =
                (VCTreeTableState) ((TreeTableViewComponent) viewComponent).creatTableState();
        state.setFilterModel(nodeFilterModel);
        ((TreeTableViewComponent) viewComponent).setTableState(state);

        viewComponent.reloadViewConfiguration(null);

        // After resetting the tree table we now need to set the nodeFilterModel
        // in the model so that we can get column values of filtered nodes
        TreeConfigTreeTableModel model =
                state.getOriginalTreeTableModel();
        // This runs after the reload so that the model left afterwards reports results for the
        // filtered nodes.
        model.setNodeFilteringResults(true);
        model.setNodeFilterModel(nodeFilterModel);

        // The filtered tree is built from the state now on the view component and replaces only
        // the active table. normalTree is kept.
        table = new VCTreeTable(path,
                ((TreeTableViewComponent) viewComponent).getTableState(),
                (TreeTableViewComponent) viewComponent);
        setupTreeTable((VCTreeTable) table);

        return path;
    }

    @Override
    public void preFilterHandling() {
        // Stops whatever table is active, filtered or normal, before the filter changes it.
        table.stopProcess();
    }

    @NotNull
    @Override
    public Object getLockObject() {
        // The lock follows the active table, so it changes when a filter is applied or cleared.
        return table.getLockObject();
    }

    @Override
    public String postHandleClearFilter(@NotNull ActionContext actionContext) throws IOException {
        // Restores the normal tree and its saved state; the filtered tree is dropped.
        table = normalTree;
        ((TreeTableViewComponent) viewComponent).setTableState(normalState);
        return path;
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        if ("filterForm".equals(componentId)) {
            return nodeFilterForm;
        }
        return super.getComponent(componentId);
    }

    @Override
    public void viewChanged(@NotNull ViewEvent event) {
        ((VCTreeTable) table).refreshConfig();
        // Only the normal state's model is updated here; a filtered tree gets its model through
        // postHandleApplyFilter.
        if (normalState != null) {
            int pdSetSize =
                    viewComponent.getConfiguration().getInt("listNodeSizeLimit");
            normalState.getOriginalTreeTableModel().setEnableListNodeSearching(
                    pdSetSize > 0);
        }
    }

    @Override
    public void suspend() {
        super.suspend();

        // Also suspend the progress trackers of the model's children.
        TreeConfigTreeTableModel treeModel = ((TreeTableViewComponent) viewComponent).getOriginalModel();
        // Runs after the inherited suspend and also suspends the trackers of the original model's
        // children.
        treeModel.suspendChildrenProgressTrackers();
    }

    @Override
    protected void suspendCellTrackers() {
        TreeConfigTreeTableModel treeModel = ((TreeTableViewComponent) viewComponent).getOriginalModel();
        treeModel.suspendCellTrackers();
    }
}
