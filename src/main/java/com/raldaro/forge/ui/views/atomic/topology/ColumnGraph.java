/*
 * Keeps a yFiles LayoutGraph whose nodes carry ColumnNode data, and lays those nodes out so that
 * each column of the builder's data becomes one ordered layer. buildGraph registers the grouping
 * data providers and then creates the ColumnGraphBuilder, which receives this graph. Through
 * calcDimensions, the graph sizes every node and runs the hierarchic layout under the layer
 * constraints. It then shifts the result to the origin and derives the horizontal span of every
 * column, including the automatic columns it creates. buildGraph has to run before calcDimensions,
 * because layout reads the builder's column, group and automatic data through graphBuilder.
 */
package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.Writable;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.BufferedLayouter;
import y.layout.CanonicMultiStageLayouter;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.MinNodeSizeStage;
import y.layout.grouping.Grouping;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.layout.hierarchic.incremental.LayerConstraintFactory;
import y.util.Maps;

public class ColumnGraph
{
    protected LayoutGraph graph;
    /**
     * Registered under the key "nodes" so the layout graph exposes each node's ColumnNode.
     */
    protected final NodeMap nodeMap;
    /**
     * Maps builder data objects to their nodes; every lookup checks both containsKey and a
     * non-null node before using the result.
     */
    protected final Map<Object, Node> dataNodeMap = new HashMap<Object, Node>();
    protected List<Object> allData = new ArrayList<Object>();
    protected final Map<Integer,Node> idNodeMap = new HashMap<Integer, Node>();
    protected ColumnGraphBuilder graphBuilder;

    /**
     * Iteration order equals the order of the list built in whereAreMyColumns.
     */
    protected Map<String, ColumnPosition> columnPositions = new LinkedHashMap<String, ColumnPosition>();
    
    /**
     * This and the next three maps are registered under the yFiles Grouping keys in buildGraph.
     * That method also replaces the three instances created here.
     */
    protected NodeMap groupNodesMap;
    protected NodeMap nodeIDsMap = Maps.createHashedNodeMap();
    protected NodeMap parentNodeIDsMap = Maps.createHashedNodeMap();
    protected NodeMap groupNodeInsets = Maps.createHashedNodeMap();

    protected EdgeMap groupedEdgeMap = Maps.createEdgeMap(new HashMap());
   
    /**
     * Counter behind getNextId; pre-increment makes the first id 1, then 2, and so on.
     */
    private int id;

    public ColumnGraph()
    {
        graph = new DefaultLayoutGraph();
        nodeMap = Maps.createHashedNodeMap();
        graph.addDataProvider("nodes", nodeMap);
    }

    protected ColumnGraphBuilder getGraphBuilder()
    {
        return graphBuilder;
    }

    public LayoutGraph getGraph()
    {
        return graph;
    }

    protected void setNodeData(Node node, ColumnNode nodeData)
    {
        nodeMap.set(node, nodeData);
    }

    protected void cacheNodeById(int nodeId, Node node)
    {
        idNodeMap.put(nodeId, node);
    }

    protected int getNextId()
    {
        return ++id;
    }

    public ColumnNode getNodeData(Node node)
    {
        return (ColumnNode)nodeMap.get(node);
    }

    /**
     * Fresh grouping maps are created and registered before the builder is constructed, so they
     * are already in place when it receives this graph.
     */
    protected void buildGraph(ColumnTopology topology, List<Writable> allNodes, List<String> tags)
    {

        groupNodesMap = graph.createNodeMap();
        nodeIDsMap = Maps.createHashedNodeMap();
        parentNodeIDsMap = Maps.createHashedNodeMap();
        groupNodeInsets = Maps.createHashedNodeMap();

        graph.addDataProvider(Grouping.GROUP_DPKEY, groupNodesMap);
        graph.addDataProvider(Grouping.NODE_ID_DPKEY, nodeIDsMap);
        graph.addDataProvider(Grouping.PARENT_NODE_ID_DPKEY, parentNodeIDsMap);
        graph.addDataProvider(Grouping.GROUP_NODE_INSETS_DPKEY, groupNodeInsets);

        graphBuilder = new ColumnGraphBuilder(topology, this, allNodes, tags);
    }

