// Stand-in for the graph layout library's y.geom.YPointCursor (no registry serves that library):
// written from the topology components' calls. Named in the README.
package y.geom;

import java.util.List;

/**
 * Walks the points of a YPointPath: point() is the current one while ok(), next() moves on.
 */
public class YPointCursor
{
    private final List<YPoint> points;
    private int position;

    YPointCursor(List<YPoint> points)
    {
        this.points = points;
    }

    public boolean ok()
    {
        return position < points.size();
    }

    public YPoint point()
    {
        return points.get(position);
    }

    public void next()
    {
        position++;
    }
}
