// Stand-in for the graph layout library's y.base.EdgeMap (no registry serves that library):
// written from the topology components' calls. Named in the README.
package y.base;

/**
 * A value for each edge; y.util.Maps makes them.
 */
public interface EdgeMap extends DataProvider
{
}
