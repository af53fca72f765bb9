/*
 * A tree node that also reports its level.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.portal.components.tree.TreeNode;

public interface TreeTableNode extends TreeNode {
    @SuppressWarnings({"UnusedDeclaration"})
    int getLevel();
}
