/*
 * Exposes a tree of data objects as a view component and writes node selection into the shared
 * context. The component owns one TreeConfigTreeModel and a VCTreeState that holds it; the
 * constructor links them and loads the configuration, and every reload repeats that step. When a
 * nodeSelection action is configured, initComponentContext restores or auto-selects the selected
 * node, and handleAction records a user's choice. Both write the selected data object under the
 * same generated context key. isDataAvailable refreshes the model and reports whether anything
 * would be shown.
 */
package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.components.table.treetable.ParentNodeHolder;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree Component - view component for Tree visualization
 */
public class TreeViewComponent extends AtomicViewComponent {
    private static final Log LOG = LogFactory.getLog(TreeViewComponent.class);

    private static final String NODE_SELECTION_ACTION = "nodeSelection";
    private static final String SELECTED_NODE = "selectedNode";

    private TreeConfigTreeModel treeModel = new TreeConfigTreeModel(this);
    /**
     * Package-visible; the PDF renderer reads this state directly.
     */
    VCTreeState treeState = new VCTreeState();
    
    /**
     * Constructor
     * @param builder view component builder
     */
    public TreeViewComponent(BaseViewComponent.Builder builder) {
        super(builder);
        
        treeState.setModel(treeModel);
        updateTreeState();
    }


    @Override
    protected void reloadViewConfiguration() {
        super.reloadViewConfiguration();
        updateTreeState();
    }



    @Override
    protected void initComponentContext(@NotNull ComponentContext componentContext) {
        // Without a nodeSelection action there is no selection to restore, so the context is left
        // as it is.
        if (isActionDefined(NODE_SELECTION_ACTION)) {
            TreeConfigTreeModel model = (TreeConfigTreeModel)treeState.getModel();

            try {
                treeState.refreshModel(componentContext);
            }
            catch (TreeModelException e) {
                // On refresh failure the error is logged and the method returns without setting a
                // selection or touching the context key.
                LOG.error(e.toString(), e);
                return;
            }

            // This is the same key handleAction writes, so a selection stored earlier is read back
            // here.
            String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), NODE_SELECTION_ACTION, SELECTED_NODE);
            // A value stored as a RuntimeValue is evaluated first, and a failed evaluation counts
            // as no value.
            Object value = getValueFromContext(contextKey, componentContext);
            String nodeId = null;

