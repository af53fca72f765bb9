/*
 * Adds dimming to the tree column of a flow tree: the cell's node is found from its row through
 * the tree state, and if it is a CaseNode marked as the default case, the superclass content is
 * wrapped in a span of class "dim".
 */
package com.raldaro.wcf.portal.editors.flow;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.treetable.TreeColumnCellRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.editors.models.flow.CaseNode;

import java.io.IOException;

/**
 * Name column of a flow tree: the default case of a choose reaction is shown dimmed, apart from
 * the cases with a value.
 */
class ReactionTreeCellRenderer extends TreeColumnCellRenderer {
    ReactionTreeCellRenderer(TreeTable treeTable) {
        super(treeTable);
    }

    @Override
    protected void renderTreeColumnCellContent(Table table, Object object, Appendable out, RenderContext renderContext,
                                               int row, int column, RenderConfig renderConfig) throws IOException {
        // The node comes from the row, not from the object parameter, and the cast requires the
        // table to be a TreeTable.
        Object node = ((TreeTable) table).getTree().getTreeState().getNodeFromRow(row, renderContext);
        boolean defaultCase = node instanceof CaseNode && ((CaseNode) node).isDefaultCase();
        // The opening and closing tags test the same flag, so they are written as a pair whenever
        // the superclass call returns normally.
        if (defaultCase) {
            out.append("<span class=\"dim\">");
        }
        super.renderTreeColumnCellContent(table, object, out, renderContext, row, column, renderConfig);
        if (defaultCase) {
            out.append("</span>");
        }
    }
}
