/*
 * Provides the editing form for a runtime value that points at an existing data object, chosen as
 * a node in a tree table of data results. init builds a DataSelectorModel, an unfiltered
 * TreeTable, and a filter form that has this class as its FilterActionHandler. Applying a filter
 * replaces the treeTable field with a new table whose model is rooted at the shared filter model;
 * clearing the filter restores normalTreeTable. Rendering, validation and updateRV all read the
 * selected node id from whichever table treeTable currently holds. updateRV then resolves that id
 * through the table state's original model.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.FilterActionHandler;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.editors.models.DataNodeFilterModel;
import com.raldaro.wcf.portal.models.DataNode;
import com.raldaro.wcf.portal.models.DataResultsNode;
import com.raldaro.wcf.portal.models.DataResultsTreeTableModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Allows filling in an instance of a DataObjectRuntimeValue. The user can select an existing
 * data node.
 */
public class DataObjectRVEditor extends AbstractRuntimeValueEditor<DataObjectRuntimeValue>
        implements FilterActionHandler
{
    private static final Log LOG = LogFactory.getLog(DataObjectRVEditor.class);
    private static final String UNIQUE_ID_NAME = "uniqueId";
    private static final String DATA_TREE_ID = "wcfDataObjectSelectorTree";
    /**
     * The unfiltered model. renderFilterMenu looks nodes up in it, and every filtered model is
     * built on top of it.
     */
    private DataSelectorModel model;
    // the table we are rendering.. starts out as normalTreeTable but replaced by a filtered table after a filter is applied
    private TreeTable treeTable;
    /**
     * The table built in init, kept so postHandleClearFilter can return to it after filtered
     * tables have replaced treeTable.
     */
    private TreeTable normalTreeTable;
    private DataNodeFilterModel nodeFilterModel;
    private FilterForm nodeFilterForm;
    /**
     * Returned by getLockObject as part of the FilterActionHandler contract; no code in this class
     * synchronizes on it.
     */
    private final Object lockObject = new Object();

    public DataObjectRVEditor()
    {
        super("rvDataObject");
    }


    @Override
    public void init(@NotNull String parentPath, Type currentType, @NotNull TriState currentList)
    {
        super.init(parentPath, currentType, currentList);
        // setup model
        model = new DataSelectorModel(currentType, currentList);

        treeTable = new TreeTable(path, DATA_TREE_ID, model);
        normalTreeTable = treeTable;
        treeTable.setOption("actionHandler", "DataNodeFiltering");

        // setup filtering
        nodeFilterModel = new DataNodeFilterModel(treeTable.getTableState(), DATA_TREE_ID);
        // Registers this editor as the form's FilterActionHandler, which makes the postHandle and
        // preFilterHandling methods below its callbacks.
        nodeFilterForm = new FilterForm(path, nodeFilterModel, this);
        addComponent(nodeFilterForm);

        // setup other table properties.
        setupTable(treeTable);

        // add the component to the tree
        addComponent(treeTable);
    }

    // filtering handling

    public String postHandleApplyFilter(@NotNull ActionContext actionContext) throws IOException
    {
        // Each apply builds a fresh table. Its model takes the unfiltered model and is rooted at
        // nodeFilterModel, the same instance the filter form edits.
        DataResultsTreeTableModel filteredModel = new DataResultsTreeTableModel(true, null, model);
        filteredModel.setRoot(nodeFilterModel);

        // Reassigning the field means rendering, validate and updateRV all work on the filtered
        // table from here on.
        treeTable = new TreeTable(path, DATA_TREE_ID, filteredModel);
        // set the filter model
        treeTable.getTableState().setFilterModel(nodeFilterModel);
        // set the filter form on the tree
        treeTable.setFilterForm(nodeFilterForm);
        // setup other table elements
        setupTable(treeTable);
        // The new table is registered as a component, and its path becomes the action's result.
        addComponent(treeTable);
        return treeTable.getPath();
    }

    public String postHandleClearFilter(@NotNull ActionContext actionContext) throws IOException
    {
        // Reuses the original table instance instead of building a new one, then registers it and
        // returns its path the same way applying a filter does.
        treeTable = normalTreeTable;
        addComponent(treeTable);
        return treeTable.getPath();
    }

    @NotNull
    public Object getLockObject()
    {
        return lockObject;
    }

    public void preFilterHandling()
    {
    }

    @RenderPart("filterMenu")
    public void renderFilterMenu(@NotNull FragmentContext fragmentContext) throws IOException
    {
        String nodeId = fragmentContext.getParameter("nodeId");
        assert nodeId != null : "The nodeId parameter should not be null";

        // The node is looked up in the unfiltered model even while a filtered table is showing.
        DataNode filterNode = (DataNode) model.getNode(nodeId);
        assert filterNode != null : "Node not found: " + nodeId;
        // Points the shared filter model at this node, so both the form rendered next and any
        // filtered table built afterwards use it.
        nodeFilterModel.setNode(filterNode);
        nodeFilterForm.render(fragmentContext);
        RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
    }

    /**
     * Called for the initial table and for every filtered table, so all of them behave the same:
     * sorting is off, reselection is allowed, and the root is hidden so its children form the top
     * level. Children are disclosed progressively in sets of 10.
     */
    private static void setupTable(@NotNull TreeTable treeTable)
    {
        TreeTableState tableState = treeTable.getTableState();
        tableState.setSortable(false);
        tableState.setAllowReselection(true);

        // setup the tree state to not render the top level root.. Just use children of the root.
        tableState.getTreeState().setRenderRoot(false);

        // setup the tree to use progressive disclosure
        tableState.getTreeState().setProgressiveDisclosureMode(true);
        tableState.getTreeState().setProgressiveDisclosureSetSize(10);
    }

    protected boolean isExpectedClass(Object o)
    {
        return o instanceof DataObjectRuntimeValue;
    }

    protected DataObjectRuntimeValue createRV()
    {
        return new DataObjectRuntimeValueImpl();
    }

    protected void renderRVBody(RenderContext renderContext) throws IOException
    {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        out.write("<tr><td colspan=\"2\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "dataObjectRVLabel");
        out.write("</td></tr>");
        out.write("<tr><td colspan=\"2\">");
        renderContext.getScriptOut().append("new DataObjectRVEditor('").append(guid).append("', '").append(path).append("');\n");

        // render the body of the data tree
        renderDataTreeBody(renderContext);

        // render the unique id
        RenderUtils.renderHidden(out, UNIQUE_ID_NAME, valueToRender.getObjectUniqueId());

        out.write("</td></tr>");
        renderRendererOptions(renderContext);

        // refresh selection on client
        renderContext.getScriptOut().append("Component.invoke('").append(guid).append("', 'setSelectedNode');\n");
    }

    protected void updateRV(DataObjectRuntimeValue rv,
                            ComponentContext componentContext)
    {
        // A null id means nothing is selected. In that case the rv keeps its earlier target and
        // only the common attributes are updated.
        String nodeId = treeTable.getTree().getSelectedNodeId(componentContext);
        if (nodeId != null)
        {
            // use the original model to find the selected node.
            DataResultsNode node = (DataResultsNode) treeTable.getTableState().getOriginalTreeTableModel().getNode(nodeId);
            // A null node means the id was not found in the original model. The rv is left
            // unchanged and only a warning is logged.
            if (node != null)
            {
                // update the rv
                node.updateRuntimeValue(rv);
            }
            else
            {
                LOG.warn("could not lookup node with id: " + nodeId);
            }
        }

        // update the common properties
        setCommonRVAttributes(rv, componentContext);
    }

    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log)
    {
        // Without a selected node the base-class checks are skipped, so nodeNotSelected is the
        // only error reported.
        if (treeTable.getTree().getSelectedNodeId(actionContext) == null)
        {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "nodeNotSelected"));
        }
        else
        {
            super.validate(actionContext, log);
        }
    }

    private void renderDataTreeBody(@NotNull RenderContext renderContext) throws IOException
    {
        Writer out = renderContext.getOut();
        out.write("<div class=\"nested\" id=\"wcfDataObjectSelectorTreeDiv\" style=\"overflow: auto; width: 35em; height: 20em\">");
        treeTable.render(renderContext);
        // Sends the current selection to the client in a hidden selectedNodeId field next to the
        // table.
        RenderUtils.renderHidden(out, "selectedNodeId", treeTable.getTree().getSelectedNodeId(renderContext));

        out.write("</div>");
    }


}
