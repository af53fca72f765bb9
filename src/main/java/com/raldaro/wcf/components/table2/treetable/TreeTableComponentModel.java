/*
 * Joins the tree table, tree component and table view component model contracts into one interface
 * and adds access to the root node.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.table2.TableViewComponentModel;
import com.raldaro.wcf.components.tree.TreeComponentModel;
import com.raldaro.wcf.components.tree.TreeComponentNode;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;

import org.jetbrains.annotations.Nullable;

public interface TreeTableComponentModel extends TreeTableModel, TreeComponentModel, TableViewComponentModel  {

    /**
     * Can return null, so callers must handle a tree with no root.
     */
    @Nullable
    public TreeComponentNode getRoot();
}
