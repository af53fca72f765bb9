/*
 * Browses data instances through a lazily built tree table and shows the selected node in a view
 * chosen for the node's type and list-or-instance kind. Selecting a row in the browser sends a
 * 'select' action to processSelect, which calls selectDataObject. That picks a view id, and
 * selectView then reuses or creates the RootComponent for it, kept in containers, and restarts
 * history on it. updateWindowContext then pushes the node's object into that view's primary
 * context input. updateMenu reads the same current type and kind to offer other views.
 * getTreeTable must have run before model is read, and selectDataObject makes sure of that by
 * calling it first.
 */
package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.menu.MenuUtils;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.models.DataBrowserNode;
import com.raldaro.wcf.portal.models.RootQueryBrowserModel;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Browser over data instances in the system.
 */
public class DataBrowserFrame extends BrowserFrame {
  /**
   * Matches the literal "dataTree" that getComponent compares against, so the client can look up
   * the tree table by this id.
   */
  private static final String TREE_ID = "dataTree";

  private TreeTable treeComponent;
  /**
   * Created together with treeComponent in getTreeTable; it stays null until the tree table is
   * first requested.
   */
  private RootQueryBrowserModel model;

  /** The current item types selected in the tree, if any */
  private Type currentType;

  /** Whether the current node is a list node or an instance node */
  private boolean currentIsList;

  /** The current node  selected in the tree, if any */
  private DataBrowserNode currentNode;

  /** The current view id, if a node is selected */
  private String currentViewId;

  /**
   * Active containers keyed by view, used to enable restoring the
   * origin state of a view.
   */
  private final Map<String, RootComponent> containers = new LinkedHashMap<String, RootComponent>();

  /**
   * Limits view lookups, both in the menu and on selection, to views declaring the dataView
   * purpose.
   */
  private static final Filter<View> viewFilter = new Filter<View>() {

    @Override
    public boolean accept (View view) {
      return view.hasPurpose(View.Purpose.dataView);
    }
  };

  public DataBrowserFrame (FrameContainer container, String id, PortalSession portalSession) {
    super(container, id, portalSession);
  }

  @Override
  @NotNull
  public String getTitle (@NotNull Locale locale) {
    return Constants.I18N.getString(locale, "data");
  }

  @Override
  public Component getComponent (@NotNull String componentId) {
    if ("dataTree".equals(componentId))
      return getTreeTable();

    return super.getComponent(componentId);
  }

  /**
   * Processes a 'select' action, which is generally sent by the tree when an
   * item is selected in it.
   *
   * @param actionContext the context for the action.
   * @return the path for re-rendering.
   * @throws IOException if an error occurs in rendering.
   */
  @ProcessAction ("select")
  public String processSelect (@NotNull ActionContext actionContext) throws IOException {
    String nodeId = actionContext.getParameter("id");

    assert nodeId != null;
    selectDataObject(actionContext, nodeId);
    return container.getPath();
  }

  @ProcessAction ("setView")
  public String processSetView (@NotNull ActionContext actionContext) throws IOException {
    selectView(actionContext, actionContext.getParameter("id"));
    return container.getPath();
  }

  @NotNull
  private TreeTable getTreeTable () {
    // Lazy creation: the model and the tree table are built once, on the first call from
    // rendering, action processing or component lookup.
    if (treeComponent == null) {
      model = new RootQueryBrowserModel();
      TreeTable treeTable = new TreeTable(path, TREE_ID, model, true);

      // The client-side handler fires the frame's 'select' action with the row's node-id
      // attribute, URI-encoded, which ends up in processSelect.
      treeTable.setOption("onSelect",
        "function(e, tableRow) { Portal.fireAction('" +
        path + "', '" +
        "_action" + "=select&" +
        "id=' + encodeURIComponent(tableRow.getAttribute('node-id'))); }");

      // Together with progressive disclosure mode below, this keeps only expanded branches loaded
      // on the client.
      treeTable.setOption("destroyChildrenOnCollapse", "true");

      treeTable.getTableState().setSortable(false);
      // Reselection must be allowed so that clicking the selected row again still fires 'select',
      // which refreshes the view for the node.
      treeTable.getTableState().setAllowReselection(true);
      treeTable.getTableState().getTreeState().setProgressiveDisclosureMode(true);
      treeComponent = treeTable;
    }

    return treeComponent;
  }

  @Override
  protected void renderTree (@NotNull RenderContext renderContext) throws IOException {
    getTreeTable().render(renderContext);
  }

