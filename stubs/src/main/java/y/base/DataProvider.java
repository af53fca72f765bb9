// Stand-in for the graph layout library's y.base.DataProvider (no registry serves that library):
// written from the topology components' calls. Named in the README.
package y.base;

/**
 * Values that a graph holds for its nodes or edges under a key (see Graph.addDataProvider).
 */
public interface DataProvider
{
    Object get(Object key);

    /** False where no value is held. */
    boolean getBool(Object key);
}
