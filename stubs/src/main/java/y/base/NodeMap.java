// Stand-in for the graph layout library's y.base.NodeMap (no registry serves that library):
// written from the topology components' calls. Named in the README.
package y.base;

/**
 * A value for each node; y.util.Maps makes them.
 */
public interface NodeMap extends DataProvider
{
    void set(Object node, Object value);

    void setBool(Object node, boolean value);
}
