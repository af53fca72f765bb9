package com.raldaro.wcf.components.topology.common;

import com.raldaro.wcf.components.topology.BaseTopologyLayout;
import com.raldaro.wcf.components.topology.Enums;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.collections.Pair;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import y.base.Node;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * The graph of a topology: the layout graph of its nodes, with the node data of each node and the
 * node of each data object, built over one time range.
 */
public abstract class CommonGraph {

    private static final Log LOG = LogFactory.getLog(CommonGraph.class);

    protected final LayoutGraph graph = new DefaultLayoutGraph();
    protected final Map<Node, CommonNode> nodeMap = new HashMap<Node, CommonNode>();
    protected final Map<Object, Node> dataNodeMap = new LinkedHashMap<Object, Node>();
    protected final TimeRange timeRange;
    protected final boolean isDoLayout;
    protected BaseTopologyLayout topologyLayout;
    protected Object graphBuilder;

    protected CommonGraph(TimeRange timeRange, boolean doLayout) {
        this.timeRange = timeRange;
        this.isDoLayout = doLayout;
    }

    protected abstract Object getGraphBuilder();

    protected abstract BaseTopologyLayout getTopologyLayout();

    public abstract void buildGraph(@NotNull ComponentContext componentContext) throws RuntimeValueException;

    protected abstract void print(Appendable out, boolean showEdges);

    protected abstract void calcAllSizes(Node target, Enums.ZoomLevel calcZoomLevel);

    public CommonNode getNodeData(Node node) {
        return nodeMap.get(node);
    }

    public Map<Node, CommonNode> getNodeMap() {
        return nodeMap;
    }

    public Map<Object, Node> getDataNodeMap() {
        return dataNodeMap;
    }

    public LayoutGraph getGraph() {
        return graph;
    }

    /** Adds a node for the data object and registers its node data both ways. */
    public Node addNode(Object data, CommonNode nodeData) {
        Node node = graph.createNode();
        nodeMap.put(node, nodeData);
        dataNodeMap.put(data, node);
        return node;
    }

    /** Sizes the node of each object that has one; objects without a node are skipped. */
    protected void calcAndSetSizeForObjList(List<Object> objects, Enums.ZoomLevel calcZoomLevel) {
        for (Object object : objects) {
            Node node = dataNodeMap.get(object);
            if (node != null) {
                calcAllSizes(node, calcZoomLevel);
            }
        }
    }

    /** The smallest rectangle that holds all nodes and edges; empty at the origin for no nodes. */
    public Rectangle getBoundingBox() {
        if (graph.nodes().size() == 0) {
            return new Rectangle(0, 0, 0, 0);
        }
        return LayoutTool.getBoundingBox(graph, graph.nodes(), graph.edges()).getBounds();
    }

    /**
     * Turns a thickness name into the line width and opacity of an edge at the zoom level:
     * automatic follows the zoom level, and miniscule edges are drawn half transparent.
     */
    public Pair<Float, Float> calcEdgeLineThickness(String thickness, Enums.ZoomLevel zoomLevel) {
        float width;
        if ("thin".equals(thickness)) {
            width = 1.0f;
        } else if ("medium".equals(thickness)) {
            width = 2.0f;
        } else if ("thick".equals(thickness)) {
            width = 4.0f;
        } else {
            width = zoomLevel == Enums.ZoomLevel.maximized ? 2.0f : 1.0f;
        }
        float opacity = zoomLevel == Enums.ZoomLevel.miniscule ? 0.5f : 1.0f;
        return new Pair<Float, Float>(width, opacity);
    }

    /** Logs the graph's nodes, and edges when asked, at debug level. */
    public void debugPrint(boolean showEdges) {
        StringBuilder out = new StringBuilder();
        print(out, showEdges);
        LOG.debug(out);
    }
}
