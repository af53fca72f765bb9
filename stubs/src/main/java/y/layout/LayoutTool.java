// Stand-in for the graph layout library's y.layout.LayoutTool (no registry serves that library):
// written from the topology components' calls. Named in the README.
package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;

/**
 * Measures and moves the boxes of nodes and the routes of edges.
 */
public class LayoutTool
{
    private LayoutTool()
    {
    }

    /**
     * The smallest rectangle that holds the boxes of the nodes and the points of the edges' paths;
     * an empty rectangle at 0,0 when there are none.
     */
    public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges)
    {
        Rectangle2D box = null;
        for (; nodes.ok(); nodes.next())
        {
            Node node = nodes.node();
            box = add(box, new Rectangle2D.Double(graph.getX(node), graph.getY(node), graph.getWidth(node), graph.getHeight(node)));
        }
        for (; edges.ok(); edges.next())
        {
            for (YPointCursor points = graph.getPath(edges.edge()).points(); points.ok(); points.next())
            {
                box = add(box, new Rectangle2D.Double(points.point().x, points.point().y, 0, 0));
            }
        }
        return box != null ? box : new Rectangle2D.Double();
    }

    private static Rectangle2D add(Rectangle2D box, Rectangle2D more)
    {
        if (box == null)
        {
            return more;
        }
        box.add(more);
        return box;
    }

    public static void moveNodes(LayoutGraph graph, NodeCursor nodes, double dx, double dy)
    {
        for (; nodes.ok(); nodes.next())
        {
            Node node = nodes.node();
            graph.setLocation(node, graph.getX(node) + dx, graph.getY(node) + dy);
        }
    }

    /**
     * Moves the bends; an edge's ends move with its nodes.
     */
    public static void moveEdges(LayoutGraph graph, EdgeCursor edges, double dx, double dy)
    {
        for (; edges.ok(); edges.next())
        {
            List<YPoint> points = points(graph.getPath(edges.edge()));
            for (int i = 1; i < points.size() - 1; i++)
            {
                points.set(i, new YPoint(points.get(i).x + dx, points.get(i).y + dy));
            }
            graph.setPath(edges.edge(), new YPointPath(points));
        }
    }

    /**
     * Ends each edge where the line from its node's centre to its next point leaves the node's
     * box, so that edges touch the nodes' borders. Self-loops are left as they are.
     */
    public static void clipEdgesOnBB(LayoutGraph graph)
    {
        for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next())
        {
            Edge edge = edges.edge();
            if (edge.source() == edge.target())
            {
                continue;
            }
            List<YPoint> points = points(graph.getPath(edge));
            int last = points.size() - 1;
            YPoint sourceEnd = clip(graph, edge.source(), points.get(1));
            YPoint targetEnd = clip(graph, edge.target(), points.get(last - 1));
            points.set(0, sourceEnd);
            points.set(last, targetEnd);
            graph.setPath(edge, new YPointPath(points));
        }
    }

    private static YPoint clip(LayoutGraph graph, Node node, YPoint toward)
    {
        double halfWidth = graph.getWidth(node) / 2;
        double halfHeight = graph.getHeight(node) / 2;
        double centerX = graph.getX(node) + halfWidth;
        double centerY = graph.getY(node) + halfHeight;
        double dx = toward.x - centerX;
        double dy = toward.y - centerY;
        double t = Double.MAX_VALUE;
        if (dx != 0)
        {
            t = halfWidth / Math.abs(dx);
        }
        if (dy != 0)
        {
            t = Math.min(t, halfHeight / Math.abs(dy));
        }
        if (t >= 1)
        {
            // the next point lies in the box (or on the centre): the end stays at the centre
            return new YPoint(centerX, centerY);
        }
        return new YPoint(centerX + t * dx, centerY + t * dy);
    }

    static List<YPoint> points(YPointPath path)
    {
        List<YPoint> points = new ArrayList<YPoint>();
        for (YPointCursor cursor = path.points(); cursor.ok(); cursor.next())
        {
            points.add(cursor.point());
        }
        return points;
    }
}
