package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.table.treetable.PlainTreeTableFilterModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.models.DataFilter;
import com.raldaro.wcf.portal.models.DataNode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The filter of a data selector's node menu: it searches the children of the data node that the user picked, and, as the
 * root of the filtered table, gives the objects of the children that match.
 */
public class DataNodeFilterModel extends PlainTreeTableFilterModel implements DataFilter {

    @Nullable
    private DataNode node;

    /**
     * @param tableState the state of the unfiltered tree table
     * @param treeId the id of the tree table the menu belongs to
     */
    public DataNodeFilterModel(@NotNull TreeTableState tableState, @NotNull String treeId) {
        super(tableState);
    }

    /** Sets the node whose children are searched. */
    public void setNode(@Nullable DataNode node) {
        this.node = node;
    }

    @Nullable
    public Type getType() {
        return node == null ? null : node.getType();
    }

    @NotNull
    public List<?> getObjects(@NotNull ComponentContext componentContext) {
        List<Object> objects = new ArrayList<Object>();
        if (node == null) {
            return objects;
        }
        for (Object child : node.getChildrenInSameThread(componentContext)) {
            if (child instanceof DataNode && accept(componentContext, child)) {
                objects.add(((DataNode) child).getObject(componentContext));
            }
        }
        return objects;
    }
}