    /**
     * Example: a layout box at (10.6, 3.2) of size 100.9 x 50.4 gives x 11 and y 3 by rounding.
     * Width 100 and height 50 come from truncating casts, and the fixed 20 added to height makes
     * the result (11, 3, 100, 70).
     */
    public Rectangle getBoundingBox()
    {
        Rectangle2D boundingBox = LayoutTool.getBoundingBox(graph, graph.nodes(), graph.edges());

        // bounding box doesn't take into account node outline thickness
        // adding thickness padding to width and height
        float lineThicknessPadding = 0; // TODO: find a way to get shape and line thickness.
        double bbWidth = boundingBox.getWidth() + lineThicknessPadding;
        double bbHeight = boundingBox.getHeight() + lineThicknessPadding;

        Rectangle2D roundedBox = new Rectangle((int) Math.round(boundingBox.getX()),
                (int)Math.round(boundingBox.getY()), (int)bbWidth, (int)bbHeight);

        // Add a fixed padding to the height
        double paddedHeight = roundedBox.getHeight() + 14 + 6;
        return new Rectangle((int) Math.round(roundedBox.getX()), (int)Math.round(roundedBox.getY()), (int)Math.round(roundedBox.getWidth()), (int)paddedHeight);
    }

    /**
     * First-time layout, so doLayout registers the selected-nodes provider.
     */
    protected void calcDimensions()
    {
        CanonicMultiStageLayouter layouter = getLayeredLayouter();
        doLayout(layouter, false);
    }
    
    private void doLayout(CanonicMultiStageLayouter layouter, boolean relayout)
    {

        // Nodes are sized first so the layouter places them with their real sizes.
        calAndSetSize();
        Node[] nodeArray = graph.getNodeArray();
        // Flags are stored at each node's position in getNodeArray, because createIndexNodeMap
        // looks values up by node index.
        boolean[] displayedIndices = new boolean[nodeArray.length];

        for(int i = 0; i < nodeArray.length; i++)
        {
            // If it's a displayed node, put an index of true in the array. If it's not, put a false
            // (by default, all boolean array values are false)
            if(getNodeData(nodeArray[i]).isDisplayed())
            {
                displayedIndices[i] = true;
            }
        }

        // Now create a NodeMap from the boolean array of displayed node indices
        NodeMap subGraphMap = Maps.createIndexNodeMap(displayedIndices);

        // Enable the subgraph layouting stuff in the layouter
        layouter.setSubgraphLayouterEnabled(true);

        // Add the node map to the graph as the selected nodes dataprovider.
        // Leave the provider off if it is a re-layout.
        if(!relayout)
        {
            graph.addDataProvider(Layouter.SELECTED_NODES, subGraphMap);
        }

        layouter.setLayoutOrientation((byte) 1);
        // MinNodeSizeStage keeps every node at least 1 x 1 during layout. BufferedLayouter runs
        // the layout on a copy and writes the result back to graph.
        MinNodeSizeStage minNodeSizeLayouter = new MinNodeSizeStage(layouter, 1, 1);
        BufferedLayouter bl = new BufferedLayouter(minNodeSizeLayouter);
        bl.doLayout(graph);

        // Now move the entire graph so that the top left of its bounding box aligns with the canvas border
        Rectangle2D bb = LayoutTool.getBoundingBox(graph, graph.nodes(), graph.edges());
        double boundingBoxTop = bb.getY();
        double boundingBoxLeft = bb.getX();

        // Example: a box whose top-left is (-40, 15) moves every node and edge by (+40, -15), so
        // the drawing starts at (0, 0).
        if (boundingBoxTop != 0 || boundingBoxLeft != 0)
        {
            LayoutTool.moveNodes(graph, graph.nodes(), -boundingBoxLeft, -boundingBoxTop);
            LayoutTool.moveEdges(graph, graph.edges(), -boundingBoxLeft, -boundingBoxTop);
        }
        
        LayoutTool.clipEdgesOnBB(graph);

        // Column positions are measured only after the shift, so they use the origin-aligned
        // coordinates.
        whereAreMyColumns();
        graphBuilder.spanGroupColumns();
    }

