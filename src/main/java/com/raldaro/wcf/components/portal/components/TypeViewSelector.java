package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableNode;
import com.raldaro.wcf.portal.components.tree.TreeModel;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides a means of grouping by Module and also by Role the selection of a {@link View}.
 * A concrete {@link Filter<View>} is suppliable.
 * Optionally, a {@link TypeInfo} can be supplied to dynamically change the render order of the views
 * during selection.
 */
public class TypeViewSelector extends AbstractComponent implements Container {
  private final static String TREE_ID = "tree";
  private static final String TYPE_VIEW_SELECTOR_OPTION = "typeViewSelectorOption";
  private static final String TREE_CONTAINER_ID = "Tree_container";
  private final String path;
  private final I18n i18n;
  /**
   * Index 0 groups views by module, index 1 by role; current picks the one shown and returned by
   * getTree.
   */
  private final TreeTable[] trees = new TreeTable[2];
  private final String parentPath;
  private final String containerId;
  private int current;

  /**
   * Constructor for installing a view Filter and also extended weight information when selecting views for the {@link TypeInfo}.
   * @param id of this component
   * @param parentPath for clicking info to make its way to this component
   * @param i18n i18n localization utility for this module
   * @param filter for selecting which views are visible
   * @param info a extended weight information when selecting views for the {@link TypeInfo},
   * is compatible with {@link PortletUtils#getTypeViewInfos(TypeInfo, Filter, boolean, String, String, Locale)},
   * may be <code>null</code> to avoid prefiltering.
   * @param toggleNext if <code>true</code>, sets the <code>toggleNext</code> option on the tree tables
   * @param checkListness passed on to {@link PortletUtils#getTypeViewInfos(TypeInfo, Filter, boolean, String, String, Locale)}
   * @param user for role based grouping
   * @param userModuleName for role based grouping
   * @param locale in which the view names will be presented
   * @see PortletUtils#isValidView(ComponentContext, View, Filter)
   */
  public TypeViewSelector(String id, String parentPath, I18n i18n, @NotNull Filter<View> filter,
                          @Nullable TypeInfo info, boolean toggleNext, boolean checkListness, @NotNull String user, @NotNull String userModuleName, @NotNull Locale locale) {
    super(id);
    this.i18n = i18n;
    this.path = parentPath + '/' + id;
    this.parentPath = parentPath;
    // The instance hashCode is appended so each selector gets its own div id, e.g.
    // "Tree_container_4711". Fragment responses target that id.
    this.containerId = TREE_CONTAINER_ID + '_' + hashCode();

    // The stored option indexes trees, so it has to be 0 or 1.
    current = getSelectByRoleOption(userModuleName);

    // Without type info the list is empty, which makes the by-module model accept views through
    // the filter alone.
    final Collection<ViewInfo> typeViews = info == null ? Collections.<ViewInfo>emptySet() :
      PortletUtils.getTypeViewInfos(info, filter, checkListness, user, userModuleName, locale);

    // Both tables share the path and id "tree"; only the current one is ever returned for that id.
    trees[0] = new TreeTable(path, TREE_ID, new TypeViewsByModule(filter, typeViews, i18n));
    setTreeTableOptions(trees[0], toggleNext);
    trees[1] = new TreeTable(path, TREE_ID, new TypeViewsByRole(filter, typeViews, i18n));
    setTreeTableOptions(trees[1], toggleNext);
  }

  /**
   * Constructor for installing a view Filter.
   * @param id of this component
   * @param parentPath for clicking info to make its way to this component
   * @param i18n i18n localization utility for this module
   * @param filter for selecting which views are visible
   * @param info a extended weight information when selecting views for the {@link TypeInfo},
   * is compatible with {@link PortletUtils#getTypeViewInfos(TypeInfo, Filter, boolean, String, String, Locale)},
   * may be <code>null</code> to avoid prefiltering.
   * @param user for role based grouping
   * @param userModuleName name of the module
   * @param locale in which the view names will be presented
   * @see PortletUtils#isValidView(ComponentContext, View, Filter)
   */
  public TypeViewSelector(String id, String parentPath, I18n i18n, @NotNull Filter<View> filter,
                          @Nullable TypeInfo info, String user, String userModuleName, Locale locale) {
    // toggleNext follows whether the type is a list; list checking stays off.
    this(id, parentPath, i18n, filter, info, (info == null ? false : info.isList()), false, user, userModuleName, locale);
  }

  /**
   * @return the current {@link TreeTable}
   */
  public TreeTable getTree() {
    return trees[current];
  }

  /** {@inheritDoc} */
  @NotNull
  public String getPath() {
    return path;
  }

  /** {@inheritDoc} */
  @Nullable
  public Component getComponent(@NotNull String componentId) {
    if (TREE_ID.equals(componentId)) {
      return getTree();
    }
    return null;
  }

