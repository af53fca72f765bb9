/*
 * Shared base for editors that pick an association from a large-data tree table. A subclass must
 * call initializeTreeTable, as both subclasses do in setRenderData, before rendering, validating
 * or reading a value, since treeTable is null until then. renderBody refreshes the model, lets the
 * subclass set selection or expansion through prepareTreeTable, and writes the table in a
 * scrolling div. validate reports a missing selection.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.association.AssociationFilter;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.LargeDataTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.models.AssociationsModel;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseAssociationReferenceEditor<T> extends AbstractTypeEditor<T> {
    private static final Log LOG = LogFactory.getLog( BaseAssociationReferenceEditor.class );

    /**
     * Protected so subclasses can select nodes and read the selection.
     */
    protected TreeTable treeTable;

    protected BaseAssociationReferenceEditor(@NotNull String id) {
        super(id);
    }

    protected void initializeTreeTable( Association.Usage usage, @Nullable AssociationFilter filter ) {
        // A new table is built on each call, replacing the one from an earlier call.
        treeTable = new LargeDataTreeTable(path, "treeTable",
                AssociationsModel.getInstance( usage, filter ) );

        treeTable.getTableSupport().setContainerDivWidth("600px");
        treeTable.getTableSupport().setContainerDivHeight("400px");
        // Refresh on render is off because renderBody refreshes the model itself; filtering is
        // switched on.
        treeTable.getTableState().setRefreshOnRender(false);
        treeTable.getTableState().enabledFiltering();
    }

    @Override
    public Component getComponent(@NotNull String id) {
        // The same table is returned for any id.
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
        } catch (TableModelException e) {
            // A refresh failure is only logged; the table still renders.
            LOG.warn("exception refreshing model: " + e.getMessage());
        }

        // Called after the refresh so the subclass works on the freshly loaded nodes.
        prepareTreeTable(renderContext);

        Writer out = renderContext.getOut();
        out.write("<div class=\"nested\" style=\"overflow: auto;\">");
        treeTable.render(renderContext);
        out.write("</div>");
    }

    protected abstract void prepareTreeTable(RenderContext renderContext);

    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
        // Logs the localized "selectionRequired" message when no node is selected.
        if (treeTable.getTree().getSelectedNodeId(actionContext) == null) {
            log
                    .error(Constants.I18N.getString(actionContext.getLocale(),
                            "selectionRequired"));
        }
    }
}
