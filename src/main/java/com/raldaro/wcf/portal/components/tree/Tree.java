/*
 * Renders a server-side tree as HTML with a browser-side JavaScript controller, and handles the
 * tree's client actions (expand, collapse, select, add, fetch more, poll for children). Node
 * structure, labels, visibility and actions come from the TreeModel held in a TreeState, which
 * also records expansion, selection and progressive-disclosure state between requests. Action
 * handlers update that state and, where a fragment is needed, name a render part ("children" or
 * "error") with its arguments and return the component path. Full renders go through
 * renderWholeTree, which refreshes the model, opens the ancestors of selected nodes and then
 * recurses renderNode → renderNodeContent → renderChildren. Parents whose children are still
 * loading are collected into a set, or scripted directly, so the client can poll
 * "checkChildrenReady".
 */
package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DragSource;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.datasupport.progress.PercentageProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.progress.UndeterminedProgressTracker;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.services.PerformanceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree component.
 *
 * @see TreeModel
 */
public class Tree extends AbstractComponent implements DragSource {

  private static final Log LOG = LogFactory.getLog(Tree.class);

  /**
   * Looked up once when the class is initialised and shared by all trees; its minimum refresh
   * interval is a lower bound for both client polling intervals.
   */
  protected static final PerformanceService
      PERFORMANCE_SERVICE = Registry.getInstance(PerformanceService.class);

  /**
   * A callback function to call when a node is selected. ({@link String}, {@link Boolean},
   * {@link Tree})
   */
  public static final String OPT_ON_SELECT              = "onSelect";
  /**
   * A callback function that determines whether a node is allowed to be selected.
   */
  public static final String OPT_ALLOW_SELECT           = "allowSelect";
  public static final String OPT_HIGHLIGHT_SELECTED     = "highlightSelected";
  public static final String OPT_ON_ADD                 = "onAdd";
  public static final String OPT_ON_CHILDREN_LOADED     = "onChildrenLoaded";
  /**
   * A callback function to call with additional actions information. ({@link String},
   * {@link String}, {@link Object})
   */
  public static final String OPT_ACTION_HANDLER         = "actionHandler";
  public static final String OPT_DESTROY_CHILDREN_ON_COLLAPSE = "destroyChildrenOnCollapse";
  /**
   * A callback function to call during the tree component initialization.
   */
  public static final String OPT_INITIALIZE             = "initialize";

  /**
   * Request parameter carrying the node id; some handlers use the literal "id", which is the same
   * name.
   */
  protected static final String ID_PARAM = "id";

  /**
   * Attributes of the "add" image drawn after the root's children when the root itself is hidden;
   * its action name is addRootChild rather than add.
   */
  private static final String[][] ADD_ROOT_IMG_ATTRS =
      new String[][]{{"wcf:action", "addRootChild"}, {"style", "cursor: pointer; margin-left: 12px;"},
        {"onmouseover", "ImageHover.mouseOver(event)"}, {"onmouseout", "ImageHover.mouseOut(event)"}};
  public static final String[][] ADD_IMG_ATTRS =
      new String[][]{{"class", "add"}, {"wcf:action", "add"}, {"onmouseover", "ImageHover.mouseOver(event)"},
        {"onmouseout", "ImageHover.mouseOut(event)"}};

  /**
   * Parent path plus '/' plus id, e.g. "/portal" and "tree" give "/portal/tree"; it is emitted
   * into the client script and returned by handlers that set a part.
   */
  protected final String path;

  private final TreeState treeState;

  /**
   * Each entry becomes a property of the options object passed to the JavaScript Tree constructor;
   * keys and values are written unescaped, so values must be valid script such as function
   * literals.
   */
  protected final Map<String, String> options = new HashMap<String, String>();

  /**
   * Writes the label inside each node's text span; replaceable through setTreeNodeRenderer.
   */
  private TreeNodeRenderer treeNodeRenderer = new DefaultTreeNodeRenderer();

  /**
   * Lets subclasses supply their own TreeState; the public constructor creates a fresh one and
   * installs the model afterwards.
   */
  protected Tree(String parentPath, String id, TreeState treeState) {
    super(id);
    this.treeState = treeState;
    path = parentPath + '/' + id;
  }

