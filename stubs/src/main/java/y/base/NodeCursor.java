// Stand-in for the graph layout library's y.base.NodeCursor (no registry serves that library):
// written from the topology components' calls. Named in the README.
package y.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Walks a copy of a list of nodes: node() is the current one while ok(), next() moves on.
 */
public class NodeCursor
{
    private final List<Node> nodes;
    private int position;

    public NodeCursor(Collection<Node> nodes)
    {
        this.nodes = new ArrayList<Node>(nodes);
    }

    public boolean ok()
    {
        return position < nodes.size();
    }

    public Node node()
    {
        return nodes.get(position);
    }

    public void next()
    {
        position++;
    }

    public int size()
    {
        return nodes.size();
    }
}