    /**
     * For every named column, the span runs from its leftmost node x to its rightmost node end. If
     * none of a column's objects has a node, leftest stays Integer.MAX_VALUE, rightest stays
     * Integer.MIN_VALUE, and width wraps to 1.
     */
    protected void whereAreMyColumns()
    {
        List<ColumnPosition> buildColumnPositions = new ArrayList<ColumnPosition>();

        for(String columnId : graphBuilder.columnDataMap.keySet())
        {
            List<Object> columnData = graphBuilder.columnDataMap.get(columnId);
            if(columnData != null)
            {
                int leftest = Integer.MAX_VALUE;
                int rightest = Integer.MIN_VALUE;
                for(Object obj : columnData)
                {
                    boolean containsKey = dataNodeMap.containsKey(obj);
                    Node node = dataNodeMap.get(obj);
                    if(containsKey && node != null)
                    {
                        int nodeX = getX(node);
                        int nodeWidth = getWidth(node);
                        leftest = Math.min(nodeX, leftest);
                        rightest = Math.max(nodeX+nodeWidth, rightest);
                    }
                }
                int width = rightest-leftest;
                buildColumnPositions.add(new ColumnPosition(columnId, leftest, width, width, 0));
            }
        }

        // Each automatic node goes into the first column, in list order, that holds it or overlaps
        // it; the scan stops at the first column starting past the node's end. Example: with a
        // column at x 100 and width 50, a node at 130 of width 40 widens it to width 70. A node at
        // 10 of width 40 stops the scan at index 0, so a new column is inserted there. A node to
        // the right of every column is appended.
        int newColumnIndex = 1;
        for(Object obj : graphBuilder.automaticColumnData)
        {
            boolean containsKey = dataNodeMap.containsKey(obj);
            Node node = dataNodeMap.get(obj);
            if(containsKey && node != null)
            {
                int nodeX = getX(node);
                int nodeWidth = getWidth(node);
                int nodeEnd = nodeX+nodeWidth;
                ColumnPosition found = null;

                int colIndex = 0;
                for(ColumnPosition columnPos : buildColumnPositions)
                {
                    int colX = columnPos.getX();
                    int colEnd = colX + columnPos.getWidth();
                    if(nodeX >= colX && nodeEnd <= colEnd)
                    {
                        // fits entirely within - put it in
                        found = columnPos;
                        break;
                    }
                    else if ((nodeX <= colX && nodeEnd >= colX) || (nodeEnd >= colEnd && nodeX <= colEnd))
                    {
                        // left edge overlaps us OR right edge overlaps us but not entirely within
                        // grow that guy out and put it in
                        int newX = Math.min(nodeX, colX);
                        int newEnd = Math.max(nodeEnd, colEnd);
                        int newWidth = newEnd-newX;
                        columnPos.setX(newX);
                        columnPos.setWidth(newWidth);
                        columnPos.setOrigWidth(newWidth);
                        found = columnPos;
                        break;
                    }
                    else if (nodeEnd < colX)
                    {
                        // we're not going to find anything to put this in!
                        break;
                    }
                    colIndex++;
                }

                if(found != null)
                {
                    graphBuilder.nodeToColumn.put(node, found.getId());
                }
                else
                {
                    // need to make a new column pos
                    String newColId = "a"+newColumnIndex;
                    ColumnPosition newColPos = new ColumnPosition(newColId, nodeX, nodeWidth, nodeWidth, 0);
                    buildColumnPositions.add(colIndex, newColPos);
                    graphBuilder.nodeToColumn.put(node, newColId);
                    newColumnIndex++;
                }
            }
        }

         // Rebuilt on every call, replacing the previous column map.
         columnPositions = new LinkedHashMap<String, ColumnPosition>();
       
        for(ColumnPosition colPos : buildColumnPositions)
        {
            columnPositions.put(colPos.getId(), colPos);
        }
    }

    /**
     * Sizes each data object that has a node through ColumnNode.calcAllSizes: named columns first,
     * then groups, then automatic data. Objects without a node are skipped.
     */
    protected void calAndSetSize()
    {
        for(String columnId : graphBuilder.columnDataMap.keySet())
        {
            List<Object> columnData = graphBuilder.columnDataMap.get(columnId);
            if(columnData != null)
            {
                calcAndSetSizeForObjList(columnData);
            }
        }

        calcAndSetSizeForObjList(graphBuilder.groupData);
        calcAndSetSizeForObjList(graphBuilder.automaticColumnData);
    }

    private void calcAndSetSizeForObjList(List<Object> objList)
    {
        for(Object obj : objList)
        {
            boolean containsKey = dataNodeMap.containsKey(obj);
            Node target = dataNodeMap.get(obj);
            if(containsKey && target != null)
            {
                ColumnNode.calcAllSizes(this, target);
            }
        }
    }