  /**
   * Constructs a new tree component.
   *
   * @param parentPath The parent node path.
   * @param id The tree node ID.
   * @param model The model provider.
   */
  public Tree(String parentPath, String id, TreeModel model) {
    this(parentPath, id, new TreeState());
    this.treeState.setModel(model);
  }

  /**
   * The path for the tree component.
   *
   * @return The path.
   */
  public String getPath() {
    return path;
  }

  public TreeState getTreeState() {
    return treeState;
  }

  /**
   * Returns the model provider.
   *
   * @return The model provider.
   */
  public TreeModel getModel() {
    return getTreeState().getModel();
  }

  /**
   * Sets the selected node ID.
   *
   * @param nodeId The node ID to set selected. If null, this results in no nodes being selected.
   */
  public void setSelectedNodeId(@Nullable String nodeId) {
    // A null id clears the whole selection instead of being stored.
    TreeSelectionModel selectedModel = getTreeState().getTreeSelectedModel();
    if (nodeId != null) {
      selectedModel.setSelectedNodeId(nodeId);
    } else {
      selectedModel.clearSelection();
    }
  }

  /**
   * Returns last selected node id for this user.
   *
   * @return The last selected node id.
   */
  @Nullable
  public String getSelectedNodeId(ComponentContext componentContext) {
    return getTreeState().getTreeSelectedModel().getSelectedNodeId(componentContext);
  }

  /**
   * Returns the selected node ids.
   *
   * @return The collection of selected node id.
   */
  @Nullable
  public Set<String> getSelectedNodeIds(ComponentContext componentContext) {
    return getTreeState().getTreeSelectedModel().getSelectedNodeIds(componentContext);
  }

  /**
   * Sets an option to be used by the tree JavaScript component.
   *
   * @param name The option name.
   * @param value The option value, usually short function literal.
   */
  public void setOption(@NotNull String name, @NotNull String value) {
    options.put(name, value);
  }

  public TreeNodeRenderer getTreeNodeRenderer() {
    return treeNodeRenderer;
  }

  public void setTreeNodeRenderer(TreeNodeRenderer treeNodeRenderer) {
    this.treeNodeRenderer = treeNodeRenderer;
  }

  /**
   * Asks the TreeState to expand the ancestors of every selected node the model still resolves, so
   * selections are visible after rendering; ids the model no longer knows are skipped.
   */
  public void expandSelectedNodes(@NotNull ComponentContext componentContext) {
    TreeModel model = getModel();
    Set<String> selectedNodeIds = treeState.getTreeSelectedModel().getSelectedNodeIds(componentContext);

    if (selectedNodeIds != null) {
      for (String nodeId : selectedNodeIds) {
        Object node = model.getNode(nodeId);
        if (node != null) {
          treeState.expandParents(node);
        }
      }
    }
  }

  /**
   * Polled by the client for a parent whose children were rendered as "loading". With no tracker,
   * or a finished one, the children part is set and the path returned; otherwise only an X-JSON
   * header with the next interval is added and null is returned.
   */
  @ProcessAction("checkChildrenReady")
  public String processCheckChildrenReady(@NotNull ActionContext actionContext) throws IOException {
    String nodeId = actionContext.getParameter("id");
    assert nodeId != null;
    TreeModel model = getModel();
    Object parentNode = model.getNode(nodeId);
    if (parentNode != null) {
      ProgressTracker tracker = model.getChildrenProgressTracker(parentNode);
      if (tracker == null || isComplete(tracker)) {
        actionContext.setPart("children", new Object[]{parentNode});
        return path;
      }
      // The interval is the larger of the service minimum and the tracker's own, times 1000; a
      // minimum of 2 and a tracker value of 5 give {"interval":5000}.
      int trackerInterval = tracker.getPollingInterval();
      long interval = Math.max(PERFORMANCE_SERVICE.getMinimumInformationRefreshInterval(), trackerInterval) * 1000L;
      actionContext.addHeader("X-JSON", "{\"interval\":" + interval + "}");
    }
    return null;
  }

