// Stand-in for the graph layout library's y.layout.hierarchic.IncrementalHierarchicLayouter (no
// registry serves that library): written from the topology components' calls. Named in the README.
package y.layout.hierarchic;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.grouping.Grouping;
import y.layout.hierarchic.incremental.LayerConstraintFactory;

/**
 * A plain layered layout, laid out from scratch each time. Each node goes into the first layer
 * that its incoming edges and the layer constraints allow (edges that close a cycle are left out);
 * layers are columns from left to right, a node's place in its column follows the mean place of
 * its neighbours in the columns before. Nodes outside any group come first, top down; each group
 * is a band below them that holds its own nodes and then its inner groups, and gets a box around
 * them widened by its insets (Grouping's providers tell the groups). Edges run straight from centre
 * to centre. The other settings that callers make (layout mode, layering strategy, orthogonal
 * routing, edge grouping, recursive group layering) are taken and change nothing here.
 */
public class IncrementalHierarchicLayouter extends CanonicMultiStageLayouter
{
    private static final double LAYER_GAP = 60;
    private static final double NODE_GAP = 20;
    private static final Insets DEFAULT_INSETS = new Insets(10, 10, 10, 10);

    private final List<Node[]> sameLayer = new ArrayList<Node[]>();
    private final List<Node[]> below = new ArrayList<Node[]>();

    public void setLayoutMode(byte mode)
    {
    }

    public void setFromScratchLayeringStrategy(byte strategy)
    {
    }

    public void setOrthogonallyRouted(boolean orthogonallyRouted)
    {
    }

    public void setAutomaticEdgeGroupingEnabled(boolean enabled)
    {
    }

    public void setRecursiveGroupLayeringEnabled(boolean enabled)
    {
    }

    /**
     * The constraints added through the factory hold for this layouter's next layouts; a new
     * factory starts them anew.
     */
    public LayerConstraintFactory createLayerConstraintFactory(LayoutGraph graph)
    {
        sameLayer.clear();
        below.clear();
        return new LayerConstraintFactory()
        {
            public void addPlaceNodeInSameLayerConstraint(Node reference, Node node)
            {
                sameLayer.add(new Node[]{reference, node});
            }

            public void addPlaceNodeBelowConstraint(Node reference, Node node)
            {
                below.add(new Node[]{reference, node});
            }
        };
    }

    @Override
    protected void doLayoutCore(LayoutGraph graph, List<Node> nodes)
    {
        Set<Node> laidOut = new HashSet<Node>(nodes);
        Map<Node, Node> parents = new HashMap<Node, Node>();
        Map<Node, List<Node>> children = new LinkedHashMap<Node, List<Node>>();
        findGroups(graph, nodes, parents, children);

        List<Node> plain = new ArrayList<Node>();
        for (Node node : nodes)
        {
            if (!children.containsKey(node))
            {
                plain.add(node);
            }
        }
        Map<Node, List<Node>> neighbours = new HashMap<Node, List<Node>>();
        for (Node node : plain)
        {
            neighbours.put(node, new ArrayList<Node>());
        }
        List<Edge> edges = new ArrayList<Edge>();
        for (EdgeCursor cursor = graph.edges(); cursor.ok(); cursor.next())
        {
            Edge edge = cursor.edge();
            edges.add(edge);
            if (neighbours.containsKey(edge.source()) && neighbours.containsKey(edge.target()) && edge.source() != edge.target())
            {
                neighbours.get(edge.source()).add(edge.target());
                neighbours.get(edge.target()).add(edge.source());
            }
        }

        Map<Node, Integer> layers = assignLayers(plain);
        int layerCount = 0;
        for (int layer : layers.values())
        {
            layerCount = Math.max(layerCount, layer + 1);
        }
        final Map<Node, Integer> order = orderLayers(plain, layers, layerCount, neighbours);

        double[] layerLeft = new double[layerCount];
        double[] layerWidth = new double[layerCount];
        for (Node node : plain)
        {
            int layer = layers.get(node);
            layerWidth[layer] = Math.max(layerWidth[layer], graph.getWidth(node));
        }
        for (int layer = 1; layer < layerCount; layer++)
        {
            layerLeft[layer] = layerLeft[layer - 1] + layerWidth[layer - 1] + LAYER_GAP;
        }

        Band band = new Band(graph, layers, layerLeft, layerWidth, children);
        for (Node node : plain)
        {
            band.membersOf(parents.get(node)).add(node);
        }
        for (Node group : children.keySet())
        {
            band.groupsOf(parents.get(group)).add(group);
        }
        for (List<Node> members : band.members.values())
        {
            Collections.sort(members, new Comparator<Node>()
            {
                public int compare(Node a, Node b)
                {
                    return order.get(a) - order.get(b);
                }
            });
        }
        band.place(null, 0, graph.getDataProvider(Grouping.GROUP_NODE_INSETS_DPKEY));

        for (Edge edge : edges)
        {
            if (laidOut.contains(edge.source()) || laidOut.contains(edge.target()))
            {
                graph.setPath(edge, new YPointPath(Arrays.asList(center(graph, edge.source()), center(graph, edge.target()))));
            }
        }
    }

