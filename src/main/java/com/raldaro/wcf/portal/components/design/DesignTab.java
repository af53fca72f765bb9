/*
 * Renders a design panel for a view component: a tree of the component structure beside three
 * tabs, definition, layout and context, that describe the node selected in the tree. render writes
 * the client-side DesignTab script and the initial markup. Afterwards renderContents answers with
 * an XML fragment whose html parts replace the tree and the tab area. Tab position and current tab
 * are read from the configuration object and written back to it by the action handlers. The
 * context tab shows a ContextModel-backed table, except in legacy-context mode, where it shows a
 * message and a link to inspect the root view.
 */
package com.raldaro.wcf.portal.components.design;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;
import com.raldaro.wcf.portal.util.DefinitionUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DesignTab extends AbstractComponent implements Container {
  private final String path;
  private final String definitionsPath;
  private final ConfigDataObject config;
  private final boolean legacyContext;
  private final StructureModel model;
  private final TreeTable structure;
  private final ContextModel contextModel;
  private final Table contextTable;
  /**
   * Created by the first showValue action, so getComponent returns null for it before then.
   */
  private ValueDialog valueDialog;
  /**
   * Used both in the onSelect script and in render, so setDivId must be called before render.
   */
  private String divId;
  private String position;
  private String currentTab;

  public DesignTab(@NotNull String parentPath, @NotNull String id, @NotNull ViewComponent rootComponent, @NotNull ConfigDataObject config) {
    super(id);
    this.config = config;
    path = parentPath + '/' + id;
    // Keeps parentPath up to and including its first '/' after the leading character, then appends
    // "wcf.definitions". So "/portal/page" gives "/portal/wcf.definitions", and a path with no
    // further '/' gives plain "wcf.definitions" because indexOf returns -1.
    definitionsPath = parentPath.substring(0, parentPath.indexOf('/', 1) + 1) + "wcf.definitions";
    legacyContext = rootComponent.isLegacyContext();
    StructureNode root = rootComponent.getContainer().getStructureNode();
    model = new StructureModel(root);
    structure = new StructureTree(path, "structure", model);
    TreeForTreeTableState treeState = structure.getTree().getTreeState();
    // Starts with the root component's own node selected, so the first render shows its tabs.
    treeState.getTreeSelectedModel().setSelectedNodeId(rootComponent.getStructureNode().getUniqueId());
    if (legacyContext) {
      // In legacy mode both stay null, and the context pane renders a message instead of the
      // table.
      contextModel = null;
      contextTable = null;
    } else {
      contextModel = new ContextModel();
      contextTable = new Table(path, "contextTable");
      TableState contextTableState = contextTable.getTableState();
      contextTableState.setModel(contextModel);
      contextTable.setHighlightSelected(false);
      // Column 1 holds the entry values, which get their own renderer.
      contextTable.setColumnCellRenderer(1, new ValueRenderer(path));
      contextTableState.setSortable(false);
    }
    position = config.getString("position");
    currentTab = config.getString("currentTab");
    // Defaults to the definition tab when the configuration has none stored.
    if (currentTab == null) {
      currentTab = "definition";
    }
  }

  public void setDivId(String divId) {
    this.divId = divId;
    // Each tree selection runs the client reloader bound to this div id.
    structure.setOption("onSelect", "DesignTab.reloader('" + divId + "')");
  }

  @NotNull
  public String getPath() {
    return path;
  }

  @Nullable
  public Component getComponent(@NotNull String componentId) {
    if ("structure".equals(componentId)) {
      return structure;
    } else if ("contextTable".equals(componentId)) {
      return contextTable;
    } else if ("wcf.testResults".equals(componentId)) {
      return valueDialog;
    }
    return null;
  }

  public void expandTree(ComponentContext componentContext) {
    structure.getTree().getTreeState().expandAllTree(componentContext);
  }

  public void render(@NotNull RenderContext renderContext) throws IOException {
    Locale locale = renderContext.getLocale();
    // The current tab is sent as guid, then '_', then the stored tab name, which matches the ids
    // given to the three tab entries. Text values are escaped for JavaScript string literals.
    renderContext.getScriptOut().
      append("new DesignTab('").append(divId).append("', '").append(path).
      append("', '").append(StringEscapeUtils.escapeJavaScript(position)).
      append("', ").append(String.valueOf(legacyContext)).
      append(", '").append(guid).append('_').append(StringEscapeUtils.escapeJavaScript(currentTab)).
      append("', [").
      append("{id:'").append(guid).append("_definition', label:'").append(StringEscapeUtils.escapeJavaScript(Constants.I18N.getString(locale, "definition"))).append("'}, ").
      append("{id:'").append(guid).append("_layout', label:'").append(StringEscapeUtils.escapeJavaScript(Constants.I18N.getString(locale, "layout"))).append("'}, ").
      append("{id:'").append(guid).append("_context', label:'").append(StringEscapeUtils.escapeJavaScript(Constants.I18N.getString(locale, "context"))).append("'}").
      append("]);\n");

    Writer out = renderContext.getOut();
    // The tree goes into the guid_table div and the tab panes into guid_info, the same two targets
    // that renderContents later replaces.
    out.append("<div id=\"").append(guid).append("_table\" style=\"overflow: auto\">");
    structure.render(renderContext);
    out.append("</div><div id=\"").append(guid).append("_tabs\" style=\"display: none\">").
      append("<div class=\"tabPanel\"></div><div id=\"").
      append(guid).append("_info\" class=\"tabPanelContainer\" style=\"overflow: hidden\">");
    renderViewTabs(renderContext);
    out.append("</div></div>");
  }

  @ProcessAction("positionChanged")
  public String processPositionChanged(ActionContext actionContext) throws IOException {
    // Stored as sent and persisted straight to the configuration, so the next render restores it.
    position = actionContext.getParameter("position");
    config.set("position", position);
    return null;
  }

  @ProcessAction("setCurrentTab")
  public String processSetCurrentTab(ActionContext actionContext) throws IOException {
    String tabId = actionContext.getParameter("id");
    assert tabId != null;
    // Drops everything up to and including the first '_', so "g7_layout" is stored as "layout",
    // the form render expects when it rebuilds the id.
    currentTab = tabId.substring(tabId.indexOf('_') + 1);
    config.set("currentTab", currentTab);
    return null;
  }

  @ProcessAction("showValue")
  public String processShowValue(ActionContext actionContext) throws IOException {
    if (valueDialog == null) {
      valueDialog = new ValueDialog(path);
    }
    // Integer.valueOf throws NumberFormatException on a missing or non-numeric row. The row
    // indexes the key-sorted list filled during the last render of the context pane.
    int row = Integer.valueOf(actionContext.getParameter("row"));
    Map.Entry<String, Object> entry = contextModel.getEntry(row);
    valueDialog.setKey(entry.getKey());
    Object value = entry.getValue();
    // A List value is shown as its elements, and any other value, including null, as a one-element
    // list.
    valueDialog.setResults(value instanceof List ? (List) value : Collections.singletonList(value));
    // The dialog's path is returned as the action result.
    return valueDialog.getPath();
  }

  @RenderPart("viewInfo")
  public void renderViewInfo(RenderContext renderContext) throws IOException {
    // Rerenders only the tab panes for the current selection, then writes the collected script
    // into the output.
    renderViewTabs(renderContext);
    RenderUtils.renderScript(renderContext.getOut(), renderContext.getScriptOut(), false);
  }

  @RenderPart("contents")
  public void renderContents(FragmentContext fragmentContext) throws IOException {
    ViewComponent component = null;
    String nodeId = structure.getTree().getSelectedNodeId(fragmentContext);
    if (nodeId != null) {
      component = model.getViewComponent(nodeId);
    }
    // When no node is selected, or its id no longer resolves, this falls back to the root's first
    // child and selects it. That requires the root to have at least one child.
    if (component == null) {
      StructureNode root = (StructureNode) model.getRoot();
      assert root != null;
      StructureNode main = (StructureNode) root.getChildren().get(0);
      structure.getTree().setSelectedNodeId(main.getUniqueId());
      component = main.getViewComponent();
    }
    // The response is an XML fragment whose html elements carry a target id and CDATA content: the
    // tree for guid_table and the tab panes for guid_info. The collected script follows them.
    fragmentContext.setContentType("text/xml; charset=UTF-8");
    Writer out = fragmentContext.getOut();
    out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n").
      append("<html target=\"").append(guid).append("_table\"><![CDATA[");
    structure.render(fragmentContext);
    out.append("]]></html>\n<html target=\"").append(guid).append("_info\"><![CDATA[");
    View view = component.getView();
    if (view != null) {
      renderViewTabs(fragmentContext, component, view);
    } else {
      renderErrorTabs(fragmentContext);
    }
    out.append("]]></html>\n");
    RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);
    out.append("</fragment>\n");
  }

  /**
   * Looks up the selected node's component and its view; if either is missing, the three panes
   * show the error text instead.
   */
  private void renderViewTabs(RenderContext renderContext) throws IOException {
    ViewComponent component = null;
    View view = null;
    String nodeId = structure.getTree().getSelectedNodeId(renderContext);
    if (nodeId != null) {
      component = model.getViewComponent(nodeId);
      if (component != null) {
        view = component.getView();
      }
    }
    if (view != null) {
      renderViewTabs(renderContext, component, view);
    } else {
      renderErrorTabs(renderContext);
    }
  }

  private void renderViewTabs(@NotNull RenderContext renderContext, @NotNull ViewComponent component, @NotNull View view) throws IOException {
    List<String> windowIds = new ArrayList<String>();
    ViewComponent inspectComponent = component;
    View inspectView = view;
    // Walks up from the component while the current view is nested, recording each window id. The
    // loop stops at the first view that is not nested, or sets inspectView to null when a
    // container is not a ViewComponent.
    while (inspectView != null && inspectView.isNested()) {
      windowIds.add(inspectComponent.getWindow().getId());
      ViewComponentContainer container = inspectComponent.getContainer();
      if (container instanceof ViewComponent) {
        inspectComponent = (ViewComponent) container;
        inspectView = inspectComponent.getView();
      } else {
        inspectView = null;
      }
    }

    String windowPath = null;
    if (!windowIds.isEmpty()) {
      // Ids are collected innermost first, so reversing gives an outer-to-inner path: collecting
      // "w2" then "w1" yields "w1/w2".
      Collections.reverse(windowIds);
      windowPath = StringUtils.join(windowIds, '/');
    }

    String contextPath = renderContext.getContextPath();
    String themePath = renderContext.getTheme().getRequestUrl();
    Locale locale = renderContext.getLocale();
    String imageExt = renderContext.getUserAgent().getImageExt();
    Writer scriptOut = renderContext.getScriptOut();
    // Without an inspectable view, only a plain BorderLayout is created and no inspect toolbar is
    // rendered.
    if (inspectView == null) {
      scriptOut.append("new BorderLayout('").append(guid).append("_definition');\n");
    } else {
      scriptOut.
        append("new DesignTabViewDisplay('").append(guid).append("_definition', '").append(definitionsPath).
        append("', '").append(inspectView.getFullyQualifiedId());
      if (windowPath != null) {
        scriptOut.append("', '").append(windowPath);
      }
      scriptOut.append("');\n");
    }
    Writer out = renderContext.getOut();
    out.append("<div id=\"").append(guid).append("_definition\" class=\"itemDisplay\" style=\"display: none\">");
    if (inspectView != null) {
      out.append("<div class=\"north toolbar\">");
      RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "toolbar/inspect", imageExt,
          "inspect", "inspect", true, false);
      out.append("</div>");
    }
    out.append("<div class=\"center\" style=\"overflow: auto\">");
    // The definition always describes the selected view itself, even when the inspect target is an
    // enclosing view.
    DefinitionUtils.renderViewDefinition(renderContext, view, definitionsPath);
    out.append("</div></div>");
    out.append("<div id=\"").append(guid).append("_layout\" style=\"overflow: auto; display: none");
    ConfigDataObject windowConfig = component.getWindowConfiguration();
    // A missing configuration and one with nothing set both show the "noWindowConfiguration"
    // message instead of the property list.
    if (windowConfig == null || !windowConfig.analyzeIsAnythingSet(false)) {
      out.append("; padding: 2px 4px\">").append(Constants.I18N.getHtmlString(locale, "noWindowConfiguration"));
    } else {
      out.append("\">");
      Module module = view.getModule();
      assert module != null : "invalid assumption that view has module set";
      DefinitionUtils.renderConfiguredPropertiesAsHTML(windowConfig, true, renderContext, module, definitionsPath);
    }
    out.append("</div>");

    out.append("<div id=\"").append(guid).append("_context\" style=\"overflow: auto; display: none");
    // Here the pane shows a localized message whose placeholder is filled with a link that
    // inspects the root view.
    if (legacyContext) {
      out.append("; padding: 2px 4px\">");
      Object root = model.getRoot();
      assert root != null : "The root node should never be null";
      View rootView = ((StructureNode) root).getViewComponent().getView();
      assert rootView != null : "The root view shouldn't be null";
      String rootCall = getInspectCall(rootView);
      String anchor = "<a href=\"#\" onclick=\"return " + rootCall + "\"><img src=\"" + contextPath + themePath +
        "/images/toolbar/inspect" + imageExt + "\" alt=\"\" style=\"margin-right: 3px\"/>" + rootView.getDisplayName(locale) +
        "</a>";
      out.append(MessageFormat.format(Constants.I18N.getHtmlString(locale, "legacyContextNotSupported"), anchor));
    } else {
      out.append("\">");
      // The model is refilled from the component's context on every render, so the table follows
      // the current selection.
      contextModel.setContext(component.getContext());
      contextTable.render(renderContext);
    }
    out.append("</div>");
  }

  /**
   * Uses the same three pane ids as the normal path, so the client tabs still find their elements.
   */
  private void renderErrorTabs(RenderContext renderContext) throws IOException {
    String error = Constants.I18N.getHtmlString(renderContext.getLocale(), "error");
    Writer out = renderContext.getOut();
    out.append("<div id=\"").append(guid).append("_definition\" style=\"display: none; padding: 2px 4px\">").append(error).
      append("</div><div id=\"").append(guid).append("_layout\" style=\"display: none; padding: 2px 4px\">").append(error).
      append("</div><div id=\"").append(guid).append("_context\" style=\"display: none; padding: 2px 4px\">").append(error).
      append("</div>");
  }

  private String getInspectCall(View inspectView) {
    // "&amp;" is used because the call is placed inside an HTML onclick attribute.
    return "Portal.fireAction('" + definitionsPath + "', '" + "_action" + "=inspect&amp;type=view&amp;id=" +
      inspectView.getFullyQualifiedId() + "')";
  }

  private static class StructureTree extends TreeTable {
    public StructureTree(String parentPath, String id, TreeTableModel model) {
      super(parentPath, id, model);
    }

    @Override
    protected void renderRowAttributes(@NotNull RenderContext renderContext, int row) throws IOException {
      super.renderRowAttributes(renderContext, row);
      Object node = getCurrentNode(renderContext, row);
      Writer out = renderContext.getOut();
      StructureNode sn = (StructureNode) node;
      // The appended text first closes the quoted value left open by the superclass output, then
      // leaves its own value's quote open. So it must come after the super call and relies on the
      // caller to close the quote. The attribute ties each row to its view component's guid.
      out.append("\" wcf:component=\"").append(sn.getViewComponent().getGuid());
    }
  }
}