  /**
   * A tracker that throws ProgressException counts as complete, so the client stops polling and
   * the children are rendered. A tracker of neither known type is never complete and is polled
   * indefinitely.
   */
  protected static boolean isComplete(@NotNull ProgressTracker tracker) {
    try {
      if (tracker instanceof UndeterminedProgressTracker) {
        return ((UndeterminedProgressTracker)tracker).isComplete();
      }
      if (tracker instanceof PercentageProgressTracker) {
        int progress = ((PercentageProgressTracker)tracker).getProgress();
        // Any value of 100 or more is treated as done, not just exactly 100.
        return (progress >= 100);
      }
      LOG.warn("The progress tracker doesn't implement any of the expected interfaces, the class is: " +
               tracker.getClass().getName());
      return false;
    } catch (ProgressException e) {
      return true;
    }
  }

  @ProcessAction("expand")
  public String processExpand(ActionContext actionContext) {
    String nodeId = actionContext.getParameter("id");
    assert nodeId != null;
    // Only records the expansion; nothing is rendered, so the client must already hold the
    // children.
    treeState.markNodeAsExpanded(nodeId);
    return null;
  }

  /**
   * Unmarks the node and tells the model, then drops every selected id the model can no longer
   * resolve, since the model may discard collapsed children. A missing or unknown id is logged,
   * but the selection cleanup still runs.
   */
  @ProcessAction("collapse")
  public String processCollapse(ActionContext actionContext) {
    TreeModel model = getModel();
    TreeSelectionModel selectionModel = treeState.getTreeSelectedModel();
    String nodeId = actionContext.getParameter("id");

    Object node = null;
    if (nodeId != null) {
      node = model.getNode(nodeId);
    }
    if (node != null) {
      treeState.unmarkNodeAsExpanded(nodeId);
      model.onCollapse(nodeId, actionContext);
    } else {
      LOG.warn("node not found, id=" + nodeId);
    }

    // remove all selected node id that were children of the node now being collapsed.
    Set<String> selectedNodeIds = selectionModel.getSelectedNodeIds(actionContext);
    if (selectedNodeIds != null) {
      for (String selectedNodeId : selectedNodeIds) {
        // true if the selected node is no longer known to the model.
        if (model.getNode(selectedNodeId) == null) {
          selectionModel.removeSelectedNodeId(selectedNodeId);
        }
      }
    }
    return null;
  }

  /**
   * "selected"="true" adds the id in multi mode and replaces the selection in single mode; any
   * other value, including an absent one, removes the id. Without an id nothing changes.
   */
  @ProcessAction("select")
  public String processSelect(ActionContext actionContext) {
    String nodeId = actionContext.getParameter(ID_PARAM);
    if (nodeId != null) {
      String selected = actionContext.getParameter("selected");
      TreeSelectionModel selectionModel = treeState.getTreeSelectedModel();
      if ("true".equals(selected)) {
        if (selectionModel.getSelectionMode() == TreeSelectionModel.SelectionMode.multi) {
          selectionModel.addSelectedNodeId(nodeId);
        } else {
          selectionModel.setSelectedNodeId(nodeId);
        }
      } else {
        selectionModel.removeSelectedNodeId(nodeId);
      }
    }
    return null;
  }

  /**
   * Right-click style selection always replaces the selection with the single node, even in multi
   * mode, and always returns the path.
   */
  @ProcessAction("popup")
  public String processPopup(ActionContext actionContext) {
    String nodeId = actionContext.getParameter(ID_PARAM);
    if (nodeId != null) {
      TreeSelectionModel selectionModel = treeState.getTreeSelectedModel();
      selectionModel.setSelectedNodeId(nodeId);
    }
    return path;
  }

  /**
   * Shows the next batch of children under progressive disclosure; the id parameter is required.
   */
  @ProcessAction("fetchMoreNodes")
  public String processFetchMoreNodes(ActionContext actionContext) {
    String nodeId = actionContext.getParameter(ID_PARAM);
    assert nodeId != null;
    return processFetchMoreNodes(actionContext, nodeId);
  }

