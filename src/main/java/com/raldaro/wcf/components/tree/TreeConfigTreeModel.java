package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.tree.TreeModelException;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Tree model used for TreeConfig view component
 */
public class TreeConfigTreeModel extends AbstractTreeComponentModel {
    private static final Log LOG = LogFactory.getLog(TreeConfigTreeModel.class);

    private static final String DISPLAY_TYPE_PROPERTY = "displayType";
    private static final String EXCLUDE_TYPES_PROPERTY = "excludeTypes";
    private static final String HIDE_LIST_NODES_PROPERTY = "hideListNodes";
    private static final String NODE_LABEL_PROPERTY = "nodeLabel";
    private static final String ROOT_PROPERTY = "root";
    private static final String MAXIMUM_EXPAND_DEPTH = "maximumExpandDepth";
    private static final String NODE_LABEL_TOOL_TIP_PROPERTY = "nodeLabelToolTip";
    private static final String CURRENT_NODE = "currentNode";

    private RuntimeValue nodeLabel;
    private RuntimeValue nodeLabelToolTip;
    private RuntimeValue rootRV;

    private boolean selectable;

    /**
     * Contracutor. model requires reference to ViewComponent
     *
     * @param viewComponent tree component
     */
    public TreeConfigTreeModel(@NotNull ViewComponent viewComponent) {
        super(viewComponent);
    }



    /**
     * Update model with configuration of view component
     * @param configuration new configuration for model
     * @param selectable is tree selectable
     */
    public void setConfiguration(ConfigDataObject configuration, boolean selectable) {
        // Replaces every setting from the new configuration except maximumExpandLevel, which
        // changes only when the property is present.
        this.selectable = selectable;
        this.displayType = (Type)configuration.get(DISPLAY_TYPE_PROPERTY);
        this.excludeTypes = configuration.getList(EXCLUDE_TYPES_PROPERTY);
        this.excludeProperties = configuration.getList("excludeProperties");
        this.ignoreReferences = configuration.getBoolean("ignoreReferences");
        this.hideListNodes = configuration.getBoolean(HIDE_LIST_NODES_PROPERTY);
        this.nodeLabel = (RuntimeValue)configuration.get(NODE_LABEL_PROPERTY);
        this.nodeLabelToolTip = (RuntimeValue)configuration.get(NODE_LABEL_TOOL_TIP_PROPERTY);
        this.rootRV = (RuntimeValue)configuration.get(ROOT_PROPERTY);

        Object maxExpandDepth = configuration.get(MAXIMUM_EXPAND_DEPTH);
        if (maxExpandDepth != null) {
            // The property value must be an Integer, or the cast throws ClassCastException.
            this.maximumExpandLevel = (Integer)maxExpandDepth;
        }
        this.setShowCycleNodes(configuration.getBoolean("showCycleNodes"));        
        // This tree has no per-type children configuration: a data object's children are found through its properties.
        this.allowChildrenAutoDiscovery = true;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
        // Rebuilds the root from the root runtime value on every call.
        Object object;
        try {
            object = rootRV.getValue(componentContext);
        }
        catch (RuntimeValueException e) {
            throw new TreeModelException(e);
        }

        // Cleared first, so a null value leaves an empty tree. An unsupported type also leaves the
        // root null before the exception is thrown.
        this.rootNode = null;

        if (object instanceof List) {
            List<?> data = (List<?>)object;
            // A list root becomes a list node with the text "Root". A DataObject root becomes an
            // object node.
            rootNode = createListTreeNode(null, data, "Root", portalWindowId, componentContext, null);
        } else if (object instanceof DataObject) {
            DataObject dataObject = (DataObject)object;
            rootNode = createObjectTreeNode(null, dataObject, portalWindowId);
        } else if (object != null) {
            String className = object.getClass().getName();
            throw new TreeModelException("Root object in treeComponentModel must be object a DataObject instead of " + className);
        }

    }

    /**
     * This model supplies no explicit children for any node.
     */
    @Override
    @NotNull
    public List<?> getExpliciteChildren(@NotNull DataObjectTreeNode node, @NotNull ComponentContext componentContext) {
        return Collections.emptyList();
    }

    /**
     * Gets text from passed node
     *
     * @param node DataObject/ListTreeNode for which will be calculated text
     * @param componentContext component context
     *
     * @return text for current node
     */
    @NotNull
    @Override
    public String getText(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return evalRV(node, nodeLabel, componentContext);
    }


    /**
     * Get tool tip for current node
     *
     * @param node       Object to get tool tip string for
     * @param componentContext    RenderContext
     *
     * @return tool tip for current node
     */
    @Override
    public String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext) {
        RuntimeValue rv = nodeLabelToolTip;

        // show node text instead of tooltip if tooltip is not specified
        if (rv == null) {
            rv = nodeLabel;
        }
        
        return evalRV(node, rv, componentContext);
    }

    /**
     * Depending on model configuration passed node may be selectable - or not
     *
     * @param node current node
     * @param componentContext current context
     *
     * @return true if current node can be selected
     */
    @Override
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // List nodes are never selectable, even when the tree is.
        return selectable && !(node instanceof ListTreeNode);
    }

    /**
     * Get level of the node in the tree.
     *
     * @param node Node object to get the level for
     *
     * @return level of the node
     */
    public int getLevel(@NotNull Object node) {
        // The node must be a TreeComponentNode, or the cast throws ClassCastException.
        return ((TreeComponentNode)node).getLevel();
    }




    //-------------Util functions-----------------------------------------------------------------------------------
    private static String evalRV(Object node, RuntimeValue property,  ComponentContext componentContext) {
        // The node's DataObject goes into the context under "currentNode" so the runtime value can
        // refer to it. The entry stays in the context afterwards.
        if (node instanceof DataObjectTreeNode) {
            DataObject dataObject = ((DataObjectTreeNode)node).getObject();
            componentContext.getContext().put(CURRENT_NODE, dataObject);
            DataPoint dataPoint = property.getDataPoint(componentContext);
            String label = null;
            RuntimeValueException exception = dataPoint.getException();
            if (exception == null) {
                if (dataPoint.getValue(componentContext) != null) {
                    label = dataPoint.getValue(componentContext).toString();
                }
            } else {
                // An evaluation error is logged and gives an empty label, as does a null value.
                LOG.error(exception.toString(), exception);
            }
            return label == null ? "" : label;
        }
        // Any node that is not a DataObjectTreeNode must be a ListTreeNode.
        return ((ListTreeNode) node).getText();
    }
}
