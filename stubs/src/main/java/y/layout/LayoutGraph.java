// Stand-in for the graph layout library's y.layout.LayoutGraph (no registry serves that library):
// written from the topology components' calls. Named in the README.
package y.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;

/**
 * A graph with a box for each node and a route for each edge. A node's location is its upper left
 * corner; a new node stands at 0,0 and is 30 by 30. An edge's ends are kept relative to its nodes'
 * centres, so they move with the nodes; its bends are absolute. A new edge runs straight from
 * centre to centre.
 */
public abstract class LayoutGraph extends Graph
{
    private final Map<Node, double[]> boxes = new HashMap<Node, double[]>();
    private final Map<Edge, Route> routes = new HashMap<Edge, Route>();

    /** x, y, width, height */
    private double[] box(Node node)
    {
        double[] box = boxes.get(node);
        if (box == null)
        {
            box = new double[]{0, 0, 30, 30};
            boxes.put(node, box);
        }
        return box;
    }

    private Route route(Edge edge)
    {
        Route route = routes.get(edge);
        if (route == null)
        {
            route = new Route();
            routes.put(edge, route);
        }
        return route;
    }

    public double getX(Node node)
    {
        return box(node)[0];
    }

    public double getY(Node node)
    {
        return box(node)[1];
    }

    public double getWidth(Node node)
    {
        return box(node)[2];
    }

    public double getHeight(Node node)
    {
        return box(node)[3];
    }

    public YPoint getLocation(Node node)
    {
        return new YPoint(getX(node), getY(node));
    }

    public void setLocation(Node node, double x, double y)
    {
        double[] box = box(node);
        box[0] = x;
        box[1] = y;
    }

    /**
     * Keeps the upper left corner.
     */
    public void setSize(Node node, double width, double height)
    {
        double[] box = box(node);
        box[2] = width;
        box[3] = height;
    }

    /**
     * The absolute points of the edge: its source end, its bends, its target end.
     */
    public YPointPath getPath(Edge edge)
    {
        Route route = route(edge);
        List<YPoint> points = new ArrayList<YPoint>();
        points.add(new YPoint(centerX(edge.source()) + route.sourceDx, centerY(edge.source()) + route.sourceDy));
        points.addAll(route.bends);
        points.add(new YPoint(centerX(edge.target()) + route.targetDx, centerY(edge.target()) + route.targetDy));
        return new YPointPath(points);
    }

    /**
     * Sets the route from absolute points: the first is the source end, the last the target end,
     * those between are the bends. A path of fewer than two points puts both ends at the centres.
     */
    public void setPath(Edge edge, YPointPath path)
    {
        List<YPoint> points = new ArrayList<YPoint>();
        for (YPointCursor cursor = path.points(); cursor.ok(); cursor.next())
        {
            points.add(cursor.point());
        }
        Route route = new Route();
        if (points.size() >= 2)
        {
            YPoint first = points.get(0);
            YPoint last = points.get(points.size() - 1);
            route.sourceDx = first.x - centerX(edge.source());
            route.sourceDy = first.y - centerY(edge.source());
            route.targetDx = last.x - centerX(edge.target());
            route.targetDy = last.y - centerY(edge.target());
            route.bends.addAll(points.subList(1, points.size() - 1));
        }
        routes.put(edge, route);
    }

    private double centerX(Node node)
    {
        return getX(node) + getWidth(node) / 2;
    }

    private double centerY(Node node)
    {
        return getY(node) + getHeight(node) / 2;
    }

    private static class Route
    {
        double sourceDx;
        double sourceDy;
        double targetDx;
        double targetDy;
        final List<YPoint> bends = new ArrayList<YPoint>();
    }
}