  @NotNull
  protected String processFetchMoreNodes(@NotNull ActionContext actionContext, @NotNull String parentNodeId) {
    // The disclosure state must advance before the children part is set so that the rendered
    // fragment includes the newly revealed nodes.
    treeState.updateProgressiveDisclosurerState(parentNodeId);
    Object parentNode = getModel().getNode(parentNodeId);
    assert parentNode != null : "The parent node should not be null";
    actionContext.setPart("children", new Object[]{parentNode});
    return path;
  }

  /**
   * Lazily supplies the children of a node being expanded: marks it expanded, lets the state
   * auto-expand a lone child, and sets the children part. An unknown or missing id sets the error
   * part instead; the path is returned either way.
   */
  @ProcessAction("children")
  public String processChildren(ActionContext actionContext) {
    String nodeId = actionContext.getParameter("id");
    TreeModel model = getModel();

    Object node = null;
    if (nodeId != null) {
      node = model.getNode(nodeId);
    }
    if (node != null) {
      treeState.markNodeAsExpanded(nodeId);
      treeState.expandChildIfOnlyOne(node, actionContext);
      actionContext.setPart("children", new Object[]{node});
    } else {
      actionContext.setPart("error");
      LOG.warn("Node not found in tree: " + id + ", id=" + nodeId);
    }
    return path;
  }

  /**
   * Asks the model to create a child under the given id; on success the parent is re-resolved,
   * expanded and its children re-rendered so the new node appears. A null result from addNode, or
   * a parent that vanished, yields the error part.
   */
  @ProcessAction("add")
  public String processAdd(ActionContext actionContext) {
    String nodeId = actionContext.getParameter("id");
    TreeModel model = getModel();
    
    Object newNode = null;
    if (nodeId != null) {
      newNode = model.addNode(nodeId, actionContext);
    }
    if (newNode != null) {
      Object node = model.getNode(nodeId);
      if (node == null) {
        actionContext.setPart("error");
        LOG.warn("Node not found in tree: " + id + ", id=" + nodeId);
      } else {
        treeState.markNodeAsExpanded(nodeId);
        treeState.expandChildIfOnlyOne(node, actionContext);
        actionContext.setPart("children", new Object[]{node});
      }
    } else {
      actionContext.setPart("error");
      LOG.warn("failed to add child node in tree: " + id + ", id=" + nodeId);
    }
    return path;
  }

  /**
   * Dragging uses the single selected node id; with no selection or an unresolvable id the
   * assertions fail when enabled.
   */
  @Override
  public
  @NotNull
  Object getDraggedData(@NotNull ComponentContext componentContext) {
    String nodeId = getSelectedNodeId(componentContext);
    assert nodeId != null : "The selected node ID should not be null";
    Object node = getModel().getNode(nodeId);
    assert node != null : "The selected node should not be null";
    return node;
  }

  @Override
  public void render(@NotNull RenderContext renderContext) throws IOException {
    Writer out = renderContext.getOut();

    out.append("<div id=\"").append(guid).append("\" class=\"tree\">");
    // Filled by renderLoadingNode while the tree is written, then handed to the script so the
    // client knows which parents to poll.
    Set<String> loadingNodeids = new HashSet<String>();
    renderWholeTree(renderContext, loadingNodeids);
    out.append("</div>");

    renderScript(renderContext, loadingNodeids);
  }