    private static YPoint center(LayoutGraph graph, Node node)
    {
        return new YPoint(graph.getX(node) + graph.getWidth(node) / 2, graph.getY(node) + graph.getHeight(node) / 2);
    }

    /**
     * A node lies in the group whose id its parent id names, when that node is laid out and marked
     * as a group; a parent that would close a loop is left out.
     */
    private static void findGroups(LayoutGraph graph, List<Node> nodes, Map<Node, Node> parents, Map<Node, List<Node>> children)
    {
        DataProvider groups = graph.getDataProvider(Grouping.GROUP_DPKEY);
        DataProvider ids = graph.getDataProvider(Grouping.NODE_ID_DPKEY);
        DataProvider parentIds = graph.getDataProvider(Grouping.PARENT_NODE_ID_DPKEY);
        if (groups == null || parentIds == null)
        {
            return;
        }
        Map<Object, Node> byId = new HashMap<Object, Node>();
        for (Node node : nodes)
        {
            byId.put(ids != null ? ids.get(node) : node, node);
        }
        for (Node node : nodes)
        {
            Object parentId = parentIds.get(node);
            Node parent = parentId != null ? byId.get(parentId) : null;
            if (parent == null || !groups.getBool(parent))
            {
                continue;
            }
            Node ancestor = parent;
            while (ancestor != null && ancestor != node)
            {
                ancestor = parents.get(ancestor);
            }
            if (ancestor == null)
            {
                parents.put(node, parent);
                if (!children.containsKey(parent))
                {
                    children.put(parent, new ArrayList<Node>());
                }
                children.get(parent).add(node);
            }
        }
    }

    /**
     * Layers from 0 on, with no empty layer between.
     */
    private Map<Node, Integer> assignLayers(List<Node> plain)
    {
        Set<Node> members = new HashSet<Node>(plain);
        final Map<Node, Node> representative = new HashMap<Node, Node>();
        for (Node node : plain)
        {
            representative.put(node, node);
        }
        for (Node[] pair : sameLayer)
        {
            if (members.contains(pair[0]) && members.contains(pair[1]))
            {
                representative.put(find(representative, pair[1]), find(representative, pair[0]));
            }
        }

        List<Node[]> arcs = new ArrayList<Node[]>();
        Set<Node> done = new HashSet<Node>();
        Set<Node> onPath = new HashSet<Node>();
        for (Node node : plain)
        {
            forwardEdges(node, members, done, onPath, arcs);
        }
        for (Node[] pair : below)
        {
            if (members.contains(pair[0]) && members.contains(pair[1]))
            {
                arcs.add(pair);
            }
        }

        Map<Node, Integer> level = new HashMap<Node, Integer>();
        for (Node node : plain)
        {
            level.put(find(representative, node), 0);
        }
        // at most one pass for each layer class: constraints that contradict the edges stop there
        for (int pass = 0; pass < level.size(); pass++)
        {
            boolean changed = false;
            for (Node[] arc : arcs)
            {
                Node from = find(representative, arc[0]);
                Node to = find(representative, arc[1]);
                if (from != to && level.get(to) < level.get(from) + 1)
                {
                    level.put(to, level.get(from) + 1);
                    changed = true;
                }
            }
            if (!changed)
            {
                break;
            }
        }

        List<Integer> used = new ArrayList<Integer>(new TreeSet<Integer>(level.values()));
        Map<Node, Integer> layers = new HashMap<Node, Integer>();
        for (Node node : plain)
        {
            layers.put(node, used.indexOf(level.get(find(representative, node))));
        }
        return layers;
    }

    private static Node find(Map<Node, Node> representative, Node node)
    {
        Node root = node;
        while (representative.get(root) != root)
        {
            root = representative.get(root);
        }
        return root;
    }

    /**
     * Depth first from the node: adds its edges to other members, but not those back to a node on
     * the current path, which would close a cycle.
     */
    private static void forwardEdges(Node node, Set<Node> members, Set<Node> done, Set<Node> onPath, List<Node[]> arcs)
    {
        if (!done.add(node))
        {
            return;
        }
        onPath.add(node);
        for (NodeCursor targets = node.successors(); targets.ok(); targets.next())
        {
            Node target = targets.node();
            if (members.contains(target) && !onPath.contains(target))
            {
                arcs.add(new Node[]{node, target});
                forwardEdges(target, members, done, onPath, arcs);
            }
        }
        onPath.remove(node);
    }

