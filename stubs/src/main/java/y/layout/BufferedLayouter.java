// Stand-in for the graph layout library's y.layout.BufferedLayouter (no registry serves that
// library): written from the topology components' calls. Named in the README.
package y.layout;

/**
 * Runs its core layouter on the graph.
 */
public class BufferedLayouter implements Layouter
{
    private final Layouter core;

    public BufferedLayouter(Layouter core)
    {
        this.core = core;
    }

    public void doLayout(LayoutGraph graph)
    {
        core.doLayout(graph);
    }
}