  private void renderScript(@NotNull RenderContext renderContext, @NotNull Set<String> loadingNodeIds) throws IOException {
    // No script is emitted when no options are set, so loading nodes are not announced in that
    // case either.
    if (!options.isEmpty()) {
      // Client-side interval is the service minimum but never below 2, scaled by 1000 as in
      // processCheckChildrenReady; a minimum of 1 gives 2000.
      int interval = Math.max(PERFORMANCE_SERVICE.getMinimumInformationRefreshInterval(), 2);
      Writer scriptOut = renderContext.getScriptOut();
      TreeModel model = getModel();
      // Produces e.g. new Tree('guid', '/portal/tree', { rootId: 'r', selectedNodeIds: { 'a': true
      // }, loadingNodeIds: {}, multipleSelection: false, loadingChildrenInterval: 2000, onSelect:
      // f }); ids are escaped for JavaScript, options are not.
      scriptOut.append("new Tree('").append(guid).append("', '").append(path).append("', {");
      Object root = model.getRoot();
      if (root != null) {
        scriptOut.append("rootId: '").append(StringEscapeUtils.escapeJavaScript(model.getUniqueId(root))).append("', ");
      }
      TreeSelectionModel selectionModel = treeState.getTreeSelectedModel();
      if (selectionModel.isSelectionExist(renderContext)) {
        scriptOut.append("selectedNodeIds: {");
        boolean firstIndex = true;
        Set<String> selectedNodeIds = selectionModel.getSelectedNodeIds(renderContext);
        if (selectedNodeIds != null) {
          for (String selectedNodeId : selectedNodeIds) {
            if (!firstIndex) {
              scriptOut.append(",");
            }
            scriptOut.append(" '").append(StringEscapeUtils.escapeJavaScript(selectedNodeId));
            scriptOut.append("': true ");
            firstIndex = false;
          }
        }
        scriptOut.append("}, ");
      }
      scriptOut.append("loadingNodeIds: ");
      renderLoadingNodeIds(scriptOut, loadingNodeIds);
      scriptOut.append(", ").append("multipleSelection: ").append(String.valueOf(treeState.isMultiSelection()))
          .append(", ").append("loadingChildrenInterval: ").append(String.valueOf(interval * 1000L))
          .append(", ");
      // Iterator is used so the trailing comma is only written between entries; the loop always
      // has at least one entry because options is non-empty here.
      for (Iterator<Map.Entry<String, String>> it = options.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<String, String> entry = it.next();
        scriptOut.append(entry.getKey()).append(": ").append(entry.getValue());
        if (it.hasNext()) {
          scriptOut.append(", ");
        }
      }
      scriptOut.append("});\n");
    }
  }

  /**
   * Re-renders the whole tree as a fragment; null makes loading parents emit their own
   * addLoadingNode calls, since no constructor script is written here.
   */
  @RenderPart("default")
  public void renderDefaultPart(@NotNull FragmentContext fragmentContext) throws IOException {
    renderWholeTree(fragmentContext, null);
    RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
  }

  /**
   * Sent as plain text with the localized "error" message rather than HTML markup.
   */
  @RenderPart("error")
  public void renderError(@NotNull FragmentContext fragmentContext) throws IOException {
    fragmentContext.setContentType("text/plain; charset=UTF-8");
    Writer out = fragmentContext.getOut();
    Locale locale = fragmentContext.getLocale();
    out.append(Constants.I18N.getHtmlString(locale, "error"));
  }

  /**
   * Writes the node's content without the wrapping treeNode div, which the client already has.
   */
  @RenderPart("node")
  public void renderNode(@NotNull FragmentContext fragmentContext, @NotNull Object node) throws IOException {
    renderNodeContent(fragmentContext, node, null);
  }

  /**
   * Fragment for the "children" part set by the action handlers; loading parents register
   * themselves via script because the set is null.
   */
  @RenderPart("children")
  public void renderChildren(@NotNull FragmentContext fragmentContext, @NotNull Object parentNode) throws IOException {
    renderChildrenFragment(fragmentContext, parentNode,  null);
    RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
  }

  /**
   * Writes the HTML-escaped tooltip of the node in the id parameter; an unknown node or empty
   * tooltip produces an empty response.
   */
  @RenderPart("tooltip")
  public void renderTooltip(@NotNull FragmentContext fragmentContext) throws IOException {
    String nodeId = fragmentContext.getParameter("id");
    TreeModel model = getModel();

    Object node = null;
    if (nodeId != null) {
      node = model.getNode(nodeId);
    }

    String label = null;
    if (node != null) {
      label = model.getTooltip(node, fragmentContext);
    }

    if (!StringUtils.isEmpty(label)) {
      Writer out = fragmentContext.getOut();
      out.append(StringEscapeUtils.escapeHtml(label));
    }
  }

