/*
 * Dialog that lets the user pick a node from a tree table and reports the choice through fragment
 * requests. The constructors chain to one that builds either a filterable LargeDataTreeTable or a
 * plain TreeTable, both with refresh-on-render off. renderBody clears any filter, refreshes the
 * model itself, and preselects a requested node or a default before rendering. The nodeText part
 * returns one node's display value, and the getSelectedNode part returns the selection as JSON in
 * an X-JSON header, or an error list.
 */
package com.raldaro.wcf.portal.dialogs;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.FilterModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.LargeDataTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;
import com.raldaro.wcf.portal.models.AllModuleItemsModel;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeTableSelector extends Dialog implements Container {
  protected final String labelKey;

  protected final TreeTable treeTable;

  private static final Log LOG = LogFactory.getLog(TreeTableSelector.class);

  /**
   * Uses the id ttSelector and no filtering.
   */
  public TreeTableSelector(String path, TreeTableModel treeTableModel, String titleKey,
      String labelKey) {
    this("ttSelector", path, treeTableModel, titleKey, labelKey);
  }

  public TreeTableSelector(@NotNull String id, @NotNull String path, @NotNull TreeTableModel treeTableModel, String titleKey,
      String labelKey) {
    this(id, path, treeTableModel, titleKey, labelKey, false);
  }

  public TreeTableSelector(@NotNull String id, @NotNull String path, @NotNull TreeTableModel treeTableModel, String titleKey,
      @Nullable String labelKey, boolean filteringEnabled) {
    super(path, id, Constants.I18N, titleKey, null, null, null, NO_SUBMIT_ATTRS);
    this.labelKey = labelKey;
    if(filteringEnabled) {
      // Filtering mode uses the large-data table, stretched to fill its container, with filtering
      // switched on.
      this.treeTable = new LargeDataTreeTable(this.path, "ttsTreeTable", treeTableModel);
      // Automatic refresh is off in both modes because renderBody calls refreshModel explicitly
      // after clearing the filter.
      this.treeTable.getTableState().setRefreshOnRender(false);
      treeTable.getTableSupport().setContainerDivWidth("100%");
      treeTable.getTableSupport().setContainerDivHeight("100%");
      treeTable.getTableState().enabledFiltering();
    } else {
      this.treeTable = new TreeTable(this.path, "ttsTreeTable", treeTableModel);
      this.treeTable.getTableState().setRefreshOnRender(false);
    }
  }

  public TreeForTreeTableState getTreeForTreeTableState() {
    return treeTable.getTree().getTreeState();
  }

  public TreeTableState getTreeTableState() {
    return treeTable.getTableState();
  }

  @SuppressWarnings("unused")
  @RenderPart("nodeText")
  public void renderNodeText(@NotNull FragmentContext fragmentContext) throws IOException {
    TreeForTreeTable tree = treeTable.getTree();
    TreeTableModel model = tree.getModel();
    String id = fragmentContext.getParameter("id");
    assert id != null : "invalid assumption that id parameter is not null";
    Object node = model.getNode(id);
    if (node != null) {
      Object value = getValue(node, model, fragmentContext);
      if (value != null)
        fragmentContext.getOut().append(value.toString());
    }
  }

  @SuppressWarnings("unused")
  @RenderPart("getSelectedNode")
  public void renderGetSelectedNode(@NotNull FragmentContext fragmentContext) throws IOException {
    TreeSelectionModel selectionModel = getTreeForTreeTableState().getTreeSelectedModel();
    String nodeId = selectionModel.getSelectedNodeId(fragmentContext);
    if (nodeId != null) {
      String unfilteredNodeId = treeTable.getTree().getSelectedNodeId(fragmentContext);
      StringBuilder sb = new StringBuilder(64);
      sb.append("{\"id\": \"").append(StringEscapeUtils.escapeJava(nodeId)).append("\"");
      sb.append(", \"unfilteredNodeId\": \"").append(StringEscapeUtils.escapeJava(unfilteredNodeId)).append("\"}");
      fragmentContext.addHeader("X-JSON", sb.toString());
    } else {
      List<String> errors = Collections.singletonList(Constants.I18N.getString(fragmentContext.getLocale(), "selectionRequired"));
      ComponentUtils.renderErrorsList((fragmentContext), errors);
    }
  }

  /**
   * Column 0 of the model supplies a node's text; override to show something else.
   */
  protected Object getValue(Object node, TreeTableModel model, ComponentContext componentContext) {
    return model.getValueAt(componentContext, node, 0);
  }

  /**
   * Only the tree table's own id resolves; any other id gives null.
   */
  public Component getComponent(@NotNull String id) {
    return treeTable.getId().equals(id) ? treeTable : null;
  }

  protected void renderBody(@NotNull RenderContext context) throws IOException {
    Writer out = context.getOut();
    renderLabel(context);
    // Clearing the filter first means each opening shows the full tree. A refresh failure is
    // logged with its message only, and the table is still rendered.
    FilterModel filterModel = treeTable.getTableState().getFilterModel();
    if(filterModel != null) {
      filterModel.clearFilter();
    }
    try {
      treeTable.getTableState().refreshModel(context);
    } catch (TableModelException tme) {
      LOG.warn("exception refreshing model: " + tme.getMessage());
    }
    // A blank nodeToSelect parameter counts as absent because of trimToNull.
    String nodeToSelect = StringUtils.trimToNull(context.getParameter("nodeToSelect"));
    if (nodeToSelect != null) {
      treeTable.setSelectedNode(nodeToSelect, context); 
    } else {
      // With no requested node, an AllModuleItemsModel in the table state that permits an empty
      // choice gets "(none)" selected; any other model has its first node with children expanded.
      TreeTableModel treeTableModel = treeTable.getTableState().getOriginalTreeTableModel();
      if((treeTableModel instanceof AllModuleItemsModel) && ((AllModuleItemsModel)treeTableModel).allowNoSelection()) {
        //Allow for nothing to be selected as root node.
        treeTable.getTree().setSelectedNodeId("(none)");
      } else {
        treeTable.expandFirstNodeWithChildren(context);
      }
    }
    out.write("<div class=\"nested\" style=\"width: 50em; height:30em; overflow: auto;\">");
    treeTable.render(context);
    out.write("</div>");
    // The hidden error box id repeats the tree table id ttsTreeTable; this method leaves the box
    // empty.
    context.getOut().append("<div id=\"ttsTreeTable_errorBox\" ").append("class=\"error\" style=\"display:none\">").append("</div>");
  }

  protected void renderLabel(RenderContext context) throws IOException {
    Writer out = context.getOut();
    out.write("<div>");
    RenderUtils.renderLabel(out, Constants.I18N, context.getLocale(), this.labelKey);
    out.write("</div>");
  }

  @Override
  protected void renderSubmitButton(@NotNull RenderContext context) throws IOException {
    Writer out = context.getOut();
    out.append("<input type=\"submit\" name=\"submitBtn\" value=\"").
        append(Constants.I18N.getHtmlString(context.getLocale(), "save")).
        append("\"/>");
  }

}
