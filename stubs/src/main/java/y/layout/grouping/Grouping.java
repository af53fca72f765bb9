// Stand-in for the graph layout library's y.layout.grouping.Grouping (no registry serves that
// library): written from the topology components' calls. Named in the README.
package y.layout.grouping;

/**
 * Keys of the data providers that tell a layouter about group nodes: GROUP_DPKEY marks group
 * nodes (getBool), NODE_ID_DPKEY gives each node's id, PARENT_NODE_ID_DPKEY the id of the group a
 * node lies in, GROUP_NODE_INSETS_DPKEY a group's java.awt.Insets around its content.
 */
public class Grouping
{
    public static final Object GROUP_DPKEY = "y.layout.grouping.Grouping.GROUP_DPKEY";
    public static final Object NODE_ID_DPKEY = "y.layout.grouping.Grouping.NODE_ID_DPKEY";
    public static final Object PARENT_NODE_ID_DPKEY = "y.layout.grouping.Grouping.PARENT_NODE_ID_DPKEY";
    public static final Object GROUP_NODE_INSETS_DPKEY = "y.layout.grouping.Grouping.GROUP_NODE_INSETS_DPKEY";

    private Grouping()
    {
    }
}