            if (value != null) {
                nodeId = getNodeIdFromModel(value, componentContext);
            }
            if (nodeId != null) {
                // set initial selected node id from context - init selection
                treeState.getTreeSelectedModel().setSelectedNodeId(nodeId);
            } else {
                // Automatic Selection During Initial Loading
                Object node = null;
                // Auto-selection picks the root, or the first child when the root is a list. A
                // list root with no children stays a list and ends in no selection.
                if (treeState.autoSelectPolicy) {
                    node = model.getRoot();
                    // If root is a list get the first entry and select that.
                    if (node != null && model.isList(node)) {
                        Collection<?> children = model.getChildren(node, componentContext);                        
                        if (!children.isEmpty()) {
                            node = children.iterator().next();
                        }
                    }
                }
                // List nodes are never selected; in that case the key is set to null.
                if (node != null && !model.isList(node)) {
                    nodeId = model.getUniqueId(node);
                    treeState.getTreeSelectedModel().setSelectedNodeId(nodeId);
                    // store the data object of the selected node in context
                    componentContext.getContext().put(contextKey, model.getNodeDataObject(node));
                } else {
                    componentContext.getContext().put(contextKey, null);
                }
            }
            // expand parents of the selected node
            if (nodeId != null) {
                // nodeId comes from this model's own nodes, either found by search or taken from
                // the root, so the lookup is expected to succeed.
                TreeComponentNode selectedNode = (TreeComponentNode)model.getNode(nodeId);
                assert selectedNode != null;
                TreeComponentNode parentNode = selectedNode.getParentNode();
                // A selected root has no parent, so nothing is expanded for it.
                if (parentNode != null) {
                    treeState.expandParents(parentNode);
                }
            }
        }
    }

    @Override
    @Nullable
    public Date getEarliestDate(@NotNull ComponentContext componentContext) {
        // Uses the "root" configuration key, the same key the model reads its root value from.
        return getEarliestDate(componentContext, "root");
    }

    @Override
    @Nullable
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        if (NODE_SELECTION_ACTION.equals(action)) {
            // nodeId is the request parameter that VCTree's onSelect handler sends.
            String nodeId = actionContext.getParameter("nodeId");
            assert nodeId != null;
            Object node = treeModel.getNode(nodeId);
            Object object = null;

            // An unknown id stores null under the key, replacing any earlier selection.
            if (node != null) {
                object = treeModel.getNodeDataObject(node);
            }

            String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), NODE_SELECTION_ACTION, SELECTED_NODE);

            actionContext.getContext().put(contextKey, object);
            return getReaction(NODE_SELECTION_ACTION);
        } else {
            return super.handleAction(actionContext, action);
        }
    }


    @Override
    public boolean isDataAvailable(@NotNull ComponentContext componentContext) throws DataException {
        try {
            treeState.refreshModel(componentContext);
        } catch (TreeModelException e) {
            // Refresh failures are rethrown wrapped, whereas initComponentContext only logs them.
            throw new RuntimeValueException("Error refreshing tree model.", e);
        }

        Object rootNode = treeModel.getRoot();
        if (rootNode != null) {
            // list roots are not rendered, so they need visible children
            boolean renderRoot = true;
            // A non-list root always counts as data. A list root counts only if it has visible
            // children, and a null root means no data.
            if (treeModel.isList(rootNode)) {
                renderRoot = false;
            }
            return renderRoot || treeModel.hasVisibleChildren(rootNode, componentContext);
        }
        return false;
    }


    /**
     * Update tree state
     */
    private void updateTreeState() {
        treeState.setConfiguration(getConfiguration(), isActionDefined(NODE_SELECTION_ACTION));
    }

    /**
     * Get NodeID from Model by value and context
     *
     * @param selectedValue current selected value
     * @param componentContext context
     *
     * @return nodeID
     */
    private String getNodeIdFromModel(Object selectedValue, ComponentContext componentContext) {
        // First pass: a breadth-first walk over what is currently expanded. Each node's data
        // object is compared with the selected value; on a miss, a ParentNodeHolder marker is
        // queued behind the node. When that marker is reached, the node's children are queued if
        // the node is expanded, so children come after every node queued earlier and matches are
        // found level by level. A null root makes the queue look empty, so null is returned.
        String selectedNodeId = null;
        Object rootNode = treeModel.getRoot();
        LinkedList<Object> queue = new LinkedList<Object>();
        queue.addLast(rootNode);

        while (queue.peek() != null) {
            Object node =  queue.poll();
            if (node instanceof ParentNodeHolder) {
                Object realNode = ((ParentNodeHolder) node).getParentNode();
                if (treeState.isExpanded(treeModel.getUniqueId(realNode))) {
                    for (Object child : treeModel.getChildren(realNode, componentContext)) {
                        queue.addLast(child);
                    }
                }
            } else {
                if (selectedValue.equals(treeModel.getNodeDataObject(node))) {
                    selectedNodeId =  treeModel.getUniqueId(node);
                    break;
                }
                // add to the end - mark that children for this node are already in the deque
                queue.addLast(new ParentNodeHolder(node));
            }
        }

        // Second pass runs only when nothing was found and the depth is non-zero. It is the same
        // walk, but nodes at a level up to the depth have their children opened regardless of
        // expansion. With depth 1, the root (level 0) and level-1 nodes are opened, so nodes down
        // to level 2 are compared.
        if (selectedNodeId == null && treeState.initContextMaxSearchDepth != 0) {
            queue = new LinkedList<Object>();
            queue.addLast(rootNode);

            while (queue.peek() != null) {
                Object node =  queue.poll();
                if (node instanceof ParentNodeHolder) {
                    Object realNode = ((ParentNodeHolder) node).getParentNode();
                    if (treeModel.getLevel(realNode) <= treeState.initContextMaxSearchDepth) {
                        for (Object child : treeModel.getChildren(realNode, componentContext)) {
                            queue.addLast(child);
                        }
                    }
                } else {
                    if (selectedValue.equals(treeModel.getNodeDataObject(node))) {
                        selectedNodeId =  treeModel.getUniqueId(node);
                        break;
                    }
                    // add to the end - mark that children for this node are already in the deque
                    queue.addLast(new ParentNodeHolder(node));
                }
            }
        }

        return selectedNodeId;
    }

    /**
     * Retrieves a value from context. If the value retrieved is a RuntimeValue, it evaluates it to retrieve the underlying value for the RuntimeValue.
     *
     * @param key              - context key
     * @param componentContext - context of the component.
     *
     * @return the true value represented by the passed in context token.
     */
    private static Object getValueFromContext(String key, ComponentContext componentContext) {
        Object obj = componentContext.getContext().get(key);
        if (obj instanceof RuntimeValue) {
            try {
                obj = ((RuntimeValue)obj).getValue(componentContext);
            } catch (RuntimeValueException e) {
                LOG.info("Can't evaluate RuntimeValue in the context", e);
                obj = null;
            }
        }
        return obj;
    }

}
