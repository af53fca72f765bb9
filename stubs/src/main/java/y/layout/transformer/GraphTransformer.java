// Stand-in for the graph layout library's y.layout.transformer.GraphTransformer (no registry
// serves that library): written from the topology components' calls. Named in the README.
package y.layout.transformer;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;

/**
 * Scales a graph about the origin by the scale factor: node centres, edge points and, when asked,
 * node sizes.
 */
public class GraphTransformer implements Layouter
{
    private boolean scaleNodeSize;
    private double scaleFactor = 1;

    public void setScaleNodeSize(boolean scaleNodeSize)
    {
        this.scaleNodeSize = scaleNodeSize;
    }

    public void setScaleFactor(double scaleFactor)
    {
        this.scaleFactor = scaleFactor;
    }

    /**
     * This stub always scales, whatever the caller intends, unlike the library class, which
     * carries out the one operation it has been set to; scaling is only one of those operations.
     */
    public void doLayout(LayoutGraph graph)
    {
        List<Edge> edges = new ArrayList<Edge>();
        List<YPointPath> paths = new ArrayList<YPointPath>();
        for (EdgeCursor cursor = graph.edges(); cursor.ok(); cursor.next())
        {
            List<YPoint> points = new ArrayList<YPoint>();
            for (YPointCursor p = graph.getPath(cursor.edge()).points(); p.ok(); p.next())
            {
                points.add(new YPoint(p.point().x * scaleFactor, p.point().y * scaleFactor));
            }
            edges.add(cursor.edge());
            paths.add(new YPointPath(points));
        }
        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
        {
            Node node = cursor.node();
            double width = graph.getWidth(node);
            double height = graph.getHeight(node);
            double centerX = (graph.getX(node) + width / 2) * scaleFactor;
            double centerY = (graph.getY(node) + height / 2) * scaleFactor;
            if (scaleNodeSize)
            {
                width *= scaleFactor;
                height *= scaleFactor;
                graph.setSize(node, width, height);
            }
            graph.setLocation(node, centerX - width / 2, centerY - height / 2);
        }
        for (int i = 0; i < edges.size(); i++)
        {
            graph.setPath(edges.get(i), paths.get(i));
        }
    }

    public static void translate(LayoutGraph graph, double dx, double dy)
    {
        LayoutTool.moveNodes(graph, graph.nodes(), dx, dy);
        LayoutTool.moveEdges(graph, graph.edges(), dx, dy);
    }
}