    /**
     * The constraint factory is bound to graph and filled before the layouter is returned, so the
     * constraints are in place when the layout runs.
     */
    private CanonicMultiStageLayouter getLayeredLayouter()
    {
        IncrementalHierarchicLayouter ihLayouter = new IncrementalHierarchicLayouter();
        ihLayouter.setLayoutMode((byte) 1);
        ihLayouter.setFromScratchLayeringStrategy((byte) 1);
        ihLayouter.setLayoutOrientation((byte) 1);
        ihLayouter.setOrthogonallyRouted(false);
        ihLayouter.setAutomaticEdgeGroupingEnabled(true);
        ihLayouter.setRecursiveGroupLayeringEnabled(false);
        LayerConstraintFactory lcf = ihLayouter.createLayerConstraintFactory(graph);
        createExplicitLayerConstraints(lcf);
        return ihLayouter;
    }

    /**
     * Chains the columns in columnDataMap key order. A column's first node is placed below the
     * last node of the previous column, and each further node shares a layer with the node before
     * it. Null objects and objects without a node are skipped. A non-empty column with no node
     * found resets the chain, so the next column gets no placement-below constraint.
     */
    private void createExplicitLayerConstraints(LayerConstraintFactory cf)
    {
        Node nodeInPreviousLayer = null;
        int layerIndex = 0;

        for(String layerId : graphBuilder.columnDataMap.keySet())
        {
            List<Object> layer = graphBuilder.columnDataMap.get(layerId);
            if(layer != null && !layer.isEmpty())
            {
                Node nodeInCurrentLayer = null;
                for(Object obj : layer)
                {
                    if(obj == null)
                    {
                        continue;
                    }

                    Node node = dataNodeMap.get(obj);
                    if(node == null)
                    {
                        continue;
                    }
                    if(nodeInCurrentLayer != null)
                    {
                        cf.addPlaceNodeInSameLayerConstraint(nodeInCurrentLayer, node);
                    }
                    else if(nodeInPreviousLayer != null)
                    {
                        cf.addPlaceNodeBelowConstraint(nodeInPreviousLayer, node);
                    }

                    nodeInCurrentLayer = node;
                }

                nodeInPreviousLayer = nodeInCurrentLayer;
                layerIndex++;
            }
        }
    }

    /**
     * Layout coordinates are doubles; this and the other getters round to the nearest int.
     */
    public int getX(Node node)
    {
        return (int) Math.round(graph.getX(node));
    }

    public int getY(Node node)
    {
        return (int)Math.round(graph.getY(node));
    }

    /**
     * Keeps the node's current x and sets only its y.
     */
    public void setY(Node node, int y)
    {
        YPoint location = graph.getLocation(node);
        graph.setLocation(node, location.x, y);
    }

    public int getWidth(Node node)
    {
        return (int)Math.round(graph.getWidth(node));
    }

    public int getHeight(Node node)
    {
        return (int)Math.round(graph.getHeight(node));
    }

    public int getBottom(Node node)
    {
        return getY(node) + getHeight(node);
    }

    protected boolean isGroupedEdge(Edge edge)
    {
        return groupedEdgeMap.getBool(edge);
    }

    protected boolean isGroupNode(Node node)
    {
        return getNodeData(node).isGroupNode;
    }

    /**
     * Returns the same isGroupNode flag that isGroupNode returns.
     */
    protected boolean isTopLevelGroupNode(Node node)
    {
        if(!getNodeData(node).isGroupNode)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Horizontal span of one column. whereAreMyColumns creates each span with origWidth equal to
     * width and expand 0, and when it widens a column it updates x, width and origWidth together.
     */
    public static class ColumnPosition
    {
        private String id;
        private int x;
        private int width;
        private int origWidth;
        private int expand;

        public ColumnPosition(String id, int x, int width, int origWidth, int expand)
        {

            this.id = id;
            this.x = x;
            this.width = width;
            this.origWidth = origWidth;
            this.expand = expand;
        }

        public String getId()
        {
            return id;
        }

        public void setX(int x)
        {
            this.x = x;
        }

        public int getX()
        {
            return x;
        }

        public int getWidth()
        {
            return width;
        }

        public void setWidth(int width)
        {
            this.width = width;
        }

        public int getOrigWidth()
        {
            return origWidth;
        }

        public void setOrigWidth(int origWidth)
        {
            this.origWidth = origWidth;
        }

        public int getExpand()
        {
            return expand;
        }

        public void setExpand(int expand)
        {
            this.expand = expand;
        }
    }
}
