/*
 * Acts as a tree-table model for browsing query results in three columns (name, value and data
 * type), limiting selection to result nodes that fit a required type. The constructor hands
 * allowedType to the base query-browser model. createDataBrowserModel supplies a
 * DataResultsTreeTableModel that shows result nodes under the query roots. isSelectable admits
 * only DataResultsNode instances that the base class also allows. When allowedType is set, a node
 * must also match allowedList in list-ness and have a type assignable to allowedType. With a type
 * set, getStyles dims every node that fails this test.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.models.AbstractRootQueryBrowserModel;
import com.raldaro.wcf.portal.models.DataObjectTreeModel;
import com.raldaro.wcf.portal.models.DataResultsNode;
import com.raldaro.wcf.portal.models.DataResultsTreeTableModel;
import com.raldaro.wcf.portal.models.RootQueryNode;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * A root tree model to browse data results
 */
class DataSelectorModel extends AbstractRootQueryBrowserModel
{
    private static final Log LOG = LogFactory.getLog(DataSelectorModel.class);
    /**
     * The order of this array fixes the column indices 0, 1 and 2 that getValueAt switches on.
     */
    private static final String[] COLUMN_NAMES = {"name", "value", "dataType"};
    private final Type allowedType;
    private final TriState allowedList;

    DataSelectorModel(Type allowedType, TriState allowedList)
    {
        super(false, allowedType, true);
        initColumns(COLUMN_NAMES);
        this.allowedType = allowedType;
        this.allowedList = allowedList;
    }

    protected DataObjectTreeModel createDataBrowserModel()
    {
        return new DataResultsTreeTableModel(true, "queryNoResults", this);
    }


    public String getValueAt(@NotNull ComponentContext componentContext,
                             @NotNull Object node,
                             int column)
    {
        SimpleTreeTableNode ttNode = (SimpleTreeTableNode) node;
        switch (column)
        {
            case 0:
                return ttNode.getText(componentContext.getLocale());
            case 1:
                // Only result nodes carry a value; any other node shows an empty cell.
                if (ttNode instanceof DataResultsNode)
                {
                    return ((DataResultsNode) node).getDisplayValue(componentContext);
                }
                return "";
            case 2:
                // Root query nodes show the name of their query's results type. A
                // DataSourceException while resolving that type yields an empty cell instead of
                // failing the render.
                if (ttNode instanceof RootQueryNode)
                {
                    QueryEntity entity = (QueryEntity) ((RootQueryNode) ttNode).getEntity();
                    try
                    {
                        return entity.getResultsType().getName(componentContext.getLocale());
                    }
                    catch (DataSourceException e)
                    {
                        return "";
                    }
                }
                else if (ttNode instanceof DataResultsNode)
                {
                    return ((DataResultsNode) node).getTypeName(componentContext);
                }
                return "";
        }
        // Any column index outside 0 to 2 is logged and then rejected.
        LOG.error("Unexpected column " + column);
        throw new IllegalArgumentException("Unexpected column " + column);
    }

    /**
     * Only data results nodes matching the allowed type are selectable.
     *
     * @param node             node in question for selection.
     * @param componentContext component context
     * @return true if the node is a selectable DataResultsNode of an assignable type, false otherwise
     */
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        if (!(node instanceof DataResultsNode))
        {
            return false;
        }
        // The base-class rule is applied first; the type check that follows can only narrow its
        // answer, never widen it.
        boolean selectable = super.isSelectable(node, componentContext);
        if (allowedType != null && selectable)
        {
            return isTypeAssignable((SimpleTreeNode) node);
        }
        return selectable;
    }

    private boolean isTypeAssignable(SimpleTreeNode node)
    {
        if (node instanceof DataResultsNode)
        {
            DataResultsNode qsn = (DataResultsNode) node;
            // Both tests must pass. TriState.isAssignable compares the node's list-ness with
            // allowedList, and then TypeSupport.isAssignableFrom checks the node's type against
            // allowedType.
            if (TriState.isAssignable(allowedList, qsn.isList()))
            {
                return TypeSupport.isAssignableFrom(allowedType, qsn.getType());
            }
        }
        return false;
    }

    @NotNull
    public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        if (allowedType == null)
        {
            return super.getStyles(node, componentContext);
        }
        SimpleTreeNode treeNode = (SimpleTreeNode) node;
        // Uses the full isSelectable test, so a node is dimmed here exactly when the user cannot
        // pick it.
        if (isSelectable(treeNode, componentContext))
        {
            return super.getStyles(node, componentContext);
        }
        // nodes that cannot be selected are dimmed
        return STYLE_DIM_SET;
    }
}
