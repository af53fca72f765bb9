// Stand-in for the graph layout library's y.base.EdgeCursor (no registry serves that library):
// written from the topology components' calls. Named in the README.
package y.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Walks a copy of a list of edges: edge() is the current one while ok(), next() moves on.
 */
public class EdgeCursor
{
    private final List<Edge> edges;
    private int position;

    public EdgeCursor(Collection<Edge> edges)
    {
        this.edges = new ArrayList<Edge>(edges);
    }

    public boolean ok()
    {
        return position < edges.size();
    }

    public Edge edge()
    {
        return edges.get(position);
    }

    public void next()
    {
        position++;
    }
}
