package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.components.topology.common.CommonGraph;
import com.raldaro.wcf.components.topology.common.CommonNode;
import com.raldaro.wcf.components.topology.common.TypeConfig;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.association.BaseAssociation;
import com.raldaro.wcf.core.module.association.BaseNodeAssociation;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.layout.hierarchic.IncrementalHierarchicLayouter;

/**
 * The graph of a topology: a node for the root data, and for the children that each node's node
 * association gives, down to the visible depth or as the user expanded them; an edge runs from each
 * node to each child. Nodes are laid out top down by the hierarchic layouter.
 */
public class TopologyGraph extends CommonGraph {

    /** Space between a node and the graph's top-left corner. */
    protected static final int MARGIN = 10;

    protected Node rootNode;
    protected Object selectedNodeData;
    protected boolean hideShow;
    protected final TypeConfig typeConfig = new TypeConfig();
    protected final Map<Node, TopologyNode> topologyNodes = new LinkedHashMap<Node, TopologyNode>();
    private int nextId;

    public TopologyGraph(TopologyLayout topologyLayout, TimeRange timeRange, boolean doLayout) {
        super(timeRange, doLayout);
        this.topologyLayout = topologyLayout;
    }

    @Override
    protected Object getGraphBuilder() {
        return this;
    }

    @Override
    protected TopologyLayout getTopologyLayout() {
        return (TopologyLayout) topologyLayout;
    }

    @Override
    public TopologyNode getNodeData(Node node) {
        return topologyNodes.get(node);
    }

    public Map<Node, TopologyNode> getTopologyNodes() {
        return topologyNodes;
    }

    @Override
    public void buildGraph(@NotNull ComponentContext componentContext) throws RuntimeValueException {
        Object root = getTopologyLayout().getConfiguration().getType().hasProperty("root") ? getTopologyLayout().getConfiguration().get("root") : null;
        if (root instanceof RuntimeValue) {
            root = ((RuntimeValue) root).getValue(componentContext, timeRange);
        }
        if (root != null) {
            rootNode = addDataNode(componentContext, root, 0);
        }
        if (isDoLayout) {
            calcDimensions(componentContext, getTopologyLayout().getZoomLevel());
        }
    }

    /** Adds the node of the data and, while they are shown, its children's nodes with edges to them. */
    protected Node addDataNode(ComponentContext componentContext, Object data, int depth) {
        TopologyLayout layout = getTopologyLayout();
        TopologyNode nodeData = new TopologyNode(++nextId, data, findAssociation(data, layout.getTags()), depth, layout.getZoomLevel());
        if (nodeData.nodeAssn != null) {
            // the association's values (label, children) are evaluated with the node's data as its current node
            Context source = new SimpleContext();
            source.put(BaseNodeAssociation.CURRENT_NODE_INPUT_KEY, data);
            Context nodeContext = BaseAssociation.createAssociationContext(componentContext, source, nodeData.nodeAssn);
            nodeContext.put(BaseNodeAssociation.CURRENT_NODE_INPUT_KEY, data);
            typeConfig.setNodeContext(data, nodeContext);
        }
        Node node = addNode(data, nodeData);
        topologyNodes.put(node, nodeData);
        if (layout.expandedNodes.containsKey(String.valueOf(nodeData.getId()))) {
            nodeData.expanded = layout.expandedNodes.get(String.valueOf(nodeData.getId()));
        } else {
            nodeData.expanded = layout.visibleDepth < 0 || depth < layout.visibleDepth;
        }

        WindowInfo windowInfo = layout.getWindowInfo(nodeData, layout.getZoomLevel());
        if (windowInfo != null && windowInfo.getWindow() != null) {
            nodeData.viewComponent = layout.createNodeComponent(windowInfo.getWindow(), "node" + nodeData.getId(), data);
        }
        if (windowInfo != null && windowInfo.relatedWindow != null && layout.getZoomLevel() == Enums.ZoomLevel.miniscule) {
            nodeData.magnifiedViewComponent = layout.createNodeComponent(windowInfo.relatedWindow, "mag" + nodeData.getId(), data);
        }

        if (nodeData.nodeAssn instanceof BaseNodeAssociation) {
            List<Object> children = typeConfig.evaluateChildren(componentContext, (BaseNodeAssociation) nodeData.nodeAssn, data, timeRange);
            nodeData.hasChildren = !children.isEmpty();
            if (nodeData.expanded) {
                for (Object child : children) {
                    // a child reached twice gets one node with an edge from each parent
                    Node childNode = dataNodeMap.containsKey(child) ? dataNodeMap.get(child) : addDataNode(componentContext, child, depth + 1);
                    graph.createEdge(node, childNode);
                }
            }
        }
        return node;
    }

