// Stand-in for the graph layout library's y.layout.CanonicMultiStageLayouter (no registry serves
// that library): written from the topology components' calls. Named in the README.
package y.layout;

import java.util.ArrayList;
import java.util.List;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;

/**
 * A layouter that, with its subgraph layouter enabled, lays out only the nodes that the graph's
 * Layouter.SELECTED_NODES provider marks, and leaves the others where they are.
 */
public abstract class CanonicMultiStageLayouter implements Layouter
{
    private boolean subgraphLayouterEnabled;

    public void setSubgraphLayouterEnabled(boolean enabled)
    {
        subgraphLayouterEnabled = enabled;
    }

    /**
     * Layers run left to right, the orientation the callers ask for (1); other values are taken
     * the same way.
     */
    public void setLayoutOrientation(byte orientation)
    {
    }

    public void doLayout(LayoutGraph graph)
    {
        DataProvider selected = subgraphLayouterEnabled ? graph.getDataProvider(SELECTED_NODES) : null;
        List<Node> nodes = new ArrayList<Node>();
        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
        {
            if (selected == null || selected.getBool(cursor.node()))
            {
                nodes.add(cursor.node());
            }
        }
        doLayoutCore(graph, nodes);
    }

    /**
     * Lays out the given nodes, in the graph's node order, and the edges that touch them.
     */
    protected abstract void doLayoutCore(LayoutGraph graph, List<Node> nodes);
}