    /**
     * The place of each node in its layer: the first layer keeps the graph's order, a node of a
     * later layer goes by the mean place of its neighbours in earlier layers (its own place in the
     * graph's order when it has none).
     */
    private static Map<Node, Integer> orderLayers(List<Node> plain, Map<Node, Integer> layers, int layerCount,
                                                  Map<Node, List<Node>> neighbours)
    {
        List<List<Node>> byLayer = new ArrayList<List<Node>>();
        for (int layer = 0; layer < layerCount; layer++)
        {
            byLayer.add(new ArrayList<Node>());
        }
        for (Node node : plain)
        {
            byLayer.get(layers.get(node)).add(node);
        }
        Map<Node, Integer> order = new HashMap<Node, Integer>();
        for (int layer = 0; layer < layerCount; layer++)
        {
            List<Node> inLayer = byLayer.get(layer);
            final Map<Node, Double> key = new HashMap<Node, Double>();
            for (int i = 0; i < inLayer.size(); i++)
            {
                Node node = inLayer.get(i);
                double sum = 0;
                int count = 0;
                for (Node neighbour : neighbours.get(node))
                {
                    if (layers.get(neighbour) < layer)
                    {
                        sum += order.get(neighbour);
                        count++;
                    }
                }
                key.put(node, count > 0 ? sum / count : i);
            }
            Collections.sort(inLayer, new Comparator<Node>()
            {
                public int compare(Node a, Node b)
                {
                    return Double.compare(key.get(a), key.get(b));
                }
            });
            for (int i = 0; i < inLayer.size(); i++)
            {
                order.put(inLayer.get(i), i);
            }
        }
        return order;
    }

    /**
     * Places the nodes of a group (or of no group) and its inner groups in a band.
     */
    private static class Band
    {
        final LayoutGraph graph;
        final Map<Node, Integer> layers;
        final double[] layerLeft;
        final double[] layerWidth;
        final Map<Node, List<Node>> children;
        final Map<Node, List<Node>> members = new HashMap<Node, List<Node>>();
        final Map<Node, List<Node>> groups = new HashMap<Node, List<Node>>();

        Band(LayoutGraph graph, Map<Node, Integer> layers, double[] layerLeft, double[] layerWidth,
             Map<Node, List<Node>> children)
        {
            this.graph = graph;
            this.layers = layers;
            this.layerLeft = layerLeft;
            this.layerWidth = layerWidth;
            this.children = children;
        }

        List<Node> membersOf(Node group)
        {
            if (!members.containsKey(group))
            {
                members.put(group, new ArrayList<Node>());
            }
            return members.get(group);
        }

        List<Node> groupsOf(Node group)
        {
            if (!groups.containsKey(group))
            {
                groups.put(group, new ArrayList<Node>());
            }
            return groups.get(group);
        }

        /**
         * Places the band from the top down and returns its bottom.
         */
        double place(Node group, double top, DataProvider insetsProvider)
        {
            Insets insets = new Insets(0, 0, 0, 0);
            if (group != null)
            {
                Object given = insetsProvider != null ? insetsProvider.get(group) : null;
                insets = given instanceof Insets ? (Insets) given : DEFAULT_INSETS;
            }
            double contentTop = top + insets.top;
            double bottom = contentTop;
            double[] nextY = new double[layerLeft.length];
            Arrays.fill(nextY, contentTop);
            for (Node node : membersOf(group))
            {
                int layer = layers.get(node);
                double width = graph.getWidth(node);
                graph.setLocation(node, layerLeft[layer] + (layerWidth[layer] - width) / 2, nextY[layer]);
                bottom = Math.max(bottom, nextY[layer] + graph.getHeight(node));
                nextY[layer] += graph.getHeight(node) + NODE_GAP;
            }
            double y = membersOf(group).isEmpty() ? contentTop : bottom + NODE_GAP;
            for (Node inner : groupsOf(group))
            {
                bottom = place(inner, y, insetsProvider);
                y = bottom + NODE_GAP;
            }
            if (group == null)
            {
                return bottom;
            }
            double left = Double.MAX_VALUE;
            double right = -Double.MAX_VALUE;
            for (Node child : children.get(group))
            {
                left = Math.min(left, graph.getX(child));
                right = Math.max(right, graph.getX(child) + graph.getWidth(child));
            }
            graph.setLocation(group, left - insets.left, top);
            graph.setSize(group, right - left + insets.left + insets.right, bottom + insets.bottom - top);
            return bottom + insets.bottom;
        }
    }
}