  /**
   * Renders the tree for rendering as the contents of a HTML fragment.
   *
   * @param renderContext The render context to use.
   */
  public void renderInFragment(@NotNull RenderContext renderContext) throws IOException {
    // Same collection as render, but the markup is wrapped for a targeted fragment update and the
    // loading ids are handed to the existing client object.
    Set<String> loadingNodeids = new HashSet<String>();

    Writer out = renderContext.getOut();
    // The CDATA section keeps the tree markup intact inside the enclosing element addressed by the
    // component guid.
    out.append("<html target=\"").append(guid).append("\"><![CDATA[");
    renderWholeTree(renderContext, loadingNodeids);
    out.append("]]></html>\n");

    Writer scriptOut = renderContext.getScriptOut();
    // Invokes startLoadingNodeTimers with one argument, the loading-id object, e.g. [{ 'p1': true
    // }].
    scriptOut.append("Component.invoke('").append(guid).append("','startLoadingNodeTimers', [");
    renderLoadingNodeIds(scriptOut, loadingNodeids);
    scriptOut.append("]);\n");
  }

  /**
   * Refresh failures are logged and rendering proceeds with whatever the model still holds. An
   * absent root renders nothing. Selected nodes' ancestors are expanded before any markup is
   * written, so isExpanded sees them during recursion.
   */
  protected void renderWholeTree(@NotNull RenderContext renderContext, @Nullable Set<String> loadingNodeIds)
      throws IOException {
    TreeModel model = getModel();
    try {
      model.refresh(renderContext);
    } catch (TreeModelException e) {
      LOG.error("Error refresing model", e);
    }
    Object root = model.getRoot();
    if (root != null) {
      expandSelectedNodes(renderContext);
      treeState.expandChildIfOnlyOne(root, renderContext);
      // When the root is hidden its children are written at top level, and the root's own add
      // image, if any, follows them.
      if (treeState.isRenderRoot()) {
        renderNode(renderContext, root, loadingNodeIds);
      } else {
        renderChildren(root, renderContext, loadingNodeIds);
        if (model.isAddNode(root)) {
          String contextPath = renderContext.getContextPath();
          String themePath = renderContext.getTheme().getRequestUrl();
          String imageExt = renderContext.getUserAgent().getImageExt();
          Writer out = renderContext.getOut();

          String addTitle = model.getTooltip(root, renderContext);
          RenderUtils.renderImage(out, contextPath, themePath + "/images/actions/addItem" + imageExt, addTitle, null,
                                  "9", "9", ADD_ROOT_IMG_ATTRS);
        }
      }
    }
  }

  protected void renderChildrenFragment(@NotNull FragmentContext fragmentContext, @NotNull Object parentNode,
                                        @Nullable Set<String> loadingNodeIds) throws IOException {
    renderChildren(parentNode, fragmentContext, loadingNodeIds);
  }

  /**
   * An add placeholder node becomes a clickable add image, not a div; invisible nodes produce no
   * output at all.
   */
  public void renderNode(@NotNull RenderContext renderContext, @NotNull Object node, @Nullable Set<String> loadingNodeIds)
      throws IOException {
    TreeModel model = getModel();
    Writer out = renderContext.getOut();

    if (model.isAddNode(node)) {
      String themePath = renderContext.getTheme().getRequestUrl();
      String imageExt = renderContext.getUserAgent().getImageExt();
      String addTitle = model.getTooltip(node, renderContext);
      RenderUtils.renderImage(out, renderContext.getContextPath(), themePath + "/images/actions/addItem" + imageExt,
          addTitle, null, "9", "9", ADD_IMG_ATTRS);

    } else {
      if (model.isVisible(renderContext, node)) {
        String nodeId = model.getUniqueId(node);
        out.append("<div nodeid=\"").append(StringEscapeUtils.escapeHtml(nodeId)).append("\" class=\"treeNode\">");
        renderNodeContent(renderContext, node, loadingNodeIds);
        out.append("</div>");
      }
    }
  }

