package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;

/**
 * Compares a cached topology graph with a freshly built one. When nodes were only added, the new
 * nodes and their edges are copied into the cached graph, so its layout can be kept around them;
 * when a node was removed, the new graph is to be used.
 */
public class GraphHelper {

    private final TopologyGraph cachedGraph;
    private final TopologyGraph newGraph;
    private final List<Node> extraNodes = new ArrayList<Node>();
    private boolean useNewGraph;

    public GraphHelper(TopologyGraph cachedGraph, TopologyGraph newGraph) {
        this.cachedGraph = cachedGraph;
        this.newGraph = newGraph;
    }

    public void updateCachedGraph(@NotNull ComponentContext componentContext) {
        for (Object data : cachedGraph.getDataNodeMap().keySet()) {
            if (!newGraph.getDataNodeMap().containsKey(data)) {
                useNewGraph = true;
                return;
            }
        }
        for (Map.Entry<Object, Node> entry : newGraph.getDataNodeMap().entrySet()) {
            if (!cachedGraph.getDataNodeMap().containsKey(entry.getKey())) {
                TopologyNode nodeData = newGraph.getNodeData(entry.getValue());
                Node node = cachedGraph.addNode(entry.getKey(), nodeData);
                cachedGraph.getTopologyNodes().put(node, nodeData);
                cachedGraph.getGraph().setSize(node, newGraph.getGraph().getWidth(entry.getValue()), newGraph.getGraph().getHeight(entry.getValue()));
                extraNodes.add(node);
            }
        }
        for (EdgeCursor ec = newGraph.getGraph().edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            Node source = cachedGraph.getDataNodeMap().get(newGraph.getNodeData(edge.source()).getData());
            Node target = cachedGraph.getDataNodeMap().get(newGraph.getNodeData(edge.target()).getData());
            if (source.getEdgeTo(target) == null) {
                cachedGraph.getGraph().createEdge(source, target);
            }
        }
    }

    public boolean isUseNewGraph() {
        return useNewGraph;
    }

    /** True when the new graph holds no node the cached one lacks. */
    public boolean isSame() {
        return !useNewGraph && extraNodes.isEmpty();
    }

    public List<Node> getExtraNodes() {
        return extraNodes;
    }
}
