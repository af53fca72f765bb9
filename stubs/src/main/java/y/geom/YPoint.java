// Stand-in for the graph layout library's y.geom.YPoint (no registry serves that library): written
// from the topology components' calls. Named in the README.
package y.geom;

/**
 * An immutable point.
 */
public class YPoint
{
    public final double x;
    public final double y;

    public YPoint(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }
}
