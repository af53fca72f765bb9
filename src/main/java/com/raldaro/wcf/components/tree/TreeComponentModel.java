package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.components.tree.TreeModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extend TreeModel with new method for getting DataObject from node
 */
public interface TreeComponentModel extends TreeModel {

    /**
     * Gets DataObject from passed node.
     *
     * @param node tree node which should give data object
     *
     * @return data object related with tree node (may be null - in case of List node)
     * @see TreeModel#getNode(String id) which returns node by unique Id
     */
    @Nullable
    DataObject getNodeDataObject(@NotNull Object node);

}
