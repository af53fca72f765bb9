/*
 * Shows tree-shaped data as a table and turns the user's picks into values in the shared context.
 * creatTableState wires a tree state, a selection model and a configured tree model to one
 * VCTreeTableState. Each public entry point that touches selection or the model locks that state
 * object. Selection mode comes from which selection action is defined. initComponentContext
 * refreshes the model, may auto-select the first selectable node and expands the parents of
 * selected nodes. handleAction routes each FLOW_ACTION value to a handler that publishes the node,
 * cell value, parent objects and list property under generated context keys, then returns a
 * reaction.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.table2.RowTableViewComponent;
import com.raldaro.wcf.components.table2.TableToolbarModel;
import com.raldaro.wcf.components.table2.TableViewComponentUtils;
import com.raldaro.wcf.components.tree.LabelOnlyTypeNode;
import com.raldaro.wcf.components.tree.ListTreeNode;
import com.raldaro.wcf.components.tree.NoChildrenNode;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.components.table.treetable.FilteredWrapperNode;
import com.raldaro.wcf.portal.components.table.treetable.ParentNodeHolder;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableExtendedModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeTableViewComponent extends RowTableViewComponent {
  private static final Log LOG = LogFactory.getLog(TreeTableViewComponent.class);

  /**
   * Defining this action makes the component single-selection, and it also serves as the namespace
   * for the context keys that hold the selected node, its parents, list property, column id and
   * cell value.
   */
  public static final String NODE_SELECTION_ACTION = "nodeSelection";
  // contain list of all parent objects for selected node
  public static final String PARENTS_OF_SELECTED_NODE = "parentsOfSelectedNode";
  /**
   * Defining this action without NODE_SELECTION_ACTION makes the component multi-selection, so the
   * mapped context value is a list.
   */
  public static final String NODES_SELECTION_ACTION = "nodesSelection";
  public static final String SELECTED_NODE = "selectedNode";
  public static final String SELECTED_NODES = "selectedNodes";
  /**
   * Resolved once when the class loads and returned unchanged by getColumnType.
   */
  private static final ConfigType COLUMN_TYPE = ConfigTypeRegistry.getType("component.wcf.table.tree-table", "TreeTableColumn");
  /**
   * Holds the DataObject property of a picked ListTreeNode; it is null for any other kind of node
   * or when no node resolves.
   */
  public static final String SELECTED_LIST_PROPERTY = "selectedListProperty";
  /**
   * Only read by isCreateActionForExpandSelectedNodes; it is not assigned in this class, so it
   * stays false unless a subclass sets it.
   */
  protected boolean createExpandSelectedNode;

  /**
   * Constructs the view component specified by the builder.
   * 
   * @param builder
   *          view component builder
   */
  public TreeTableViewComponent(BaseViewComponent.Builder builder)
  {
    super(builder);
  }

  /**
   * Replaces the inherited state directly; the VCTreeTableState parameter type keeps the cast in
   * getTableState valid.
   */
  public void setTableState(@NotNull final VCTreeTableState state)
  {
    tableState = state;
  }
  @Override
  @NotNull
  public LargeDataTableState creatTableState()
  {
    // Builds a fresh state in a fixed order: configure the model, then link the selection model,
    // tree state and VC state to each other, then add the toolbar.
    TreeConfigTreeTableModel treeModel = createTableModel();

    // The configuration is refreshed before the model is handed to the tree state, so the state is
    // built against current settings.
    treeModel.refreshConfiguration();

    TreeForTreeTableState treeState = new TreeForTreeTableState();
    TreeTableSelectionModel selectionModel = new TreeTableSelectionModel();
    // The selection model gets a back reference to this component before the tree state takes it.
    selectionModel.setViewComponent(this);

    treeState.setTreeSelectedModel(selectionModel);
    VCTreeTableState state = new VCTreeTableState(this, treeState);
    // The tree state and the VC state each hold a reference to the other, so both setModel calls
    // are needed.
    treeState.setModel(treeModel, state);
    state.setModel(treeState);

    state.setToolbarModel(new TableToolbarModel(this));
    return state;
  }
  @Override
  protected void reloadTableState(@Nullable final ComponentContext componentContext)
  {
    // Locks the same state object as the other entry points, so a reload cannot overlap selection
    // handling or a model refresh.
    synchronized (getTableState()) {
      VCTreeTableState treeTableState = (VCTreeTableState) tableState;
      treeTableState.refreshConfiguration();
      treeTableState.enabledFiltering();
      // Column configuration is rebuilt here only when the model has no column iterator of its
      // own.
      if(! getOriginalModel().isColumnIteratorExist()) {
        TableViewComponentUtils.refreshColumnConfiguration(this, componentContext);
      }
    }
  }
  @Override
  protected TreeConfigTreeTableModel createTableModel()
  {
    return new TreeConfigTreeTableModel(this);
  }

  /**
   * Finds the first selectable node in breadth-first order. It returns null for an empty model or
   * when no node within the allowed search can be selected.
   */
  @Nullable
  private Object getFirstSelectableNode(@NotNull final ComponentContext componentContext)
  {
    final VCTreeTableState treeTableState = getTableState();
    final TreeForTreeTableState treeState = treeTableState.getTreeState();
    final TreeTableModel treeModel = getTreeTableModel();
    final Object rootNode = treeModel.getRoot();
    if(rootNode == null) {
      return null;
    }
    // Each node enters the queue twice: first as itself to test whether it is selectable, then, if
    // it is not, wrapped in ParentNodeHolder so its children are expanded only after every node
    // already queued. For example, with an unselectable root the queue becomes [holder(root)],
    // then [A, B]; if A is selectable it is returned before B's children are ever loaded.
    LinkedList<Object> queue = new LinkedList<Object>();
    queue.addLast(rootNode);
    int maxSearchDepth = treeTableState.getMaxSearchDepth();
    while(queue.peek() != null) {
      Object node = queue.poll();
      if(node instanceof ParentNodeHolder) {
        Object realNode = ((ParentNodeHolder) node).getParentNode();
        // Children are loaded only when the whole-tree search flag is on, when the node is
        // expanded, or when its level is within the limit. With maxSearchDepth 1, a collapsed node
        // whose getLevel is 2 is never expanded.
        if(treeTableState.isInitSearchAllTree() || treeState.isExpanded(treeModel.getUniqueId(realNode)) ||
            treeModel.getLevel(realNode) <= maxSearchDepth) {
          Collection<?> children = treeModel.getChildren(realNode, componentContext);
          for(Object child:children) {
            queue.addLast(child);
          }
        }
      } else if(treeModel.isSelectable(node, componentContext)){
        return node;
      } else {
        // Requeued at the tail rather than expanded at once, which keeps the search level by
        // level.
        queue.addLast(new ParentNodeHolder(node));
      }
    }
    return null;
  }

  @Override
  protected void initComponentContext(@NotNull ComponentContext componentContext)
  {
    VCTreeTableState treeTableState = getTableState();
    synchronized (treeTableState) {
      // Set by handleAction after a selection action. While it is set, this method leaves the
      // model and the context untouched.
      if (justFiredSelectionAction) {
        return;
      }
      Boolean singleSelection = isSingleSelection();
      // When neither selection action is defined there is no mapped key, so no refresh and no
      // auto-selection happen.
      if(singleSelection == null) {
        return;
      }
      try {
        // A failed refresh is only logged, and initialisation goes on with the model as it stands.
        refreshModel(componentContext, true);
      } catch (TableModelException e) {
        LOG.error(e.toString(), e);
      }
      TreeTableSelectionModel treeSelectionModel =
          (TreeTableSelectionModel) treeTableState.getTreeState().getTreeSelectedModel();
      TreeTableModel treeTableModel = getTreeTableModel();
      // With auto-select on and nothing selected, the first selectable node is marked selected and
      // its object is stored. In multi-selection the object is wrapped in a list, which is empty
      // when the node has no object. If no node is found, null is stored in both modes.
      if(autoSelectPolicy) {
        if(!treeSelectionModel.isSelectionExist(componentContext)) {
          Object node = getFirstSelectableNode(componentContext);
          Object object = null;
          if(node != null) {
            String nodeId = treeTableModel.getUniqueId(node);
            treeSelectionModel.addSelectedNodeId(nodeId);
            object = getObjectFromModel(node);
            if(!singleSelection) {
              List<Object> list = new ArrayList<Object>();
              if(object != null) {
                list.add(object);
              }
              object = list;
            }

          }
          componentContext.getContext().put(getMappedKey(), object);
        }
      } else {
        // Without auto-select, a value coming from the source while the selection model has none
        // resets the mapped entry to null (single) or to an empty list (multi).
        Object value = getValueFromSource(componentContext);
        if(value != null && !treeSelectionModel.isSelectionExist(componentContext)) {
          Object object = null;
          if(!singleSelection) {
            object = new ArrayList<Object>();
          }
          componentContext.getContext().put(getMappedKey(), object);
        }
      }
      // Every selected id must resolve to a node, as the assert states. The parents of each one
      // are expanded so the selected row is visible.
      Set<String> selectedIds = treeSelectionModel.getSelectedNodeIds(componentContext);
      // expand the parents of every selected node
      if(selectedIds != null) {
        for(String nodeId:selectedIds) {
          Object node = treeTableModel.getNode(nodeId);
          assert (node != null);
          Object parentNode = treeTableModel.getParentNode(node);
          if(parentNode != null) {
            // Expanding starts from the parent because the selected node itself need not be
            // expanded to be shown.
            treeTableState.getTreeState().expandParents(parentNode);
          }
        }
      }
    }
  }

  @Override
  protected void updateTimeRange()
  {
    // no time range to update
  }

  @Override
  public boolean allowPortalEditing()
  {
    // Editing in the portal is never allowed for this component.
    return false;
  }

  @Override
  @Nullable
  public Date getEarliestDate(@NotNull final ComponentContext componentContext)
  {
    // Delegates to the overload with the fixed argument "root".
    return getEarliestDate(componentContext, "root");
  }
  
  @NotNull
  @Override
  public VCTreeTableState getTableState()
  {
    // The cast holds as long as the state came from creatTableState or setTableState.
    return (VCTreeTableState) super.getTableState();
  }

  @Override
  public boolean isCreateActionForExpandSelectedNodes()
  {
    return createExpandSelectedNode;
  }

  @Override
  public boolean isMultiSelectControlChecked(@NotNull final ComponentContext componentContext)
  {
    // Always false, whatever the context holds.
    return false;
  }

  @Override
  @Nullable
  public Boolean isSingleSelection()
  {
    // This is a tri-state result. NODE_SELECTION_ACTION wins when both actions are defined, and
    // null means that selection is off.
    if(isActionDefined(NODE_SELECTION_ACTION)) {
      return true;
    } else if(isActionDefined(NODES_SELECTION_ACTION)) {
      return false;
    } else {
      return null;
    }
  }

  @Override
  @NotNull
  public ConfigType getColumnType()
  {
    return COLUMN_TYPE;
  }

  @Override
  public boolean isDataAvailable(@NotNull final ComponentContext componentContext) throws DataException {
    synchronized (getTableState()) {
      // When showHeadersOnNull is set, data always counts as available and no refresh happens.
      if(!getConfiguration().getBoolean("showHeadersOnNull")) {
        try {
          refreshModel(componentContext, false);
        } catch (TableModelException e) {
          // The refresh-done flag is cleared before the exception is rethrown, so a later call
          // tries the refresh again.
          setModelRefreshDone(false);
          throw new RuntimeValueException("Error refreshing table model.", e);
        }
        TreeTableExtendedModel componentModel = getTreeTableModel();
        final Object rootNode = componentModel.getRoot();
        if(rootNode != null) {
          boolean renderRoot = true;
          // A ListTreeNode root is not rendered, so it counts as data only when it has visible
          // children. Any other non-null root counts as data by itself.
          if(rootNode instanceof ListTreeNode) {
            renderRoot = false;
          }
          return renderRoot || componentModel.hasVisibleChildren(rootNode, componentContext);
        }
        return false;
      }
      return true;
    }
  }

  @Override
  public void processFormInput(@NotNull final ComponentContext componentContext,
                               @Nullable final List<StatusMessage> messages) {
    synchronized (getTableState()) {
      // Reads the selection from the request source through the selection model and stores it
      // under the mapped key, replacing any earlier value.
      Object obj =
          ((TreeTableSelectionModel) getTableState().getTreeState().getTreeSelectedModel()).getSelectionFromSource(componentContext);
      componentContext.getContext().put(getMappedKey(), obj);
    }
  }

  @Override
  public boolean isSelectionExist(@NotNull final ComponentContext componentContext) {
    return getTableState().getTreeState().getTreeSelectedModel().isSelectionExist(componentContext);
  }

  @Override
  @Nullable
  public Object getCurrentSelectedRow(@NotNull final ComponentContext componentContext) {
    Object currentSelectedRow = null;
    // In single-selection batch mode the row comes from the selection model's node id, resolved to
    // the node's data object through the original model. Otherwise the raw value from the source
    // is returned.
    if (isSingleSelectionBatchMode()) {
      String selectionNodeId =
          getTableState().getTreeState().getTreeSelectedModel().getSelectedNodeId(componentContext);
      if (selectionNodeId != null) {
        Object node = getTreeTableModel().getNode(selectionNodeId);
        assert (node != null);
        currentSelectedRow = getOriginalModel().getNodeDataObject(node);
      }
    } else {
      currentSelectedRow = getValueFromSource(componentContext);
    }
    return currentSelectedRow;
  }

  @Override
  @Nullable
  public Reaction handleAction(@NotNull final ActionContext actionContext, @Nullable final String action)
      throws IOException
  {
    synchronized (getTableState()) {
      TreeTableSelectionModel treeSelectionModel =
          (TreeTableSelectionModel) getTableState().getTreeState().getTreeSelectedModel();
      // Dispatches on the FLOW_ACTION request parameter. Any value not handled below and not
      // marked as customAction returns BREAK_FLOW.
      final String flowActionName = actionContext.getParameter("FLOW_ACTION");
      final Reaction returnValue;
      if ("filterFlowAction".equals(flowActionName)) {
        returnValue = handleFilterFlowAction(actionContext);
      } else if ("cellSelection".equals(flowActionName)) {
        returnValue = handleCellSelectionAction(actionContext);
      } else if (NODE_SELECTION_ACTION.equals(flowActionName)) {
        returnValue = handleSelectionAction(actionContext);
        // Marking the selection as just fired makes later initComponentContext calls skip
        // auto-selection, so they cannot overwrite this choice.
        justFiredSelectionAction = true;
      } else if ("dwell_header".equals(flowActionName)) {
        String selectedColumnId = actionContext.getParameter("columnId");
        String contextKey =
            ContextUtils.getKeyForGeneratedContext(getView(), "dwell_header",
                "selectedColumnId");
        actionContext.getContext().put(contextKey, selectedColumnId);
        returnValue = getReaction("dwell_header");
      } else if ("dwell".equals(flowActionName)) {
        returnValue = handleDwellAction(actionContext);
      } else if (NODES_SELECTION_ACTION.equals(flowActionName)) {
        String subActionName = actionContext.getParameter("_action");
        // Changes the selection model first, so the handleSelectionAction call below copies the
        // cleared or full selection into the context.
        if ("UN_SELECT_ALL".equals(subActionName)) {
          treeSelectionModel.clearSelection();
        } else if ("SELECT_ALL".equals(subActionName)) {
          ((TreeTableState) tableState).selectAll(actionContext);
        }
        returnValue = handleSelectionAction(actionContext);
        justFiredSelectionAction = true;
      } else {
        // Boolean.valueOf is true only for the text "true" in any case; a missing parameter gives
        // false.
        boolean isCustomAction = Boolean.valueOf(actionContext.getParameter("customAction"));
        if (isCustomAction) {
          String actionId = actionContext.getParameter("_action");
          String type = actionContext.getParameter("_type");
          TableToolbarModel toolBarModel = (TableToolbarModel) getTableState().getToolbarModel();
          final Reaction returnReaction;
          if ("dwell".equals(type)) {
            // The _action parameter is an index into the toolbar's reactions. A missing or
            // non-numeric value makes Integer.valueOf throw NumberFormatException.
            returnReaction = toolBarModel.getDwellReaction(Integer.valueOf(actionId));
          } else {
            returnReaction = toolBarModel.getReaction(Integer.valueOf(actionId));
          }
          // A submitting toolbar action also stores the current selection, but the reaction
          // returned is still the toolbar's, not the selection reaction.
          if (Boolean.valueOf(actionContext.getParameter("submitAction"))) {
            // process form input for multiselection control
            handleSelectionAction(actionContext);
            justFiredSelectionAction = true;
          }
          returnValue = returnReaction;
        } else {
          returnValue = BREAK_FLOW;
        }
      }
      return returnValue;
    }
  }

  @Override
  @Nullable
  protected Reaction handleSelectionAction(@NotNull final ActionContext actionContext)
  {
    // Runs first so the mapped selection key is current before the extra context entries are
    // written.
    processFormInput(actionContext, null);
    String flowActionName = actionContext.getParameter("FLOW_ACTION");
    if (NODE_SELECTION_ACTION.equals(flowActionName)) {
      TreeSelectionModel selectionModel = getTableState().getTreeState().getTreeSelectedModel();
      String nodeId = selectionModel.getSelectedNodeId(actionContext);
      DataObject prop = null;
      // Starts as an empty list, so the parents entry is never null even when no node resolves.
      List<?> parentObjects = new ArrayList<Object>();
      Object node = null;
      if (nodeId != null) {
        node = getTreeTableModel().getNode(nodeId);
        if(node != null) {
          if (node instanceof ListTreeNode) {
            prop = ((ListTreeNode) node).getProperty(actionContext);
          }
          // A FilteredWrapperNode is unwrapped first, because parent lookup goes through the
          // original model.
          if(node instanceof FilteredWrapperNode) {
            Object originalNode = ((FilteredWrapperNode)node).getOriginalNode();
            parentObjects = getOriginalModel().getParentNodes(originalNode);
          } else {
            parentObjects = getOriginalModel().getParentNodes(node);
          }
        }
      }
      String contextKey =
          ContextUtils.getKeyForGeneratedContext(getView(), NODE_SELECTION_ACTION,
                                                                 PARENTS_OF_SELECTED_NODE);
      actionContext.getContext().put(contextKey, parentObjects);

      contextKey =
          ContextUtils.getKeyForGeneratedContext(getView(), NODE_SELECTION_ACTION,
                                                                 SELECTED_LIST_PROPERTY);
      actionContext.getContext().put(contextKey, prop);

      String columnId = actionContext.getParameter("columnId");
      contextKey = ContextUtils.getKeyForGeneratedContext(getView(), NODE_SELECTION_ACTION,
                                                          "selectedColumnId");
      actionContext.getContext().put(contextKey, columnId);
      
      Object cellValue = null;
      // The cell value is looked up only when both a column id and a node are present. The sorting
      // value at that column is used, with a DataPoint unwrapped to its real value. A
      // RuntimeValueException leaves it null.
      if(columnId != null && node != null) {
        int columnIndex = getTableState().getColumnIndex(columnId);
        try {
          cellValue = getTreeTableModel().getValueForSortingAt(actionContext, node, columnIndex);
          if(cellValue instanceof DataPoint) {
            cellValue = ((DataPoint)cellValue).getRealValue(actionContext);
          }
        } catch (RuntimeValueException e) {
          // don't care, ignore
        }
      }
      contextKey = ContextUtils.getKeyForGeneratedContext(getView(), NODE_SELECTION_ACTION, "cellValue");
      actionContext.getContext().put(contextKey, cellValue);
      
      return getReaction(NODE_SELECTION_ACTION);
    } else if (NODES_SELECTION_ACTION.equals(flowActionName)) {
      // Multi-selection publishes nothing beyond the mapped key that processFormInput already set.
      return getReaction(NODES_SELECTION_ACTION);
    }
    return null;
  }

  /**
   * The node comes from the nodeId request parameter, not from the selection model. For a
   * ListTreeNode, the selected object is its parent's data object, while the node's own property
   * goes under the list-property key.
   */
  @Nullable
  private Reaction handleCellSelectionAction(@NotNull final ActionContext actionContext) {
    String selectedColumnId = actionContext.getParameter("columnId");
    String contextKey =
        ContextUtils.getKeyForGeneratedContext(getView(), "cellSelection",
            "selectedColumnId");
    actionContext.getContext().put(contextKey, selectedColumnId);

    String nodeId = actionContext.getParameter("nodeId");
    DataObject prop = null;
    Object object = null;
    Object cellValue = null;
    List<?> parentObjects = new ArrayList<Object>();
    if (nodeId != null) {
      Object node = getTreeTableModel().getNode(nodeId);
      if (node != null) {
        if (node instanceof ListTreeNode) {
          prop = ((ListTreeNode)node).getProperty(actionContext);
          Object parentNode = getTreeTableModel().getParentNode(node);
          if(parentNode != null) {
            object = getOriginalModel().getNodeDataObject(parentNode);
          }
        } else {
          object = getOriginalModel().getNodeDataObject(node);
        }

        parentObjects = getOriginalModel().getParentNodes(node);

        // Integer.parseInt throws NumberFormatException for a missing or non-numeric columnIndex.
        // Only RuntimeValueException is caught below, so that error propagates.
        int columnIndex = Integer.parseInt(actionContext.getParameter("columnIndex"));
        try {
          cellValue = getTreeTableModel().getValueForSortingAt(actionContext, node, columnIndex);
          if(cellValue instanceof DataPoint) {
            cellValue = ((DataPoint)cellValue).getRealValue(actionContext);
          }
        } catch (RuntimeValueException e) {
          // don't care, ignore
        }
      }
    }
    contextKey = ContextUtils.getKeyForGeneratedContext(getView(), "cellSelection", SELECTED_NODE);
    actionContext.getContext().put(contextKey, object);

    contextKey = ContextUtils.getKeyForGeneratedContext(getView(), "cellSelection", "cellValue");
    actionContext.getContext().put(contextKey, cellValue);

    contextKey =
        ContextUtils.getKeyForGeneratedContext(getView(), "cellSelection",
            PARENTS_OF_SELECTED_NODE);
    actionContext.getContext().put(contextKey, parentObjects);

    contextKey =
        ContextUtils.getKeyForGeneratedContext(getView(), "cellSelection",
            SELECTED_LIST_PROPERTY);
    actionContext.getContext().put(contextKey, prop);

    return getReaction("cellSelection");
  }

  /**
   * Follows the same steps as handleCellSelectionAction but writes its results under the "dwell"
   * namespace and returns the dwell reaction.
   */
  @Nullable
  private Reaction handleDwellAction(@NotNull final ActionContext actionContext) {
    final TreeTableModel model = getTreeTableModel();
    String selectedColumnId = actionContext.getParameter("columnId");
    String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), "dwell",
        "selectedColumnId");
    actionContext.getContext().put(contextKey, selectedColumnId);

    String nodeId = actionContext.getParameter("nodeId");
    DataObject prop = null;
    Object object = null;
    Object cellValue = null;
    List<?> parentObjects = new ArrayList<Object>();
    if (nodeId != null) {
      Object node = model.getNode(nodeId);
      if (node != null) {
        if (node instanceof ListTreeNode) {
          prop = ((ListTreeNode)node).getProperty(actionContext);

          Object parentNode = model.getParentNode(node);
          if (parentNode != null) {
            object = getOriginalModel().getNodeDataObject(parentNode);
          }
        } else {
          object = getOriginalModel().getNodeDataObject(node);
        }

        parentObjects = getOriginalModel().getParentNodes(node);

        int columnIndex = Integer.parseInt(actionContext.getParameter("columnIndex"));
        try {
          cellValue = getTreeTableModel().getValueForSortingAt(actionContext, node, columnIndex);
          if (cellValue instanceof DataPoint) {
            cellValue = ((DataPoint) cellValue).getRealValue(actionContext);
          }
        } catch (RuntimeValueException e) {
          // don't care, ignore
        }
      }
    }
    contextKey = ContextUtils.getKeyForGeneratedContext(getView(), "dwell", "cellValue");
    actionContext.getContext().put(contextKey, cellValue);

    contextKey = ContextUtils.getKeyForGeneratedContext(getView(), "dwell", SELECTED_NODE);
    actionContext.getContext().put(contextKey, object);

    contextKey =
        ContextUtils.getKeyForGeneratedContext(getView(), "dwell",
            PARENTS_OF_SELECTED_NODE);
    actionContext.getContext().put(contextKey, parentObjects);

    contextKey = ContextUtils.getKeyForGeneratedContext(getView(), "dwell", SELECTED_LIST_PROPERTY);
    actionContext.getContext().put(contextKey, prop);

    return getReaction("dwell");
  }


  @Override
  @Nullable
  protected String getMappedKey()
  {
    // Returns null when no selection action is defined. Otherwise the key sits under the defined
    // action: selectedNode for single selection, selectedNodes for multi-selection.
    Boolean singleSelection = isSingleSelection();
    if(singleSelection == null) {
      return null;
    }
    final String contextKey;
    if (singleSelection) {
      contextKey =
          ContextUtils.getKeyForGeneratedContext(getView(), NODE_SELECTION_ACTION,
                                                              SELECTED_NODE);
    } else {
      contextKey =
          ContextUtils.getKeyForGeneratedContext(getView(), NODES_SELECTION_ACTION,
                                                              SELECTED_NODES);
    }
    return contextKey;

  }

  @Override
  public boolean shouldCreateControl(@NotNull final ComponentContext componentContext,
                                     @NotNull final String actionName,
                                     final int row, final int column)
  {
    // The superclass check must pass first; this method can only narrow its answer.
    boolean shouldCreateLink = super.shouldCreateControl(componentContext, actionName, row, column);
    if (!shouldCreateLink) {
      return false;
    }
    // Row -1 is the header row, where only the dwell_header control is allowed without a node.
    if (row == -1 && "dwell_header".equals(actionName)) {
      return true;
    }
    Object node = ((VCTreeTableState)tableState).getTreeState().getNodeFromRow(row, componentContext);
    if(node != null) {
      Boolean singleSelection = isSingleSelection();
      // List nodes get no control in multi-selection. Label-only nodes and no-children nodes never
      // get one, and neither does a row that has no node.
      if (node instanceof ListTreeNode && singleSelection != null && !singleSelection) {
        return false;
      }
      if(node instanceof LabelOnlyTypeNode) {
        return false;
      }
      if(node instanceof NoChildrenNode) {
        return false;
      }
      return true;
    }
    return false;
  }

  @Nullable
  public Object getSelectedListProperty(@NotNull final ComponentContext componentContext)
  {
    // Reads back the property that handleSelectionAction stored for nodeSelection; null if none
    // was stored.
    String contextKey =
        ContextUtils.getKeyForGeneratedContext(getView(), NODE_SELECTION_ACTION,
                                                            SELECTED_LIST_PROPERTY);
    return getValueFromContext(componentContext, contextKey);
  }

  @Override
  protected void keepCellTrakers()
  {
    // Delegates cell-tracker keeping to the original model.
    getOriginalModel().keepCellTrackers();
  }

  @Nullable
  Object getObjectFromModel(@NotNull Object node) {
    // List nodes yield their property, read with a null context. Other nodes yield their data
    // object from the original model. The auto-selection path stores this value in the context.
    if(node instanceof ListTreeNode) {
      return ((ListTreeNode)node).getProperty(null);
    } else {
      return getOriginalModel().getNodeDataObject(node);
    }
  }
  @NotNull
  TreeTableExtendedModel getTreeTableModel() {
    // This is the state's tree-table model, whose nodes may be FilteredWrapperNode instances. It
    // is separate from getOriginalModel, which handleSelectionAction uses after unwrapping.
    return ((VCTreeTableState)tableState).getTreeTableModel();
  }

  @Override
  @NotNull
  public TreeConfigTreeTableModel getOriginalModel() {
    return getTableState().getOriginalTreeTableModel();
  }
}
