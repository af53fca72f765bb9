/*
 * Lets the user pick a function from a large-data tree table built over all functions, and returns
 * the selected node id wrapped in a FunctionReferenceImpl. setRenderData builds a new table on
 * each call. renderBody refreshes the table's model, then selects the current value's function or
 * expands the first node with children. It then renders the table with a hidden field holding the
 * initial selection. getValue and validate both read the tree's selected node id for the current
 * request, so both depend on the table that setRenderData created.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.references.FunctionReference;
import com.raldaro.wcf.core.module.references.impl.FunctionReferenceImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.LargeDataTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.models.AllFunctionsModel;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Type editor for Functions, presents a {@link LargeDataTreeTable}
 * from which a function can be selected.
 *
 */
public class FunctionReferenceEditor extends AbstractTypeEditor<FunctionReference> {
    private static final Log LOG = LogFactory.getLog(FunctionReferenceEditor.class);

    /**
     * Replaced on every setRenderData call and null before the first one, when getComponent also
     * returns null.
     */
    private TreeTable treeTable;

    public FunctionReferenceEditor() {
        super("functionReference");
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        // Any component id resolves to the table.
        return treeTable;
    }

    @Override
    public void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object valueMetaData) {
        super.setRenderData(componentContext, valueToRender, valueMetaData);
        treeTable = new LargeDataTreeTable(path, "treeTable", new AllFunctionsModel(null, false));
        treeTable.getTableSupport().setContainerDivWidth("600px");
        treeTable.getTableSupport().setContainerDivHeight("400px");
        // Refresh on render is switched off here, and renderBody refreshes the model explicitly
        // before rendering.
        treeTable.getTableState().setRefreshOnRender(false);
        treeTable.getTableState().enabledFiltering();
    }

    @Override
    public FunctionReference getValue(ComponentContext componentContext) {
        // This relies on validate having rejected requests without a selection. With assertions
        // off, a null id is wrapped as is.
        final String nodeId = treeTable.getTree().getSelectedNodeId(componentContext);
        assert (nodeId != null) : "Invalid assumption that there is a selected node";
        return new FunctionReferenceImpl(nodeId);
    }

    @Override
    public void validate(@NotNull final ActionContext actionContext, @NotNull final LogBuffer log) {
        if (treeTable.getTree().getSelectedNodeId(actionContext) == null) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "selectionRequired"));
        }
    }

    @Override
    protected void renderBody(@NotNull final RenderContext renderContext) throws IOException {

        try {
            // A failed refresh is only logged as a warning, and rendering goes on with whatever
            // the model already holds.
            treeTable.getTableState().refreshModel(renderContext);
        } catch (TableModelException e) {
            LOG.warn("exception refreshing model: " + e.getMessage());
        }

        String selectedFunctionId = null;
        // A stored value selects its function. Otherwise the first node with children is expanded
        // to give a starting view.
        if (valueToRender != null) {
            selectedFunctionId = valueToRender.getFunctionId();
            treeTable.setSelectedNode(selectedFunctionId, renderContext);
        } else {
            treeTable.expandFirstNodeWithChildren(renderContext);
        }

        final Writer out = renderContext.getOut();
        out.write("<div class=\"nested\" style=\"overflow: auto;\">");
        treeTable.render(renderContext);
        // After rendering, an id that has no node in the model is cleared. For example, a stored
        // function id that no longer matches any node sends null instead of that id.
        if (selectedFunctionId != null && treeTable.getTableState().getTreeTableModel().getNode(selectedFunctionId) == null) {
            selectedFunctionId = null;
        }

        // hidden field carries the initially selected function to the client
        RenderUtils.renderHidden(out, "initSelectedFunctionId", selectedFunctionId);
        out.write("</div>");
    }
}
