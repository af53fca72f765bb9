/*
 * Adapts a tree of StructureNode objects to the tree-table model, with a name column and a type
 * column. Nodes are addressed by slash-separated unique ids, which are resolved by walking child
 * ids down from the root. DesignTab uses the same lookup to map a selected row back to its view
 * component. Column headers are message keys localized per request, and refresh does nothing
 * because every call reads the nodes directly.
 */
package com.raldaro.wcf.portal.components.design;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.SimplifiedColumnHandler;
import com.raldaro.wcf.portal.components.table.treetable.BaseTreeTableModel;
import com.raldaro.wcf.portal.components.tree.TreeModelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureModel extends BaseTreeTableModel {
  private static final String[] COLUMN_NAMES = {"name", "type"};
  private SimplifiedColumnHandler columnHandler;
  private final StructureNode root;

  public StructureModel(StructureNode root) {
    this.root = root;
    this.columnHandler = new SimplifiedColumnHandler(COLUMN_NAMES);
  }

  @Nullable
  public ViewComponent getViewComponent(@NotNull String uniqueId) {
    // Returns null when the id does not resolve to a node.
    StructureNode n = getStructureNode(uniqueId);
    return n == null ? null : n.getViewComponent();
  }

  public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
  }

  @NotNull
  public List<?> getTopColumnElements() {
    return columnHandler.getTopColumnElements();
  }

  @NotNull
  public List<?> getChildColumnElements(@NotNull Object columnElement) {
    return columnHandler.getChildColumnElements(columnElement);
  }

  @NotNull
  public Object getColumnElement(@NotNull String id) {
    return columnHandler.getColumnElement(id);
  }

  @NotNull
  public String getColumnElementId(@NotNull Object columnElement) {
    return columnHandler.getColumnElementId(columnElement);
  }

  @Nullable
  public String getHeaderTooltip(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
    return null;
  }

  @Nullable
  public String getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
    // Non-blank headers are treated as message keys; blank or null ones are returned unchanged.
    String text = columnHandler.getHeader(componentContext, columnElement);
    if (StringUtils.isNotBlank(text)) {
      assert text != null;
      text = Constants.I18N.getString(componentContext.getLocale(), text);
    }
    return text;
  }

  @Nullable
  public Object getRoot() {
    return root;
  }

  @Nullable
  public Object getNode(@NotNull String uniqueId) {
    return getStructureNode(uniqueId);
  }

  @Nullable
  public List<?> getNodePath(@NotNull Object node) {
    // Collects the node and its ancestors, then reverses the list so it runs from the root down to
    // the node itself.
    List<StructureNode> pathList = new ArrayList<StructureNode>();
    StructureNode n = (StructureNode) node;
    do {
      pathList.add(n);
      n = n.getParent();
    } while (n != null);

    Collections.reverse(pathList);
    return pathList;
  }

  @NotNull
  public String getUniqueId(@NotNull Object node) {
    return ((StructureNode) node).getUniqueId();
  }

  @NotNull
  public String getText(@NotNull Object node, @NotNull ComponentContext componentContext) {
    return "";
  }

  @Nullable
  public String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext) {
    return null;
  }

  public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
    return true;
  }

  @NotNull
  public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
    StructureNode n = (StructureNode) node;
    StructureNode p = n.getParent();
    // The root has no parent and gets no styles; every other node's styles are supplied by its
    // parent for that child.
    if (p == null) {
      return Collections.emptySet();
    } else {
      return p.getStyles(n);
    }
  }

  public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
    return ((StructureNode) node).hasVisibleChildren();
  }

  @NotNull
  public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
    return ((StructureNode) node).getChildren();
  }

  @Nullable
  public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
    // Column 0 shows the view's display name, or the localized "error" text when the component has
    // no view. Any other column shows the component info's display name, or null when there is no
    // info.
    ViewComponent component = ((StructureNode) node).getViewComponent();
    Locale locale = componentContext.getLocale();
    if (column == 0) {
      View view = component.getView();
      return view == null ? Constants.I18N.getString(locale, "error") : view.getDisplayName(locale);
    } else {
      ComponentInfo info = component.getInfo();
      return info == null ? null : info.getDisplayName(locale);
    }
  }

  @Nullable
  public Object getTooltip(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
    return null;
  }

  public int getLevel(@NotNull Object node) {
    return ((StructureNode) node).getLevel();
  }

  public Object getParentNode(@NotNull Object node) {
    return ((StructureNode) node).getParent();
  }


  @Nullable
  public String getEmptyMessage(@NotNull ComponentContext componentContext) {
    return null;
  }

  @Nullable
  public Object getValueForSortingAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
    return null;
  }

  private StructureNode getStructureNode(String uniqueId) {
    // StringUtils.split drops empty tokens, and the first token is skipped as the root's own id,
    // so "r/a/b" resolves to root.getChild("a").getChild("b"). A missing child ends the walk with
    // null. An id with a single token returns the root without comparing the token.
    String[] ids = StringUtils.split(uniqueId, '/');
    StructureNode n = root;
    int i = 1;
    while (n != null && i < ids.length) {
      n = n.getChild(ids[i]);
      i++;
    }
    return n;
  }
}
