/*
 * Base for tree-table cell renderers that need to know whether a row holds the tree model's add
 * node.
 */
package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;

public abstract class AddAwareCellRenderer implements TableCellRenderer
{
    protected boolean isAddNode(int row, Table table, RenderContext renderContext)
    {
        // The table is cast to TreeTable, so this works only on tree tables; the row is mapped to
        // its node through the tree state, and the model decides whether that node is the add
        // node.
        TreeForTreeTable tree = ((TreeTable) table).getTree();
        TreeForTreeTableState treeSupport = tree.getTreeState();
        Object node = treeSupport.getNodeFromRow(row, renderContext);
        assert node != null;
        return treeSupport.getModel().isAddNode(node);
    }
}