  /**
   * Writes the toggle image, the text span with its CSS classes, the label, optional action
   * images, and, when expanded, the children recursively.
   */
  private void renderNodeContent(@NotNull RenderContext renderContext, @NotNull Object node,
                                 @Nullable Set<String> loadingNodeIds) throws IOException {
    TreeModel model = getModel();

    String nodeId = model.getUniqueId(node);
    // Expansion is looked up by unique id, so it survives the model returning new node objects for
    // the same id.
    boolean expanded = treeState.isExpanded(nodeId);
    String contextPath = renderContext.getContextPath();
    String themePath = renderContext.getTheme().getRequestUrl();
    String imageExt = renderContext.getUserAgent().getImageExt();
    Writer out = renderContext.getOut();

		// Only nodes with visible children get a toggle; the others get a blank image taken from
		// the context path without the theme path.
		out.append("<img src=\"").append(contextPath);
		if (model.hasVisibleChildren(node, renderContext)) {
      out.append(themePath).append("/images/tree/").append(expanded ? "collapse" : "expand")
          .append(imageExt).append("\" class=\"toggle");
    } else {
      out.append("/images/empty.png");
    }
    out.append("\" alt=\"\" width=\"9\" height=\"9\"/>"
				+ "<span class=\"text ");
		TreeSelectionModel selectionModel = treeState.getTreeSelectedModel();
		if (selectionModel.isSelectedNodeId(nodeId, renderContext)) {
			out.append(" selected ");
		}
    // In single-selection mode an already selected node is not marked selectable, so clicking it
    // again is not offered; in multi mode every selectable node is.
    if (model.isSelectable(node, renderContext)
        && (treeState.isMultiSelection() || !selectionModel.isSelectedNodeId(nodeId, renderContext))) {
		  out.append(" selectable ");
    }
    for (String style: model.getStyles(node, renderContext)) {
      out.append(" ").append(style);
    }

    out.append("\">");
    treeNodeRenderer.render(renderContext, this, node);

    Collection<? extends NodeAction> actions = model.getActions(node, renderContext);
    if (actions != null) {
      // The text span is closed here and a second actions span opened; the closing tag below ends
      // whichever span is open, so the nesting stays balanced with or without actions.
      out.append("</span><span class=\"actions\">");

      for (NodeAction action: actions) {
        // Each attribute is appended as a quote-closing prefix followed by name=" and its value,
        // so the final onmouseover segment must supply the last closing quote.
        out.append("<img src=\"").append(contextPath).append(themePath)
            .append("/images/").append(action.getImagePath()).append(imageExt)
            .append("\" alt=\"\" width=\"").append(action.getImageWidth()).append("\" height=\"").append(action.getImageHeight());
        String tooltip = action.getTooltip(renderContext);
        if (tooltip != null) {
          out.append("\" title=\"").append(StringEscapeUtils.escapeHtml(tooltip));
        }
        String name = action.getName();
        if (name != null) {
          out.append("\" wcf:action=\"").append(name);
        }
        Collection<String[]> attrs = action.getAttributes(node, renderContext);
        if (attrs != null) {
          for (String[] attr: attrs) {
            // Attribute names are written raw, only values are HTML-escaped; a null value yields
            // an empty attribute.
            out.append("\" ").append(attr[0]).append("=\"");
            if (attr[1] != null) {
              out.append(StringEscapeUtils.escapeHtml(attr[1]));
            }
          }
        }
        out.append("\" onmouseover=\"ImageHover.mouseOver(event)\" onmouseout=\"ImageHover.mouseOut(event)\"/>");
      }
    }
	  out.append("</span>");
    // A node marked expanded but with no visible children gets no children container.
    if (expanded) {
      if (model.hasVisibleChildren(node, renderContext)) {
        out.append("<div class=\"children\">");
        renderChildren(node, renderContext, loadingNodeIds);
        out.append("</div>");
      }
    }
  }

