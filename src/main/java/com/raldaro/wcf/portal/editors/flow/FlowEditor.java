/*
 * Abstract container that shows reaction nodes as rows of a tree table and edits a selected node
 * in a dialog. The "select" action lazily creates the EditReactionNode dialog and the
 * ReactionEditor supplied by the subclass, then binds the chosen node. The "save" action writes
 * the form into the node, rebuilds its subtree when the reaction type changed, refreshes the table
 * and validates the new reaction's context, answering with either the errors part or refreshed
 * rows. Child components are found by id through getComponent. This class never assigns viewFilter
 * or taskFilter, so the getters return null unless a subclass sets them.
 */
package com.raldaro.wcf.portal.editors.flow;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.editors.context.ContextEditor;
import com.raldaro.wcf.portal.editors.models.flow.CaseNode;
import com.raldaro.wcf.portal.editors.models.flow.CaseTypeNode;
import com.raldaro.wcf.portal.editors.models.flow.CaseValueNode;
import com.raldaro.wcf.portal.editors.models.flow.ReactionNode;
import com.raldaro.wcf.portal.editors.models.flow.ReactionsTreeModel;
import com.raldaro.wcf.portal.editors.util.IconsCellRenderer;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.validators.AbstractTaskFlowFilter;
import com.raldaro.wcf.portal.validators.AbstractViewFlowFilter;
import com.raldaro.wcf.portal.validators.ValidatorUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({ "AbstractClassNeverImplemented" })
public abstract class FlowEditor<T> extends AbstractComponent implements Container {
  private static final Log LOG = LogFactory.getLog(FlowEditor.class);
  private static final String ERRORS_PART = "errors";
  protected final ReactionsTreeModel<T> model;
  protected final TreeTable flowEditorTree;
  protected final String path;

  protected AbstractViewFlowFilter viewFilter;
  protected AbstractTaskFlowFilter taskFilter;

  protected EditReactionNode editReactionNode;
  private ReactionEditor reactionEditor;

  protected FlowEditor(@NotNull String id,
                       @NotNull String parentPath,
                       @NotNull ReactionsTreeModel<T> model) {
    super(id);
    // The path joins parent path and id, e.g. "a/b" and "x" give "a/b/x"; the tree table is
    // registered under that path with id plus "Tree".
    path = parentPath + '/' + id;
    this.model = model;
    flowEditorTree = new TreeTable(path, id + "Tree", model, true);
    flowEditorTree.setDefaultCellRenderer(new ReactionCellRenderer());
    flowEditorTree.setTreeColumnCellRenderer(new ReactionTreeCellRenderer(flowEditorTree));
    // Column 1 holds the add-case and remove-case icons and is kept to a narrow, non-wrapping
    // width below.
    flowEditorTree.setColumnCellRenderer(1, new IconsCellRenderer("addCase", "removeCase", false));
    flowEditorTree.setOption("onSelect", "FlowEditor.handleTreeSelection");
    flowEditorTree.getTableState().setSortable(false);
    flowEditorTree.getTableState().setAutoLayout(false);
    flowEditorTree.getTableState().getColumns().get(1).setWidth("20px");
    flowEditorTree.getTableState().getColumns().get(1).setCellNowrap(Boolean.TRUE);
    // Reselection is allowed, so the row that is already selected can be selected again.
    flowEditorTree.getTableState().setAllowReselection(true);
    flowEditorTree.setHighlightSelected(false);
  }

  public ReactionsTreeModel<T> getModel() {
    return model;
  }

  @NotNull
  protected abstract ReactionEditor createReactionEditor();

  public AbstractViewFlowFilter getViewFilter() {
    return viewFilter;
  }

  public AbstractTaskFlowFilter getTaskFilter() {
    return this.taskFilter;
  }

  @NotNull
  protected ReactionEditor getReactionEditor() {
    // Created at most once and then shared by the dialog and getContextEditor.
    if (reactionEditor == null) {
      reactionEditor = createReactionEditor();
    }
    return reactionEditor;
  }

  protected ContextEditor getContextEditor() {
    return getReactionEditor().getContextEditor();
  }

  public void addParentContextKeys(Set<String> keys) {
    // Nothing is added when no row is selected or when the selected id no longer maps to a node.
    String selectedNodeId = flowEditorTree.getTree().getSelectedNodeId(null);
    if (selectedNodeId != null) {
      Object node = model.getNode(selectedNodeId);
      if (node != null) {
        ReactionsTreeModel.getRootChildNode((ReactionNode) node, keys);
      }
    }
  }

  @Nullable
  protected ValueMetaData getParentContextMetaData(ComponentContext componentContext, String key) {
    // Only choose-type keys recognised by ContextRuntimeValueImpl yield metadata; every other key
    // gives null.
    ValueMetaData metaData = ContextRuntimeValueImpl.checkForChooseTypeKey(key, componentContext);
    if (metaData != null) {
      return metaData;
    }
    return null;
  }

  @Override
  @NotNull
  public String getPath() {
    return path;
  }

  @Override
  public Component getComponent(@NotNull String componentId) {
    // The tree's own id, "reactionEditor" (created on demand) and "flowEditor" (the dialog, which
    // stays null until the first select) are resolved; any other id gives null.
    if (flowEditorTree.getId().equals(componentId)) {
      return flowEditorTree;
    }
    else if ("reactionEditor".equals(componentId)) {
      return getReactionEditor();
    }
    else if ("flowEditor".equals(componentId)) {
      return editReactionNode;
    }
    else {
      return null;
    }
  }

