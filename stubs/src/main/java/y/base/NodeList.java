// Stand-in for the graph layout library's y.base.NodeList (no registry serves that library):
// written from the topology components' calls. Named in the README.
package y.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the nodes that a cursor walks, taken from the cursor's current place on.
 */
public class NodeList
{
    private final List<Node> nodes = new ArrayList<Node>();

    public NodeList(NodeCursor cursor)
    {
        for (; cursor.ok(); cursor.next())
        {
            nodes.add(cursor.node());
        }
    }

    public NodeCursor nodes()
    {
        return new NodeCursor(nodes);
    }
}