  /**
   * Children not yet available produce a loading row and nothing else. Under progressive
   * disclosure only the first getNodesToRender visible children are written, followed by an "n
   * more" row for the rest; otherwise all model children are written.
   */
  protected void renderChildren(@NotNull Object parentNode, @NotNull RenderContext renderContext,
                                @Nullable Set<String> loadingNodeIds) throws IOException {
    TreeModel model = getModel();
    boolean kidsReady = model.areChildrenReady(parentNode, renderContext);
    if (!kidsReady) {
      renderLoadingNode(parentNode, renderContext, loadingNodeIds);
      return;
    }

    if (!model.hasVisibleChildren(parentNode, renderContext)) {
      return;
    }

    if (treeState.isProgressiveDisclosureMode()) {
      TreeState.ProgressiveDisclosureState pdState = treeState.getPDState(parentNode, renderContext);
      int numKidsToRender = pdState.getNodesToRender();
      List<?> visibleChildren = pdState.getVisibleChildren();
      // Assumes getNodesToRender does not exceed the visible child list; e.g. 10 to render of 25
      // writes indices 0–9 and leaves 15 remaining.
      for (int i = 0; i < numKidsToRender; i++) {
        renderNode(renderContext, visibleChildren.get(i), loadingNodeIds);
      }
      int remaning = pdState.getRemaining();
      if (remaning > 0) {
        renderPDIndicatorNode(parentNode, remaning, renderContext);
      }
    } else {
      List<?> children = model.getChildren(parentNode, renderContext);
      for (Object child : children) {
        renderNode(renderContext, child, loadingNodeIds);
      }
    }
  }

  /**
   * Writes a non-interactive row with the "more" image and the localized "nMore" text formatted
   * with the remaining count.
   */
  protected void renderPDIndicatorNode(@NotNull Object parentNode, int remaining,
                                       @NotNull RenderContext renderContext) throws IOException {
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    String contextPath = renderContext.getContextPath();
    String themePath = renderContext.getTheme().getRequestUrl();
    String imageExt = renderContext.getUserAgent().getImageExt();
    out.append("<div class=\"treeNode\"><img src=\"").append(contextPath).append(themePath)
        .append("/images/tree/more").append(imageExt)
        .append("\" alt=\"\" class=\"more\" width=\"9\" height=\"9\"/>")
        .append("<span class=\"text\">").append((Constants.I18N.getString(locale, "nMore",
                                                                         remaining)))
        .append("</span></div>");
  }

  /**
   * Shows a busy row in place of the children and registers the parent for polling: into the
   * caller's set when one is given, otherwise as an immediate addLoadingNode script call.
   */
  protected void renderLoadingNode(@NotNull Object parentNode, @NotNull RenderContext renderContext,
                                   @Nullable Set<String> loadingNodeIds) throws IOException {
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    String contextPath = renderContext.getContextPath();
    String themePath = renderContext.getTheme().getRequestUrl();
    out.append("<div class=\"treeNode\"><img src=\"").append(contextPath).append(themePath)
        .append("/images/busy/medium.gif\" alt=\"\" width=\"9\" height=\"9\"/><span class=\"text dim\">")
        .append(Constants.I18N.getHtmlString(locale, "loading...")).append("</span></div>");

    String parentId = getModel().getUniqueId(parentNode);
    if (loadingNodeIds != null) {
      loadingNodeIds.add(parentId);
    } else {
      Writer scriptOut = renderContext.getScriptOut();
      scriptOut.append("Component.invoke('").append(getGuid())
          .append("','addLoadingNode', ['").append(StringEscapeUtils.escapeJavaScript(parentId)).append("']);\n");
    }
  }

  /**
   * Writes the ids as a JavaScript object literal with true values, e.g. { 'a': true , 'b': true
   * }; an empty set gives {}.
   */
  private static void renderLoadingNodeIds(@NotNull Writer scriptOut, @NotNull Set<String> loadingNodeIds)
      throws IOException {
    scriptOut.append("{");
    boolean firstIndex = true;
    for (String loadingNodeId : loadingNodeIds) {
      if (!firstIndex) {
        scriptOut.append(",");
      }
      scriptOut.append(" '").append(StringEscapeUtils.escapeJavaScript(loadingNodeId));
      scriptOut.append("': true ");
      firstIndex = false;
    }
    scriptOut.append("}");
  }
}
