/*
 * Lets the user pick a renderer from a tree table listing renderers through a filter chosen by the
 * subclass. init builds the table and filter and must run before the other methods, which all use
 * them. setRenderData points the same filter object at the module taken from the metadata.
 * renderBody refreshes the model, selects the current value's node or expands the first branch,
 * and writes the table, a hidden initial id and a DataRendererEditor script. validate requires a
 * selection, and getValue turns the selected node id into a value through getDataRenderer.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.filter.NonDeprecatedEntityFilter;
import com.raldaro.wcf.core.module.renderer.RendererReference;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;
import com.raldaro.wcf.portal.models.AllRenderersModel;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Editor for data fields that can be renderers
 *
 */
public abstract class AbstractRendererEditor<T extends RendererReference> extends
        AbstractTypeEditor<T> {
    private static final Log LOG = LogFactory.getLog(AbstractRendererEditor.class);

    /**
     * Fixed at construction; when true, init hides the table column at index 2.
     */
    private final boolean hideInputColumn;
    /**
     * Set in init and passed to the AllRenderersModel there; setRenderData later changes its
     * current module, so init must have run first.
     */
    private NonDeprecatedEntityFilter<RendererEntity> filter;
    private TreeTable treeTable;

    protected AbstractRendererEditor(String id, boolean hideInputColumn) {
        super(id);
        this.hideInputColumn = hideInputColumn;
    }

    @Override
    public void init(@NotNull String parentPath, Type currentType,
            @NotNull TriState currentList) {
        super.init(parentPath, currentType, currentList);

        filter = getFilter();
        treeTable = new TreeTable(path, "treeTable",
                new AllRenderersModel(false, filter));
        treeTable.setCreateJsObject(false);
        // The table does not refresh itself on render; renderBody calls refreshModel before
        // choosing the selection.
        treeTable.getTableState().setRefreshOnRender(false);
        if (hideInputColumn) {
            List<TableColumn> columns = treeTable.getTableState().getColumns();
            // The input column is expected at index 2
            final TableColumn inputColumn = columns.get(2);
            inputColumn.setVisible(false);
        }
    }

    protected abstract NonDeprecatedEntityFilter<RendererEntity> getFilter();

    @Override
    public void setRenderData(@NotNull ComponentContext componentContext,
            Object valueToRender, Object valueMetaData) {
        super.setRenderData(componentContext, valueToRender, valueMetaData);

        if (valueMetaData instanceof ConfigurationEditorMetaData) {
            ConfigurationEditorMetaData md = (ConfigurationEditorMetaData) valueMetaData;
            filter.setCurrentModule(md.getModule());
        }
    }

    @Override
    public Component getComponent(@NotNull String id) {
        // The tree table is returned whatever id is asked for.
        return treeTable;
    }

    /* (non-Javadoc)
     * @see com.raldaro.wcf.portal.editors.AbstractTypeEditor#renderBody(com.raldaro.wcf.core.component.RenderContext)
     */
    @Override
    protected void renderBody(@NotNull RenderContext renderContext)
            throws IOException {
        try {
            treeTable.getTableState().refreshModel(renderContext);
        } catch (final TableModelException e) {
            // A refresh failure is only logged; rendering carries on with whatever the model
            // already holds.
            LOG.warn("exception refreshing model: " + e.getMessage());
        }

        String selectedRendererId = null;
        // With a value, its id is selected; without one, the first node with children is expanded
        // so the tree opens on a branch.
        if (valueToRender != null) {
            selectedRendererId = valueToRender.getId();
            treeTable.setSelectedNode(selectedRendererId, renderContext);
        } else {
            treeTable.expandFirstNodeWithChildren(renderContext);
        }

        Writer scriptOut = renderContext.getScriptOut();
        scriptOut.append("DataRendererEditor.init('").append(guid)
                .append("', '").append(path).append("');\n");

        Writer out = renderContext.getOut();
        out
                .write("<div class=\"nested\" style=\"width: 50em; height: 30em; overflow: auto;\">");
        treeTable.render(renderContext);
        // Drop the initial selection if its node is not in the tree
        if (selectedRendererId != null
                && treeTable.getTree().getModel().getNode(selectedRendererId) == null) {
            selectedRendererId = null;
        }
        RenderUtils.renderHidden(out, "initSelectedRendererId",
                selectedRendererId);
        out.write("</div>");
    }

    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
        // An error is logged when nothing is selected; getValue relies on this check having
        // passed.
        if (treeTable.getTree().getSelectedNodeId(actionContext) == null) {
            log.error(Constants.I18N.getString(actionContext.getLocale(),
                    "selectionRequired"));
        }
    }

    @Override
    public final T getValue(ComponentContext componentContext) {
        String nodeId = treeTable.getTree().getSelectedNodeId(componentContext);
        // The assertion runs only with assertions enabled; otherwise a null id reaches
        // getDataRenderer.
        assert (nodeId != null) : "Invalid assumption that there is a selected node";
        return getDataRenderer(nodeId);
    }

    /**
     * Maps the selected node id to the value that getValue returns.
     */
    protected abstract T getDataRenderer(String nodeId);
}
