package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.components.table.treetable.NodeFilterModel;
import com.raldaro.wcf.portal.components.table.treetable.PlainTreeTableFilterModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The filter of a tree table's node menu: it searches the nodes below the node that the user
 * picked, and the filtered table shows the data objects of the nodes that match.
 */
public class VCNodeFilterModel extends PlainTreeTableFilterModel implements NodeFilterModel {

    private final TreeTableModel originalModel;
    private Object node;

    /**
     * @param tableState the state of the unfiltered tree table
     * @param treeId the id of the tree table the menu belongs to
     */
    public VCNodeFilterModel(@NotNull TableState tableState, @NotNull String treeId) {
        super((TreeTableState) tableState);
        originalModel = ((TreeTableState) tableState).getOriginalTreeTableModel();
    }

    /** Sets the node whose descendants are searched. */
    public void setNode(@NotNull Object node) {
        this.node = node;
    }

    @Override
    @NotNull
    public List<?> applyAdvancedFilter(@NotNull List<?> nodesToFilter, @NotNull ComponentContext componentContext) {
        List<Object> accepted = new ArrayList<Object>();
        for (Object aNode : nodesToFilter) {
            if (accept(componentContext, aNode)) {
                accepted.add(aNode);
            }
        }
        return accepted;
    }

    /** The data objects of the nodes below the picked node that the filter accepts, level by level. */
    @Override
    @NotNull
    public List<?> getNodeObjects(@NotNull ComponentContext componentContext) {
        List<DataObject> objects = new ArrayList<DataObject>();
        if (node == null) {
            return objects;
        }
        LinkedList<Object> queue = new LinkedList<Object>();
        queue.addAll(originalModel.getChildren(node, componentContext));
        // An object that several paths lead to is searched once.
        Set<String> searched = new HashSet<String>();
        while (!queue.isEmpty()) {
            Object aNode = queue.poll();
            DataObject dataObject = originalModel instanceof TreeConfigTreeTableModel
                    ? ((TreeConfigTreeTableModel) originalModel).getNodeDataObject(aNode) : null;
            if (dataObject != null && !searched.add(dataObject.getUniqueId())) {
                continue;
            }
            if (dataObject != null && accept(componentContext, aNode)) {
                objects.add(dataObject);
            }
            if (originalModel.hasVisibleChildren(aNode, componentContext)) {
                queue.addAll(originalModel.getChildren(aNode, componentContext));
            }
        }
        return objects;
    }
}