  @Override
  public void updateMenu (RenderContext renderContext, Map<String, MenuSection> sections) {
    super.updateMenu(renderContext, sections);

    // Check if more than 1 view.
    if (currentNode != null) {
      String user = renderContext.getUser();
      String userModuleName = renderContext.getUserModuleName();
      Locale locale = renderContext.getLocale();
      // The same lookup as in selectDataObject, so the menu lists exactly the views the selection
      // could switch between; a section is added only when there are at least two.
      List<ViewInfo> infos = ModuleUtils.getViewsForTypeAndList(currentType, currentIsList, user, userModuleName, locale, viewFilter);

      if (infos.size() > 1) {
        MenuSection viewsMenu = MenuUtils.createOtherViewsSection(renderContext, path, infos);
        sections.put(viewsMenu.getId(), viewsMenu);
      }
    }
  }

  private void selectDataObject (@NotNull ComponentContext componentContext, @NotNull String nodeId) {
    Tree tree = getTreeTable().getTree();

    // The selection is recorded in the tree state before the node is resolved, so the tree
    // highlights the id even if model has no node for it.
    tree.getTreeState().getTreeSelectedModel().setSelectedNodeId(nodeId);
    currentNode = (DataBrowserNode) model.getNode(nodeId);

    // An unknown node id drops every cached container and the history, so a later selection always
    // starts from newly created views.
    if (currentNode == null) {
      containers.clear();
      currentType = null;
      currentViewId = null;
      history.clear();
    }
    else {
      Type type = currentNode.getType();
      boolean isList = currentNode.isList();

      // Same type and same list/instance kind: the current view is kept and only its context is
      // refreshed with the newly selected node's object.
      if (type.equals(currentType) && isList == currentIsList) {
        // Check if current entity destroyed.
        if (history.getCurrent() != null) {
          // Ensure that current is first entry.
          if (history.getCurrentIndex() > 0)
            history.select(0);

          updateWindowContext(componentContext, history.getCurrent());
        }
      }
      else {
        currentType = type;
        currentIsList = isList;

        String user = componentContext.getUser();
        String userModuleName = componentContext.getUserModuleName();
        Locale locale = componentContext.getLocale();
        // A different type or kind needs a new view lookup. For example, if currentViewId is "a"
        // and infos lists views b then a, "a" is kept; if infos lists b then c, "b", the first, is
        // used.
        List<ViewInfo> infos = ModuleUtils.getViewsForTypeAndList(type, isList, user, userModuleName, locale, viewFilter);

        if (infos.isEmpty()) {
          currentViewId = null;
          history.clear();
        }
        else {
          String view_id = infos.get(0).getViewId();

          // Attempt to keep the current view id.
          findView:
          if (currentViewId != null) {
            for (ViewInfo info : infos) {
              if (currentViewId.equals(info.getViewId())) {
                view_id = currentViewId;
                break findView;
              }
            }
          }

          selectView(componentContext, view_id);
        }
      }
    }
  }

  /**
   * Containers are cached per view id, so switching back to a view reuses its RootComponent, while
   * history is restarted each time so it holds only that root.
   */
  private void selectView (ComponentContext componentContext, String containerId) {
    currentViewId = containerId;
    RootComponent rootContainer = containers.get(containerId);

    if (rootContainer == null) {
      rootContainer = createRootComponent(containerId);
      containers.put(containerId, rootContainer);
    }

    history.restart(rootContainer);
    updateWindowContext(componentContext, rootContainer);
  }

  private void updateWindowContext (ComponentContext componentContext, RootComponent rootContainer) {
    ViewComponent window = rootContainer.getViewComponent();
    View view = window.getView();
    ContextInput primaryInput = view.getPrimaryContextInput();

    // Without a primary input the node's object has nowhere to go, so an error is reported and the
    // history is emptied instead of showing a view with no input.
    if (primaryInput == null) {
      componentContext.getErrors().add(Constants.I18N.getString(componentContext.getLocale(), "primaryInputNotDefined"));
      history.clear();
    }
    else {
      String key = primaryInput.getName();
      Object object = currentNode.getObject(componentContext);
      // The property is only passed for list nodes, where it identifies which property the listed
      // objects belong to.
      Property property = currentIsList ? currentNode.getProperty() : null;
      Map<String, Object> context = window.getContext();
      if (property != null)
        context.put("property", property);
      // The push/pop pair brackets the update so that getContext and contextUpdated act with this
      // window as the current view component. The declared context inputs are then copied into the
      // root view component's context.
      componentContext.pushViewComponent(window);
      Context tmp = componentContext.getContext();
      tmp.put(key, object);
      window.contextUpdated(componentContext, null);
      ContextUtils.copyValidEntries(view.getContextInputs(), tmp, rootContainer.getRootViewComponent().getContext());
      componentContext.popViewComponent();
    }
  }
}
