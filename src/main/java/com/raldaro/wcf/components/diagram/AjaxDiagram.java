/*
 * Renders a diagram data object as HTML plus a client-side script, and answers the Ajax actions
 * the client sends for adding, moving, selecting, connecting and removing its items.
 * renderComponent evaluates the configured "diagram" value and rebuilds the nodes and edges maps
 * through loadModel. It then writes a script call and the toolbar and node markup. Action handlers
 * find items in those maps by the ids assigned during the latest rebuild. Creating, removing and
 * saving items, and checking connections, are delegated to runtime values from the configuration,
 * which read their inputs from context keys such as "object", "from", "to", "node" and "edge".
 * Results go back as X-JSON headers or as parts written by the @RenderPart methods.
 */
package com.raldaro.wcf.components.diagram;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.SmartUpdateAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.awt.Color;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AjaxDiagram extends SmartUpdateAjaxDelegate<Diagram> {
    private static final Log LOG = LogFactory.getLog(AjaxDiagram.class);

    private static final String NODE = "node";
    private static final String ALL_ITEMS = "allItems";
    private static final String BOOLEAN = "boolean";

    /**
     * Single id source for both nodes and edges, so within one instance a node and an edge never
     * share an id. loadModel does not reset it, so every rebuild hands out fresh ids. For example,
     * if counter is 5, a rebuild with two nodes and one edge gives the nodes ids 5 and 6 and the
     * edge id 7, because nodes are loaded first.
     */
    private int counter;

    /**
     * Assigned only in renderComponent. loadModel reads it, so the reload in processRemove works
     * on the object from the last render rather than a newly evaluated one.
     */
    private DataObject diagram;
    /**
     * Both maps are keyed by the counter-based ids and are cleared and refilled by loadModel; ids
     * from an earlier rebuild no longer resolve after it.
     */
    private final Map<String, Node> nodes = new HashMap<>();
    private final Map<String, Edge> edges = new HashMap<>();
    /**
     * Filled in toolbar render order, so an entry's index equals the N in the "diagram:N" action
     * id that processExecute parses. A reference whose definition is not found is skipped before
     * the id is built, so the indices stay contiguous.
     */
    private final List<ConfigDataObject> diagramActions = new ArrayList<>();

    public AjaxDiagram(@NotNull Diagram viewComponent, @NotNull Container container) {
         super(viewComponent, container);
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        // An id that belongs to a current node resolves to that node's delegate; any other id
        // falls through to the superclass lookup.
        Node node = nodes.get(componentId);
        if(null != node) {
            return node.getDelegate();
        }
        return super.getComponent(componentId);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        // The diagram is evaluated again and the model rebuilt on every render, which renumbers
        // all node and edge ids.
        diagram = getDiagram(renderContext);
        loadModel(renderContext);

        List<?> selection = null;
        boolean singleSelection = false;
        boolean iconSelection = false;
        // The selection comes from the flow's context mapping: singleSelection wraps its one
        // object in a list, and multipleSelection is consulted only when singleSelection is
        // absent. With no flow, or no mapped value, selection stays null and nothing is marked
        // selected.
        Flow flow = viewComponent.getView().getFlow();
        if (flow != null) {
            Action single = flow.getAction("singleSelection");
            if (single != null) {
                singleSelection = true;
                String key = single.getGeneratedContextMapping("object");
                if (key != null) {
                    Object o = viewComponent.getContext().get(key);
                    if (o != null) {
                        selection = Collections.singletonList(o);
                    }
                }
            } else {
                Action multiple = flow.getAction("multipleSelection");
                if (multiple != null) {
                    String key = multiple.getGeneratedContextMapping("objects");
                    if (key != null) {
                        // The context value is cast unchecked to a raw List; a value of another
                        // type fails here with a ClassCastException.
                        selection = (List) viewComponent.getContext().get(key);
                    }
                }
            }

            iconSelection = flow.getAction("iconSelection") != null;
        }

        String guid = getGuid();

        ConfigDataObject config = getConfiguration();

        Theme theme = renderContext.getTheme();
        Writer scriptOut = renderContext.getScriptOut();
        // The element ids built from guid ("_dsp", "_diagram") match the divs written further
        // down. The Diagram call receives the action path, the three flags, four theme colours,
        // and then the edge array appended by renderEdges before the closing parenthesis.
        scriptOut.append("new BorderLayout('").append(guid).append("_componentBody").append("');\n")
            .append("new ScrollPane('").append(guid).append("_dsp');\n")
            .append("new Diagram('").append(guid).append("_diagram', '").append(path).append("', ")
            .append(String.valueOf(singleSelection)).append(", ")
            .append(String.valueOf(iconSelection)).append(", ")
            .append(String.valueOf(config.get("isConnectionAllowed") != null)).append(", ['")
            .append(theme.getString(
                "/theme/public/style[@name=\"component-content\"]/background-color"))
            .append("', '").append(theme.getString(
                "/theme/public/style[@name=\"standard-popup\"]/border-color"))
            .append("', '").append(theme.getString(
                "/theme/public/style[@name=\"selection\"]/background-color"))
            .append("', '").append(theme.getString(
                "/theme/public/style[@name=\"selection\"]/border-color"))
            .append("'], ");
        renderEdges(renderContext, scriptOut, selection);
        scriptOut.append(");\n");

        String contextPath = renderContext.getContextPath();
        String themePath = theme.getRequestUrl();
        String diagramThemePath = theme.getRequestUrl("wcf.diagram");
        Locale locale = renderContext.getLocale();
        String imageExt = renderContext.getUserAgent().getImageExt();
        I18n i18n = getI18n();

        Writer out = renderContext.getOut();
        out.append("<div class=\"north toolbar\">");
        // The remove button needs both removers configured, because processRemove calls removeNode
        // for nodes and removeEdge for edges.
        boolean save = config.get("save") != null;
        boolean saveAs = config.get("saveAs") != null;
        boolean remove = config.get("removeNode") != null && config.get("removeEdge") != null;
        // Records whether any button has been written since the last separator, so that a
        // separator is only drawn between groups that actually exist.
        boolean separator = false;
        if (save) {
            RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
                "toolbar/save", imageExt, "save", "save", true, false);
            separator = true;
        }
        if (saveAs) {
            RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
                "toolbar/saveAs", imageExt, "saveAs", "saveAs", true, false);
            separator = true;
        }
        List<AssociationReference> diagramActionRefs = config.getList("diagramActions");
        diagramActions.clear();
        if (!diagramActionRefs.isEmpty()) {
            // The diagram is put into the render context before the configured buttons are
            // rendered, so their definitions can evaluate against it.
            renderContext.getContext().put("diagram", diagram);
            for (AssociationReference ref : diagramActionRefs) {
                try {
                    // The id passed is "diagram:" plus the current list size. Because the action
                    // is added right after, the first button gets "diagram:0", the second
                    // "diagram:1", and so on.
                    ConfigDataObject action = ComponentUtils.renderToolbarButton(
                        ref.getEntity(), renderContext, out, "diagram:" +
                            diagramActions.size());
                    diagramActions.add(action);
                } catch (DefinitionNotFoundException e) {
                    LOG.warn("Association not found: " + ref.getAssociationId());
                }
            }
            separator = true;
        }
        if (remove) {
            if (separator) {
                out.append("<span class=\"separator\"></span>");
            }
            // The last flag depends on the selection: it is true when selection is null or empty.
            RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
                "toolbar/remove", imageExt, "remove", "remove", true,
                selection == null || selection.isEmpty());
            separator = true;
        }
        if (separator) {
            out.append("<span class=\"separator\"></span>");
        }
        // Select and connect are always rendered, using the diagram theme path and this
        // component's own I18n instead of the shared Constants.I18N.
        RenderUtils.renderToolbarButton(out, contextPath, diagramThemePath, i18n, locale, "select",
            imageExt, "select", "select", true, false);
        RenderUtils.renderToolbarButton(out, contextPath, diagramThemePath, i18n, locale,
            "connect", imageExt, "connect", "connect", true, false);
        out.append("</div><div id=\"").append(guid).append(
            "_dsp\" class=\"center\" style=\"overflow: auto\"><div id=\"").append(guid).append(
            "_diagram\">");

        // Node markup goes inside the _diagram div that the script addresses by id.
        renderContents(renderContext, selection);

        out.append("</div></div>");
    }

    @ProcessAction("addNode")
    public String processAddNode(@NotNull ActionContext actionContext) throws IOException {
        DataObject data = (DataObject) actionContext.getDragSource().getDraggedData(actionContext);
        Node node = addNodeFor(data, actionContext);
        if (node == null) {
            actionContext.sendWarning(getI18n(), "errorCreatingNode");
            return null;
        }

        node.setX(Integer.parseInt(actionContext.getParameter("x")));
        node.setY(Integer.parseInt(actionContext.getParameter("y")));

        String guid = node.getGuid();
        Color color = node.getColor(actionContext);

        if (guid != null) {
            actionContext.addHeader("X-WCF-GUID", guid);
        }

        // Each append opens with the quote that closes the previous value, and the final "\"}"
        // closes the last one, so the optional colour entry slots in without breaking the JSON.
        StringBuilder sb = new StringBuilder(64);
        sb.append("{\"id\":\"").append(node.getId()).append("\", \"shape\":\"")
            .append(node.getShape());
        if (color != null) {
            sb.append("\", \"color\":\"").append(ColorUtils.toHexString(color));
        }
        sb.append("\"}");

        actionContext.addHeader("X-JSON", sb.toString());
        actionContext.setPart(NODE, node);

        return path;
    }

    @ProcessAction("setLocation")
    public String processSetLocation(@NotNull ActionContext actionContext) throws IOException {
        String[] nodeIds = actionContext.getParameterValues(NODE);
        // With assertions disabled, a missing node parameter reaches the loop as null and throws
        // NullPointerException.
        assert nodeIds != null : "The node parameter is null";
        for (String nodeId : nodeIds) {
            Node node = nodes.get(nodeId);
            if (node != null) {
                node.setX(Integer.parseInt(actionContext.getParameter("x_" + nodeId)));
                node.setY(Integer.parseInt(actionContext.getParameter("y_" + nodeId)));
            }
        }
        return processSelect(actionContext);
    }

    @ProcessAction("select")
    public String processSelect(@NotNull ActionContext actionContext) throws IOException {
        Flow flow = viewComponent.getView().getFlow();
        Action single = null;
        Action multiple = null;
        if (flow != null) {
            single = flow.getAction("singleSelection");
            multiple = flow.getAction("multipleSelection");
        }

        if (single == null && multiple == null) {
            return null;
        }

        if (single != null) {
            String key = single.getGeneratedContextMapping("object");
            if (key != null) {
                List<Object> objects = getSelectedObjects(actionContext);
                actionContext.getContext().put(key, objects.isEmpty() ? null : objects.get(0));
            }

            return processFlowAction(actionContext, "singleSelection");
        } else {
            String key = multiple.getGeneratedContextMapping("objects");
            if (key != null) {
                List<Object> objects = getSelectedObjects(actionContext);
                actionContext.getContext().put(key, objects);
            }

            return processFlowAction(actionContext, "multipleSelection");
        }
    }

    @ProcessAction("save")
    public String processSave(@NotNull ActionContext actionContext) throws IOException {
        ConfigDataObject config = getConfiguration();
        RuntimeValue isNewRV = (RuntimeValue) config.get("isNewDiagram");
        Reaction reaction = (Reaction) config.get("saveAs");
        try {
            if (isNewRV != null && reaction != null &&
                    isNewRV.getValue(actionContext) == Boolean.TRUE) {
                return executeReaction(actionContext, reaction);
            }
        } catch (RuntimeValueException e) {
            LOG.warn("Error getting value of the \"isNewDiagram\" property", e);
        }

        RuntimeValue saveRV = (RuntimeValue) config.get("save");
        assert saveRV != null : "The save property should not be null";
        boolean error;
        try {
            error = saveRV.getValue(actionContext) == Boolean.FALSE;
        } catch (RuntimeValueException e) {
            LOG.warn("Error saving diagram", e);
            error = true;
        }
        if (error) {
            actionContext.sendWarning(getI18n(), "errorSavingDiagram");
        }
        return null;
    }

    @ProcessAction("saveAs")
    public String processSaveAs(@NotNull ActionContext actionContext) throws IOException {
        Reaction reaction = (Reaction) getConfiguration().get("saveAs");
        assert reaction != null : "The saveAs property should not be null";
        return executeReaction(actionContext, reaction);
    }

    @ProcessAction("remove")
    public String processRemove(@NotNull ActionContext actionContext) throws IOException {
        RuntimeValue nodeRemover = (RuntimeValue) getConfiguration().get("removeNode");
        assert nodeRemover != null : "The removeNode property should not be null";
        Context context = actionContext.getContext();
        boolean error = false;

        Set<Edge> edgesToRemove = new HashSet<>();

        String[] nodeIds = actionContext.getParameterValues(NODE);
        if (nodeIds != null) {
            for (String nodeId : nodeIds) {
                Node node = nodes.get(nodeId);
                if (node != null) {
                    findRelatedEdges(node, edgesToRemove);
                    try {
                        context.put(NODE, node.getData());
                        if (nodeRemover.getValue(actionContext) == Boolean.FALSE) {
                            error = true;
                        }
                    } catch (RuntimeValueException e) {
                        LOG.warn("Error removing node", e);
                        error = true;
                    }
                }
            }
        }

        String[] edgeIds = actionContext.getParameterValues("edge");
        if (edgeIds != null) {
            for (String edgeId : edgeIds) {
                Edge edge = edges.get(edgeId);
                if (edge != null) {
                    edgesToRemove.add(edge);
                }
            }
        }

        if (!edgesToRemove.isEmpty()) {
            // removeEdge is looked up only when there is at least one edge to remove, so the
            // assertion only fires in that case.
            RuntimeValue edgeRemover = (RuntimeValue) getConfiguration().get("removeEdge");
            assert edgeRemover != null : "The removeEdge property should not be null";
            for (Edge edge : edgesToRemove) {
                try {
                    context.put("edge", edge.getData());
                    if (edgeRemover.getValue(actionContext) == Boolean.FALSE) {
                        error = true;
                    }
                } catch (RuntimeValueException e) {
                    LOG.warn("Error removing edge", e);
                    error = true;
                }
            }
        }

        // The reload runs before the error check so the maps reflect the removals either way. It
        // uses the diagram kept from the last render and assigns new ids, which the client learns
        // from the ALL_ITEMS part.
        loadModel(actionContext);

        if (error) {
            // The warning is the whole answer: the client asks for the items again (Diagram.remove).
            actionContext.sendWarning(getI18n(), "errorRemovingNode");
            return null;
        }

        actionContext.setPart(ALL_ITEMS);
        return path;
    }

    @ProcessAction("addEdge")
    public String processAddEdge(@NotNull ActionContext actionContext) throws IOException {
        Node fromNode = getNodeFromParameter(actionContext, "from");
        Node toNode = getNodeFromParameter(actionContext, "to");

        Edge edge = addEdge(fromNode, toNode, actionContext);

        if (edge == null) {
            actionContext.sendWarning(getI18n(), "errorCreatingEdge");
        } else {
            SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(actionContext);
            CharArrayWriter json = new CharArrayWriter(64);
            edge.renderData(actionContext, json, timeRange, false, false);

            actionContext.addHeader("X-JSON", json.toString());
        }

        return null;
    }

    @ProcessAction("checkConnection")
    public String processCheckConnection(@NotNull ActionContext actionContext) throws IOException {
        Node fromNode = getNodeFromParameter(actionContext, "from");
        Node toNode = getNodeFromParameter(actionContext, "to");
        RuntimeValue rv = (RuntimeValue) getConfiguration().get("isConnectionAllowed");
        assert rv != null : "The value of isConnectionAllowed should not be null";
        Boolean answer = Boolean.FALSE;
        try {
            Context context = actionContext.getContext();
            context.put("from", fromNode.getData());
            context.put("to", toNode.getData());
            answer = (Boolean) rv.getValue(actionContext);
        } catch (RuntimeValueException e) {
            LOG.warn("Error evaluating isConnectionAllowed", e);
        }
        actionContext.setPart(BOOLEAN, answer);

        return path;
    }

    @ProcessAction("execute")
    public String processExecute(@NotNull ActionContext actionContext) throws IOException {
        String action = actionContext.getParameter("action");
        assert action != null : "The action should not be null";
        if (action.startsWith("diagram:")) {
            // The part after the "diagram:" prefix is the index into diagramActions
            ConfigDataObject config = diagramActions.get(Integer.parseInt(action.substring(8)));
            Reaction reaction = (Reaction) config.get("reaction");
            actionContext.getContext().put("diagram", getDiagram(actionContext));
            return executeReaction(actionContext, reaction);
        }

        throw new IllegalStateException("Unknown action: " + action);
    }

    @ProcessAction("iconClicked")
    public String processEndClicked(@NotNull ActionContext actionContext) throws IOException {
        Flow flow = viewComponent.getView().getFlow();
        if (flow != null) {
            Action action = flow.getAction("iconSelection");
            if (action != null) {
                String edgeId = actionContext.getParameter("edge");
                Edge edge = edges.get(edgeId);
                if (edge != null) {
                    String end = actionContext.getParameter("end");
                    assert end != null : "The end should not be null";

                    Context context = actionContext.getContext();

                    String key = action.getGeneratedContextMapping("edgeEnd");
                    if (key != null) {
                        context.put(key, edge.getEnd(end, TimeRangeUtils.getSpecificTimeRange(
                            actionContext)));
                    }

                    key = action.getGeneratedContextMapping("edge");
                    if (key != null) {
                        context.put(key, edge.getData());
                    }

                    key = action.getGeneratedContextMapping(NODE);
                    if (key != null) {
                        Node node = "from".equals(end) ? edge.getFrom() : edge.getTo();
                        context.put(key, node.getData());
                    }

                    return processFlowAction(actionContext, "iconSelection");
                }
            }
        }
        return null;
    }

    @RenderPart(NODE)
    public void renderNode(@NotNull RenderContext renderContext, @NotNull Node node)
            throws IOException {
        node.render(renderContext, getI18n());
        Writer out = renderContext.getOut();
        RenderUtils.renderStyle(out, renderContext.getStylesOut());
        RenderUtils.renderScript(out, renderContext.getScriptOut(), false);
    }

    @RenderPart(ALL_ITEMS)
    public void renderAllItems(@NotNull FragmentContext fragmentContext) throws IOException {
        CharArrayWriter json = new CharArrayWriter(256);
        renderEdges(fragmentContext, json, null);
        fragmentContext.addHeader("X-JSON", json.toString());

        renderContents(fragmentContext, null);
        RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
    }

    @RenderPart(BOOLEAN)
    public void renderBoolean(@NotNull FragmentContext fragmentContext, @Nullable Boolean value)
            throws IOException {
        fragmentContext.setContentType("text/plain; charset=UTF-8");
        fragmentContext.getOut().write(String.valueOf(value == Boolean.TRUE));
    }

    private void renderContents(@NotNull RenderContext renderContext, @Nullable List<?> selection)
            throws IOException {
        Writer out = renderContext.getOut();
        I18n i18n = getI18n();

        boolean html5 = renderContext.getUserAgent().supports(UserAgent.Feature.html5);

        if (html5) {
            out.append("<canvas style=\"display: block; position: absolute\"></canvas>");
        } else {
            out.append("<v:group style=\"display: block; position: absolute\"></v:group>");
        }

        for (Node node : nodes.values()) {
            String guid = node.getGuid();
            out.append("<div class=\"diagramNode");
            // The _componentBody id is added only for nodes that have a GUID; the others get just
            // the class.
            if (guid != null) {
                out.append("\" id=\"").append(guid).append("_componentBody");
            }
            Color color = node.getColor(renderContext);
            out.append("\" style=\"position: absolute\" wcf:attrs=\"id:'").append(node.getId())
                .append("', shape:'").append(node.getShape());
            if (color != null) {
                out.append("', color:'").append(ColorUtils.toHexString(color));
            }
            out.append("', x:").append(String.valueOf(node.getX()))
                .append(", y:").append(String.valueOf(node.getY()));
            if (selection != null && selection.contains(node.getData())) {
                out.append(", selected:true");
            }
            out.append("\">");

            node.render(renderContext, i18n);

            out.append("</div>");
        }

        if (html5) {
            out.append("<canvas style=\"display: block; position: absolute\"></canvas>");
        } else {
            out.append("<v:group style=\"display: block; position: absolute\"></v:group>");
        }
    }

    private void renderEdges(@NotNull ComponentContext componentContext, @NotNull Writer scriptOut,
            @Nullable List<?> selection) throws IOException {

        SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);

        scriptOut.append("[");
        Iterator<Edge> it = edges.values().iterator();
        while (it.hasNext()) {
            Edge edge = it.next();
            edge.renderData(componentContext, scriptOut, timeRange,
                selection != null && selection.contains(edge.getData()), true);
            if (it.hasNext()) {
                scriptOut.append(", ");
            }
        }
        scriptOut.append("]");
    }

    @Nullable
    private DataObject getDiagram(@NotNull ComponentContext componentContext) {
        RuntimeValue diagramRV = (RuntimeValue) getConfiguration().get("diagram");
        assert diagramRV != null : "The diagram property should not be null";

        try {
            return (DataObject) diagramRV.getValue(componentContext);
        } catch (RuntimeValueException e) {
            LOG.warn("Error evaluating diagram property", e);
            return null;
        }
    }

    private void loadModel(@NotNull ComponentContext componentContext) {
        // Both maps are cleared even when the diagram is null, giving an empty model. Nodes must
        // be loaded before edges, because each edge looks up its endpoints among the loaded nodes.
        nodes.clear();
        edges.clear();
        if (diagram != null) {
            SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
            loadNodes(timeRange);
            loadEdges(componentContext, timeRange);
        }
    }

    private void loadNodes(@NotNull SpecificTimeRange timeRange) {
        // Only WritableDataObject items become nodes; other items are skipped without a log entry,
        // and a null list yields no nodes.
        List<?> items = (List) diagram.get("nodes", timeRange);
        if (items != null) {
            for (Object item : items) {
                if (item instanceof WritableDataObject) {
                    addNode((WritableDataObject) item);
                }
            }
        }
    }

    private void loadEdges(@NotNull ComponentContext componentContext,
            @NotNull SpecificTimeRange timeRange) {
        List<?> items = (List) diagram.get("edges", timeRange);
        if (items != null) {
            Locale locale = componentContext.getLocale();
            for (Object item : items) {
                if (item instanceof WritableDataObject) {
                    WritableDataObject edge = (WritableDataObject) item;
                    DataObject from = (DataObject) edge.get("from/node", null);
                    DataObject to = (DataObject) edge.get("to/node", null);

                    if (from == null) {
                        LOG.warn("The value of from/node is null for edge: " +
                            edge.getLabel(locale, timeRange));
                    }
                    if (to == null) {
                        LOG.warn("The value of to/node is null for edge: " +
                            edge.getLabel(locale, timeRange));
                    }

                    if (from != null && to != null) {
                        Node fromNode = findNode(from);
                        Node toNode = findNode(to);

                        if (fromNode == null) {
                            LOG.warn("Can't find node: " + from.getLabel(locale, timeRange) +
                                " in diagram for edge: " + edge.getLabel(locale, timeRange));
                        }
                        if (toNode == null) {
                            LOG.warn("Can't find node: " + to.getLabel(locale, timeRange) +
                                " in diagram for edge: " + edge.getLabel(locale, timeRange));
                        }

                        if (fromNode != null && toNode != null) {
                            addEdge(edge, fromNode, toNode);
                        }
                    }
                }
            }
        }
    }

    @Nullable
    private Node addNodeFor(@NotNull DataObject dataObject, @NotNull ComponentContext componentContext) {
        RuntimeValue rv = (RuntimeValue) getConfiguration().get("nodeFactory");
        assert rv != null : "The nodeFactory property should not be null";

        try {
            componentContext.getContext().put("object", dataObject);
            Object value = rv.getValue(componentContext);
            if (value instanceof WritableDataObject) {
                return addNode((WritableDataObject) value);
            } else {
                LOG.warn("The object returned by nodeFactory must be a WritableDataObject, " +
                    "found: " + (value == null ? "null" : value.getClass().getName()));
            }
        } catch (RuntimeValueException e) {
            LOG.warn("Error creating node", e);
        }
        return null;
    }

    @NotNull
    private Node addNode(@NotNull WritableDataObject object) {
        Node node = new Node(String.valueOf(counter++), this, object);
        nodes.put(node.getId(), node);
        return node;
    }

    @Nullable
    private Edge addEdge(@NotNull Node from, @NotNull Node to,
            @NotNull ComponentContext componentContext) {
        RuntimeValue rv = (RuntimeValue) getConfiguration().get("edgeFactory");
        assert rv != null : "The edgeFactory property should not be null";

        try {
            Context context = componentContext.getContext();
            context.put("from", from.getData());
            context.put("to", to.getData());
            Object value = rv.getValue(componentContext);
            if (value instanceof WritableDataObject) {
                return addEdge((WritableDataObject) value, from, to);
            } else {
                LOG.warn("The object returned by edgeFactory must be a WritableDataObject, " +
                    "found: " + (value == null ? "null" : value.getClass().getName()));
            }
        } catch (RuntimeValueException e) {
            LOG.warn("Error creating edge", e);
        }
        return null;
    }

    @NotNull
    private Edge addEdge(@NotNull WritableDataObject object, @NotNull Node fromNode,
            @NotNull Node toNode) {
        Edge edge = new Edge(String.valueOf(counter++), object, fromNode, toNode);
        edges.put(edge.getId(), edge);
        return edge;
    }

    @Nullable
    private Node findNode(@NotNull DataObject object) {
        for (Node node : nodes.values()) {
            if (node.getData().equals(object)) {
                return node;
            }
        }
        return null;
    }

    private void findRelatedEdges(@NotNull Node node, @NotNull Set<Edge> relatedEdges) {
        // Compares Node instances by identity, which matches because edges are built from the same
        // Node objects held in the nodes map.
        for (Edge edge : edges.values()) {
            if (edge.getFrom() == node || edge.getTo() == node) {
                relatedEdges.add(edge);
            }
        }
    }

    @NotNull
    private Node getNodeFromParameter(@NotNull ActionContext actionContext,
            @NotNull String parameterName) {
        String nodeId = actionContext.getParameter(parameterName);
        assert nodeId != null : "The " + parameterName + " parameter should not be null";
        Node fromNode = nodes.get(nodeId);
        assert fromNode != null : "The " + parameterName + " node should not be null";
        return fromNode;
    }

    @NotNull
    private List<Object> getSelectedObjects(@NotNull ActionContext actionContext) {
        List<Object> objects = new ArrayList<>();
        String[] nodeIds = actionContext.getParameterValues("node");
        if (nodeIds != null) {
            for (String nodeId : nodeIds) {
                Node node = nodes.get(nodeId);
                if (node != null) {
                    objects.add(node.getData());
                }
            }
        }

        String[] edgeIds = actionContext.getParameterValues("edge");
        if (edgeIds != null) {
            for (String edgeId : edgeIds) {
                Edge edge = edges.get(edgeId);
                if (edge != null) {
                    objects.add(edge.getData());
                }
            }
        }

        return objects;
    }
}
