// Stand-in for the graph layout library's y.geom.YPointPath (no registry serves that library):
// written from the topology components' calls. Named in the README.
package y.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * An immutable polyline: an edge's path from its source end through its bends to its target end.
 */
public class YPointPath
{
    private final List<YPoint> points;

    public YPointPath(List<YPoint> points)
    {
        this.points = new ArrayList<YPoint>(points);
    }

    public YPointCursor points()
    {
        return new YPointCursor(points);
    }
}
