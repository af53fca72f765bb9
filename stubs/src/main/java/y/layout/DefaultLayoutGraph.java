// Stand-in for the graph layout library's y.layout.DefaultLayoutGraph (no registry serves that
// library): written from the topology components' calls. Named in the README.
package y.layout;

/**
 * The LayoutGraph that callers create.
 */
public class DefaultLayoutGraph extends LayoutGraph
{
}
