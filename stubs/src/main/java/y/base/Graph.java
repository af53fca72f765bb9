// Stand-in for the graph layout library's y.base.Graph (no registry serves that library): written
// from the topology components' calls. Named in the README.
package y.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.util.Maps;

/**
 * A directed graph: nodes, edges, and data providers that layouters read by key.
 */
public class Graph
{
    private final List<Node> nodes = new ArrayList<Node>();
    private final List<Edge> edges = new ArrayList<Edge>();
    private final Map<Object, DataProvider> dataProviders = new HashMap<Object, DataProvider>();

    public Node createNode()
    {
        Node node = new Node(nodes.size());
        nodes.add(node);
        return node;
    }

    public Edge createEdge(Node source, Node target)
    {
        Edge edge = new Edge(source, target);
        edges.add(edge);
        source.outEdges.add(edge);
        return edge;
    }

    public NodeCursor nodes()
    {
        return new NodeCursor(nodes);
    }

    public EdgeCursor edges()
    {
        return new EdgeCursor(edges);
    }

    /**
     * The nodes in index order.
     */
    public Node[] getNodeArray()
    {
        return nodes.toArray(new Node[nodes.size()]);
    }

    public NodeMap createNodeMap()
    {
        return Maps.createHashedNodeMap();
    }

    /**
     * A later provider under the same key replaces the earlier one.
     */
    public void addDataProvider(Object key, DataProvider provider)
    {
        dataProviders.put(key, provider);
    }

    /**
     * Null when none was added under the key.
     */
    public DataProvider getDataProvider(Object key)
    {
        return dataProviders.get(key);
    }
}
