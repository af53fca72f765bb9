// Stand-in for the graph layout library's y.base.Edge (no registry serves that library): written
// from the topology components' calls. Named in the README.
package y.base;

/**
 * A directed edge of a Graph, made by Graph.createEdge.
 */
public class Edge
{
    private final Node source;
    private final Node target;

    Edge(Node source, Node target)
    {
        this.source = source;
        this.target = target;
    }

    public Node source()
    {
        return source;
    }

    public Node target()
    {
        return target;
    }
}