  /** {@inheritDoc} */
  public void render(@NotNull RenderContext renderContext) throws IOException {
    final Locale locale = renderContext.getLocale();
    final Writer out = renderContext.getOut();

    out.append("<div style=\"height: 21px\">");
    // Ticking the box calls back through parentPath to switch groupings; it shows ticked when
    // grouping by role.
    final String[][] showByRoleAttrs = { { "onclick", "ReportWizard.toggleShowByRole(this, '" + parentPath + "')" }};
    RenderUtils.renderCheckboxField(out, i18n, locale, "byRole", "selector_byRole", null, null, (current == 1), false, showByRoleAttrs);
    out.append("</div>");
    // This div is the target that renderSelectorTreePart fills when the grouping changes.
    out.append("<div id=\"").append(containerId).append("\" class=\"border\" style=\"overflow: auto; width: 99%; height: 39.5em\">");
    getTree().render(renderContext);
    out.append("</div>");
  }

  public void renderSelectorTreePart(@NotNull FragmentContext fragmentContext) throws IOException {
    // The "current" parameter must be "0" or "1"; a non-numeric value throws
    // NumberFormatException. The choice is saved to the user's options so later selectors open
    // with the same grouping.
    current = Integer.parseInt(fragmentContext.getParameter("current"));
    final CustomSettings customSettings = CustomSettings.getUserSettings(fragmentContext.getUserModuleName());
    customSettings.getOptions().set(TYPE_VIEW_SELECTOR_OPTION, current);

    // Node ids differ between the two groupings, so the first view is selected again after
    // switching.
    preSelectFirstNode(fragmentContext, null);
    final Writer out = fragmentContext.getOut();
    // The tree markup goes into a CDATA section of an html element naming the container div as its
    // target.
    out.append("<html target=\"").append(containerId).append("\"><![CDATA[");
    getTree().render(fragmentContext);
    RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
    out.append("]]></html>\n");
  }

  /**
   * @param componentContext current
   * @param viewId optional view id to be the first selected node, will search for the next view in the a depth first traversal.
   * @return the first selected viewId
   */
  public String preSelectFirstNode(@NotNull ComponentContext componentContext, @Nullable String viewId) {
    final TreeTable tree = getTree();
    // A refresh failure is ignored; selection proceeds on whatever the model already holds.
    try {tree.getTableState().getModel().refresh(componentContext);} catch (TableModelException ignored) {}
    final TreeModel treeModel = tree.getTableState().getOriginalTreeTableModel();
    final TreeForTreeTableState treeState = tree.getTableState().getTreeState();
    final TreeSelectionModel selectionModel = treeState.getTreeSelectedModel();

    // The cast relies on trees[0] holding the by-module model and trees[1] the by-role one.
    final TreeTableNode node = current == 0 ? ((TypeViewsByModule)treeModel).getFirstViewNode(viewId) : ((TypeViewsByRole)treeModel).getFirstViewNode(viewId);
    if (node == null) {
      return null;
    }
    //walk up all parents and expand
    treeState.expandParents(node);
    final String nodeId = node.getUniqueId();
    selectionModel.setSelectedNodeId(nodeId);
    return getViewId(nodeId);
  }

  /**
   * Get the current selection.
   * @return the current selection, may be <code>null</code>
   */
  @Nullable
  public String getSelectedViewId() {
    final String nodeId = getTree().getTableState().getTreeState().getTreeSelectedModel().getSelectedNodeId(null);
    if (nodeId == null) {
      return null;
    }
    return getViewId(nodeId);
  }

  @NotNull
  private String getViewId(@NotNull String nodeId) {
    // In role mode node ids carry a leading segment, e.g. "r/a/b" gives "a/b"; an id without '/'
    // is returned whole.
    if (current == 1) {
      return nodeId.substring(nodeId.indexOf('/') + 1);
    }
    return nodeId;
  }

  private void setTreeTableOptions(@NotNull TreeTable treeTable, boolean toggleNext) {
    treeTable.setOption("onSelect", "ReportWizard.selectPreviewTreeNode");
    // Quoted so the client receives the path as a script string literal.
    treeTable.setOption("path", '\'' + parentPath + '\'');
    if (toggleNext) {
      treeTable.setOption("toggleNext", "true");
    }
  }

  /**
   * Static utility for retrieving a view selector type flag
   * @param userModuleName for the current module
   * @return the stored value or the default
   */
  public static int getSelectByRoleOption(@NotNull String userModuleName) {
    final CustomSettings customSettings = CustomSettings.getUserSettings(userModuleName);
    // The option is expected to be stored as an Integer and is unboxed here.
    return (Integer)customSettings.getOptions().get(TYPE_VIEW_SELECTOR_OPTION);
  }
}