    @Nullable
    protected static Association findAssociation(Object data, List<String> tags) {
        boolean isList = data instanceof List;
        Type type = isList ? TypeSupport.getCommonType((List<?>) data) : data instanceof DataObject ? ((DataObject) data).getType() : null;
        if (type == null) {
            return null;
        }
        for (String tag : tags) {
            Set<Association> assns = ModuleManager.getNodeForTagAndType(tag, type, isList);
            if (!assns.isEmpty()) {
                return assns.iterator().next();
            }
        }
        return null;
    }

    /**
     * Sizes each node at the zoom level, from its window's preferred size or else the marker's,
     * and lays the graph out.
     */
    public void calcDimensions(@Nullable ComponentContext componentContext, Enums.ZoomLevel calcZoomLevel) {
        for (Node node : topologyNodes.keySet()) {
            calcAllSizes(node, calcZoomLevel);
        }
        reLayout(false, null);
    }

    @Override
    protected void calcAllSizes(Node target, Enums.ZoomLevel calcZoomLevel) {
        TopologyNode nodeData = topologyNodes.get(target);
        ComponentSizing sizing = null;
        if (nodeData.viewComponent != null && nodeData.viewComponent.getConfiguration() != null
                && nodeData.viewComponent.getConfiguration().getType().hasProperty("sizing")) {
            sizing = (ComponentSizing) nodeData.viewComponent.getConfiguration().get("sizing");
        }
        if (sizing != null && sizing.getPreferredWidth() != null && sizing.getPreferredHeight() != null) {
            graph.setSize(target, sizing.getPreferredWidth(), sizing.getPreferredHeight());
        } else {
            CommonNode.calcAllSizes(getTopologyLayout(), target, calcZoomLevel);
        }
    }

    /**
     * Lays the graph out top down and moves it to the margin. The extra nodes, when given, are the
     * ones added to a kept graph; the layout is made whole either way.
     */
    public void reLayout(boolean incremental, @Nullable Collection<Node> extraNodes) {
        if (graph.nodes().size() == 0) {
            return;
        }
        new IncrementalHierarchicLayouter().doLayout(graph);
        java.awt.Rectangle box = getBoundingBox();
        y.layout.transformer.GraphTransformer.translate(graph, MARGIN - box.x, MARGIN - box.y);
    }

    public Node getNodeByTopologyNodeId(@Nullable String id) {
        for (Map.Entry<Node, TopologyNode> entry : topologyNodes.entrySet()) {
            if (String.valueOf(entry.getValue().getId()).equals(id)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Moves the node to the position the user dropped it at; unparsable positions are ignored. */
    public void updateNodePosition(String nodeId, String nodeX, String nodeY) {
        Node node = getNodeByTopologyNodeId(nodeId);
        if (node != null) {
            try {
                graph.setLocation(node, Double.parseDouble(nodeX), Double.parseDouble(nodeY));
            } catch (NumberFormatException | NullPointerException ignored) {
            }
        }
    }

    public void setHideShow(boolean hideShow) {
        this.hideShow = hideShow;
    }

    /** Shows every node again after a render that hid or showed children. */
    public void doShow() {
        for (TopologyNode nodeData : topologyNodes.values()) {
            nodeData.setDisplayed(true);
        }
    }

    /** The components that show the nodes, and the magnified ones of miniscule nodes. */
    public Collection<ViewComponent> getComponents() {
        List<ViewComponent> components = new ArrayList<ViewComponent>();
        for (TopologyNode nodeData : topologyNodes.values()) {
            if (nodeData.viewComponent != null) {
                components.add(nodeData.viewComponent);
            }
            if (nodeData.magnifiedViewComponent != null) {
                components.add(nodeData.magnifiedViewComponent);
            }
        }
        return components;
    }

    @Override
    protected void print(Appendable out, boolean showEdges) {
        try {
            for (Map.Entry<Node, TopologyNode> entry : topologyNodes.entrySet()) {
                Node node = entry.getKey();
                out.append("node ").append(String.valueOf(entry.getValue().getId())).append(" at ")
                        .append(String.valueOf(graph.getX(node))).append(',').append(String.valueOf(graph.getY(node))).append(" size ")
                        .append(String.valueOf(graph.getWidth(node))).append('x').append(String.valueOf(graph.getHeight(node))).append('\n');
            }
            if (showEdges) {
                for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                    Edge edge = ec.edge();
                    out.append("edge ").append(String.valueOf(topologyNodes.get(edge.source()).getId())).append(" -> ")
                            .append(String.valueOf(topologyNodes.get(edge.target()).getId())).append('\n');
                }
            }
        } catch (IOException ignored) {
            // a StringBuilder does not throw
        }
    }
}
