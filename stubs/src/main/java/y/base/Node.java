// Stand-in for the graph layout library's y.base.Node (no registry serves that library): written
// from the topology components' calls. Named in the README.
package y.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a Graph, made by Graph.createNode. Its index is its place in the graph's node order.
 */
public class Node
{
    private final int index;
    final List<Edge> outEdges = new ArrayList<Edge>();

    Node(int index)
    {
        this.index = index;
    }

    public int index()
    {
        return index;
    }

    public int outDegree()
    {
        return outEdges.size();
    }

    /**
     * The targets of the outgoing edges, in the order the edges were made; a target reached by two
     * edges comes twice.
     */
    public NodeCursor successors()
    {
        List<Node> targets = new ArrayList<Node>();
        for (Edge edge : outEdges)
        {
            targets.add(edge.target());
        }
        return new NodeCursor(targets);
    }

    /**
     * The first outgoing edge to the given node, or null.
     */
    public Edge getEdgeTo(Node target)
    {
        for (Edge edge : outEdges)
        {
            if (edge.target() == target)
            {
                return edge;
            }
        }
        return null;
    }
}
