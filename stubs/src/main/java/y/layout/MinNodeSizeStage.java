// Stand-in for the graph layout library's y.layout.MinNodeSizeStage (no registry serves that
// library): written from the topology components' calls. Named in the README.
package y.layout;

import java.util.HashMap;
import java.util.Map;

import y.base.Node;
import y.base.NodeCursor;

/**
 * Runs its core layouter with every node at least the minimum size, then gives the grown nodes
 * back their own size around the centre the layout gave them.
 */
public class MinNodeSizeStage implements Layouter
{
    private final Layouter core;
    private final double minWidth;
    private final double minHeight;

    public MinNodeSizeStage(Layouter core, double minWidth, double minHeight)
    {
        this.core = core;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    public void doLayout(LayoutGraph graph)
    {
        Map<Node, double[]> grown = new HashMap<Node, double[]>();
        for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
        {
            Node node = nodes.node();
            double width = graph.getWidth(node);
            double height = graph.getHeight(node);
            if (width < minWidth || height < minHeight)
            {
                grown.put(node, new double[]{width, height});
                graph.setSize(node, Math.max(width, minWidth), Math.max(height, minHeight));
            }
        }
        core.doLayout(graph);
        for (Map.Entry<Node, double[]> entry : grown.entrySet())
        {
            Node node = entry.getKey();
            double[] size = entry.getValue();
            double centerX = graph.getX(node) + graph.getWidth(node) / 2;
            double centerY = graph.getY(node) + graph.getHeight(node) / 2;
            graph.setSize(node, size[0], size[1]);
            graph.setLocation(node, centerX - size[0] / 2, centerY - size[1] / 2);
        }
    }
}