  @Override
  public void render(@NotNull RenderContext renderContext) throws IOException {
    flowEditorTree.render(renderContext);
  }

  @ProcessAction("validateDuplicateKey")
  public String processValidateDuplicateKey(ActionContext actionContext) throws IOException {
    // The typeCase flag depends only on whether the parameter is present, and it only chooses
    // which warning text is sent.
    boolean typeCase = actionContext.getParameter("typeCase") != null;
    String key = actionContext.getParameter("key");
    assert key != null;
    String nodeId = actionContext.getParameter("nodeId");
    assert nodeId != null;
    ReactionNode node = (ReactionNode) model.getNode(nodeId);
    assert node != null;
    SimpleTreeNode parentNode = node.getParent();
    assert parentNode != null;
    Collection<? extends SimpleTreeNode> children = parentNode.getChildren();
    // Only sibling case nodes are compared and the edited node itself is skipped; the first
    // matching value sends one warning and stops the loop.
    for (SimpleTreeNode subNode : children) {
      if (!(subNode instanceof CaseNode)) {
        continue;
      }
      CaseNode caseNode = (CaseNode) subNode;
      if (caseNode != node && key.equals(caseNode.getCaseValue())) {
        actionContext.sendWarning(Constants.I18N, typeCase ? "duplicateTypeCase" : "validation.key.duplicated");
        break;
      }
    }
    return null;
  }

  @ProcessAction("select")
  public String processSelect(ActionContext actionContext) {
    // The dialog is built on the first selection and reused afterwards, with only its node
    // replaced.
    if (editReactionNode == null) {
      editReactionNode = new EditReactionNode(path, getReactionEditor());
    }

    String nodeId = actionContext.getParameter("nodeId");
    assert nodeId != null;
    editReactionNode.setNode((ReactionNode) model.getNode(nodeId));
    // Returning the dialog's path makes it the component answered for this action.
    return editReactionNode.getPath();
  }

  @ProcessAction("save")
  public String processSave(ActionContext actionContext) throws IOException {
    String nodeId = actionContext.getParameter("nodeId");
    assert nodeId != null;
    ReactionNode node = (ReactionNode) model.getNode(nodeId);
    assert node != null;
    // The node is changed before validation, so a reaction with context errors stays stored in the
    // node while the errors are shown.
    handleSave(actionContext, node);
    Reaction reaction = node.getReaction();
    if (reaction != null) {
      LogBuffer log = new LogBuffer();
      // Only the new reaction's context is validated; an unset node has no reaction and skips this
      // check.
      ValidatorUtils.validateContext(reaction.getContext(), false, log, actionContext.getLocale());
      if (log.hasErrors()) {
        List<String> errors = actionContext.getErrors();
        errors.addAll(log.getErrors());
        // On errors this editor answers with its errors part instead of the tree rows.
        actionContext.setPart(ERRORS_PART);
        return path;
      }
    }
    actionContext.setPart("rows");
    return flowEditorTree.getPath();
  }

  @RenderPart(ERRORS_PART)
  public void renderErrors(FragmentContext fragmentContext) throws IOException {
    List<String> errors = fragmentContext.getErrors();
    ComponentUtils.renderErrorsList(fragmentContext, errors);
  }

  protected void handleSave(ActionContext actionContext, @NotNull ReactionNode node) throws IOException {
    // Unsetting always rebuilds sub nodes; saving rebuilds them unless an old reaction existed
    // with exactly the same concrete class, e.g. replacing one choose-value reaction with another
    // keeps the existing cases.
    boolean createSubNodes = true;
    String setToNull = actionContext.getParameter("setToNull");
    if (setToNull != null) {
      unsetNode(node, actionContext);
    }
    else {
      Reaction oldReaction = node.getReaction();
      saveNode(actionContext, node);
      Reaction newReaction = node.getReaction();
      assert newReaction != null;
      if (oldReaction != null && oldReaction.getClass() == newReaction.getClass()) {
        createSubNodes = false;
      }
    }
    if (createSubNodes) {
      this.model.createSubNodes(node);
    }
    // A failed table refresh is only logged; the save itself still counts as done.
    try {
      flowEditorTree.getTableState().refreshModel(actionContext);
    }
    catch (TableModelException e) {
      LOG.error("Error refreshing table", e);
    }
  }

  protected void unsetNode(ReactionNode node, ComponentContext componentContext) {
    node.setReaction(null);
    node.clear();
  }

  protected void saveNode(ComponentContext componentContext, ReactionNode node) throws IOException {
    // Reads the reactionEditor field directly, which is only set once getReactionEditor has run;
    // the select action does this before any save.
    Reaction newReaction = reactionEditor.createReaction(componentContext);
    node.setReaction(newReaction);
    if (node instanceof CaseValueNode) {
      // The case value is taken as posted; a missing parameter stores null.
      String caseValue = componentContext.getParameter("caseValue");
      ((CaseValueNode) node).setCaseValue(caseValue);
    }
    else if (node instanceof CaseTypeNode) {
      // With no selected type, both namespace and name are stored as null; the list flag depends
      // only on whether the parameter is present.
      Type type = reactionEditor.getSelectedType();
      String dataSourceType = type == null ? null : type.getNamespace();
      String dataType = type == null ? null : type.getName();
      boolean list = componentContext.getParameter("dataTypeList") != null;
      ((CaseTypeNode) node).setCaseValue(dataSourceType, dataType, list);
    }
  }
}
