// Stand-in for the graph layout library's y.layout.Layouter (no registry serves that library):
// written from the topology components' calls. Named in the README.
package y.layout;

/**
 * Places the nodes and routes the edges of a LayoutGraph.
 */
public interface Layouter
{
    /**
     * The key of a graph's data provider that tells, by getBool, which nodes a layouter with its
     * subgraph layouter enabled lays out.
     */
    Object SELECTED_NODES = "y.layout.Layouter.SELECTED_NODES";

    void doLayout(LayoutGraph graph);
}
