/*
 * Column-based topology view that builds a ColumnGraph from the base class's nodes and tags. It
 * turns the graph's layout into nested maps for the client: columns, nodes, edge paths and styles,
 * and navigator and zoom settings. It can also export the same layout as a one-page PDF. Selection
 * works in both directions: the action handlers map client ids to graph nodes and either set the
 * shared selection model or fire an edge's "selected" event, while a listener on that model fires
 * the selected node's association event. The action handlers and exportPDF read colGraph without a
 * null check, so buildGraph has to run before them.
 */
package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.ColorUtils;
import com.raldaro.forge.ui.views.associations.AssociationInstance;
import com.raldaro.forge.ui.views.atomic.topology.pdf.NodeFrame;
import com.raldaro.wcf.jclass.sreport.JCDocument;
import com.raldaro.wcf.jclass.sreport.JCFlow;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCPage;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;

/**
 * Column topology view.
 */
public class ColumnTopology extends BaseTopology implements Container {
    /**
     * Used here only to log a failure while flushing or closing the PDF output stream.
     */
    private final static Log LOG = LogFactory.getLog(ColumnTopology.class);

    /**
     * Replaced on every buildGraph call and null until the first one; getViewData returns null in
     * that case.
     */
    private ColumnGraph colGraph;

    /**
     * The zoom settings stay null until a Number is set, and they are sent to the client as they
     * are, null included.
     */
    private Number zoomValue;
    private Number zoomMax;
    private Number zoomMin;

    /**
     * The navigation flags start as false and are copied into the "navigator" section of the view
     * data.
     */
    private boolean pannable;
    private boolean zoomable;
    private boolean navigatorPannable;

    /**
     * Child views keyed by cell id; buildGraph suspends and clears every one of them before it
     * rebuilds the graph.
     */
    private final Map<String, View> children = new HashMap<String, View>();

    /**
     * The listener is registered on the selection model inherited from the base class, so any
     * write of "selectedItem", from this class or elsewhere, can fire the matching node's
     * association event.
     */
    public ColumnTopology(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
        nodeListener = new NodeListener();
        singleNodeSelectionModel.addListener("propertyChanged", nodeListener);
    }

    @Override
    public void repaintAll() {
        // Repaints this view first, then asks each child view to repaint itself and its own
        // children.
        repaint();
        for (View child : children.values()) {
            child.repaintAll();
        }
    }

    protected void addChild(@NotNull String childId, @NotNull View childView) {
        children.put(childId, childView);
    }

    protected void removeChild(@NotNull String childId) {
        children.remove(childId);
    }

    @Override
    @Nullable
    public View getChild(@NotNull String childId) {
        return children.get(childId);
    }

    @ActionHandler
    public void setSelectedNode(@NotNull Map<String, ?> args) {
        // The "node" argument must be a String holding a decimal integer; if it is missing or not
        // numeric, Integer.parseInt throws NumberFormatException.
        int nodeId = Integer.parseInt((String) args.get("node"));
        Node selectedNode = colGraph.idNodeMap.get(nodeId);
        if (selectedNode != null) {
            ColumnNode nodeData = colGraph.getNodeData(selectedNode);
            if (nodeData != null) {
                // Writing "selectedItem" causes NodeListener to emit "selected" on the node's
                // association instance.
                singleNodeSelectionModel.set("selectedItem", nodeData.getData());
                return;
            }
        }
        // Reached when the id matches no node or the node has no data, so the selection is cleared
        // instead of left pointing at the old item.
        singleNodeSelectionModel.set("selectedItem", null);
    }

    @ActionHandler
    public void setSelectedEdge(@NotNull Map<Object, ?> args) {
        // Both endpoint ids are needed, and they are parsed as integers in the same way as in
        // setSelectedNode.
        String fromNodeId = (String) args.get("from");
        String toNodeId = (String) args.get("to");
        if (fromNodeId == null || toNodeId == null) {
            return;
        }
        Node fromNode = colGraph.idNodeMap.get(Integer.parseInt(fromNodeId));
        Node toNode = colGraph.idNodeMap.get(Integer.parseInt(toNodeId));
        // An unknown source id ends the call without a result; a missing edge or a missing
        // association instance also emits nothing.
        if (fromNode == null) {
            return;
        }
        Edge edge = fromNode.getEdgeTo(toNode);
        if (edge != null) {
            // This is the same association instance that supplies the edge's colour, thickness and
            // end styles in getViewData; it emits "selected" with the owning container.
            AssociationInstance edgeAssnInstance = colGraph.graphBuilder.getEdgesLookup().getStates(edge);
            if (edgeAssnInstance != null) {
                edgeAssnInstance.emitEvent("selected", this.container);
            }
        }
    }

    public void setZoomValue(@Nullable Object zoomValue) {
        // The value is stored only when it differs from the current one and is a Number. Setting
        // 1.5 twice repaints once. Integer 2 and Double 2.0 are not equal, so switching between
        // them repaints. A String or null is ignored, so zoom can never be reset to null here.
        if ((this.zoomValue == null ? zoomValue != null : !this.zoomValue.equals(zoomValue)) && zoomValue instanceof Number) {
            this.zoomValue = (Number) zoomValue;
            repaint();
        }
    }

    public void setZoomMin(@Nullable Object zoomMin) {
        // Follows the same change-and-type rule as setZoomValue.
        if ((this.zoomMin == null ? zoomMin != null : !this.zoomMin.equals(zoomMin)) && zoomMin instanceof Number) {
            this.zoomMin = (Number) zoomMin;
            repaint();
        }
    }

    public void setZoomMax(@Nullable Object zoomMax) {
        // Follows the same change-and-type rule as setZoomValue.
        if ((this.zoomMax == null ? zoomMax != null : !this.zoomMax.equals(zoomMax)) && zoomMax instanceof Number) {
            this.zoomMax = (Number) zoomMax;
            repaint();
        }
    }

    public void setPannable(@Nullable Object pannable) {
        // Values that are not Boolean, including null, are ignored, and a repaint happens only
        // when the flag actually flips.
        if (pannable instanceof Boolean) {
            boolean newPannable = (boolean) (Boolean) pannable;
            if (newPannable != this.pannable) {
                this.pannable = newPannable;
                repaint();
            }
        }
    }

    public void setZoomable(@Nullable Object zoomable) {
        // Follows the same Boolean-only, repaint-on-change rule as setPannable.
        if (zoomable instanceof Boolean) {
            boolean newZoomable = (boolean) (Boolean) zoomable;
            if (newZoomable != this.zoomable) {
                this.zoomable = newZoomable;
                repaint();
            }
        }
    }

    public void setNavigatorPannable(@Nullable Object pannable) {
        // Despite the parameter name, this updates navigatorPannable, not pannable; the rules
        // match setPannable.
        if (pannable instanceof Boolean) {
            boolean newPannable = (boolean) (Boolean) pannable;
            if (newPannable != this.navigatorPannable) {
                this.navigatorPannable = newPannable;
                repaint();
            }
        }
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        // Sends the six view-specific property names to the typed setters, which check the type;
        // every other property goes to the base class.
        if ("pannable".equals(propertyName)) {
            setPannable(value);
        } else if ("zoomable".equals(propertyName)) {
            setZoomable(value);
        } else if ("navigatorPannable".equals(propertyName)) {
            setNavigatorPannable(value);
        } else if ("zoomValue".equals(propertyName)) {
            setZoomValue(value);
        } else if ("zoomMin".equals(propertyName)) {
            setZoomMin(value);
        } else if ("zoomMax".equals(propertyName)) {
            setZoomMax(value);
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        // The string "ColumnTopology" names the client-side widget type in the spec.
        return buildClientSpec("ColumnTopology");
    }

    @Override
    @Nullable
    protected Object getViewData() {
        // Returns null before the first buildGraph or when the graph has no builder, so the client
        // gets no graph data.
        if (colGraph == null) {
            return null;
        }

        ColumnGraphBuilder tgb = colGraph.getGraphBuilder();
        if (tgb == null) {
            return null;
        }
        // Group nodes are tidied before calcDimensions, so the bounding box and node coordinates
        // read below include the adjusted group positions.
        tgb.tidyGroupNodes(); // align group nodes as best we can
        colGraph.calcDimensions();

        // create the graph data
        Map<String, Object> data = new HashMap<String, Object>();
        // The overall width and height come from the bounding box computed just above.
        Rectangle box = colGraph.getBoundingBox();
        data.put("width", box.getWidth());
        data.put("height", box.getHeight());

        List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
        // One entry per column with its id, x origin and width, in the iteration order of
        // columnPositions' key set; group nodes order their spanned columns by that same key set.
        for (String columnId : colGraph.columnPositions.keySet()) {
            ColumnGraph.ColumnPosition colPos = colGraph.columnPositions.get(columnId);
            Map<String, Object> oneColumnData = new HashMap<String, Object>();
            oneColumnData.put("id", columnId);
            oneColumnData.put("origX", colPos.getX());
            oneColumnData.put("origW", colPos.getWidth());
            columns.add(oneColumnData);
        }
        data.put("columns", columns);

        List<Object> nodes = new ArrayList<Object>();
        Map<Object, Node> dataNodeMap = colGraph.dataNodeMap;
        // Each node in dataNodeMap becomes one entry holding its id, top-left location, layout
        // size and any optional view, label, column and edge data.
        for (Node node : dataNodeMap.values()) {
            ColumnNode nodeInfo = colGraph.getNodeData(node);
            View nodeView = nodeInfo.view;
            int nodeX = colGraph.getX(node);
            int nodeY = colGraph.getY(node);

            Map<String, Object> nodeData = new HashMap<String, Object>();
            nodeData.put("id", nodeInfo.getId());
            Map<String, Object> locData = new HashMap<String, Object>();
            locData.put("left", nodeX);
            locData.put("top", nodeY);
            nodeData.put("width", colGraph.getWidth(node));
            nodeData.put("height", colGraph.getHeight(node));
            nodeData.put("location", locData);
            // Only nodes that have a view get the nested client spec, together with the view's own
            // width and height, which are kept apart from the node's layout width and height.
            if (nodeView != null) {
                nodeData.put("view", nodeView.getClientSpec());
                nodeData.put("viewWidth", nodeInfo.viewWidth);
                nodeData.put("viewHeight", nodeInfo.viewHeight);

            }
            String label = nodeInfo.getLabel();
            // An empty label is left out in the same way as a null one.
            if (label != null && !label.isEmpty()) {
                nodeData.put("viewLabel", label);
            }
            // Group nodes get the isGroup flag, their spanned columns and the second palette
            // colour passed through applyAlphaToColor with 25. Ordinary nodes get their single
            // column from nodeToColumn and the first palette colour unchanged.
            if (nodeInfo.isGroupNode) {
                nodeData.put("isGroup", true);
                if (nodeInfo.spannedColumns != null) {
                    // The spanned columns are put in the same order as the column key set before
                    // they are sent.
                    nodeInfo.orderSpannedColumns(colGraph.columnPositions.keySet());
                    nodeData.put("columns", nodeInfo.spannedColumns);
                }
                nodeData.put("thumbnailColor", ColorUtils.toRGBColorString(ColorUtils.applyAlphaToColor(ColorUtils.COLORS[1], 25)));
            } else {
                nodeData.put("column", tgb.nodeToColumn.get(node));
                nodeData.put("thumbnailColor", ColorUtils.toRGBColorString(ColorUtils.COLORS[0]));
            }

            // Nodes with no outgoing edges get no "edges" key at all. The successors are copied
            // into a list before the edges are walked.
            if (node.outDegree() != 0) {
                List<Node> childrenList = new ArrayList<Node>();
                for (Node child : iterable(node.successors())) {
                    childrenList.add(child);
                }
                List<Object> edgeDataList = new ArrayList<Object>();
                for (Node child : childrenList) {
                    boolean drawEdge = true;
                    Edge edge = node.getEdgeTo(child);
                    // Edges reported by isGroupedEdge are skipped. A node whose successors are all
                    // grouped still gets an empty "edges" list.
                    if (colGraph.isGroupedEdge(edge))
                        drawEdge = false;
                    if (drawEdge) {
                        Map<String, Object> edgeData = new HashMap<String, Object>();
                        List<Object> pathPoints = new ArrayList<Object>();

                        // The layout's point path for the edge becomes an ordered list of x/y
                        // maps, from source to target as the cursor yields them.
                        YPointPath nodePath = colGraph.getGraph().getPath(edge);
                        YPointCursor pc = nodePath.points();
                        while (pc.ok()) {
                            Map<String, Object> pointData = new HashMap<String, Object>();
                            YPoint yp = pc.point();
                            pointData.put("x", yp.x);
                            pointData.put("y", yp.y);
                            pathPoints.add(pointData);
                            pc.next();
                        }
                        edgeData.put("path", pathPoints);

                        ColumnNode dataForTargetNode = colGraph.getNodeData(child);
                        // The target is named by its node id as a string, together with the
                        // target's column, so the client can match it with the node entries.
                        String targetNodeId = String.valueOf(dataForTargetNode.getId());
                        edgeData.put("target", targetNodeId);
                        edgeData.put("column", tgb.nodeToColumn.get(child));

                        // Each style attribute is read from the edge's association instance when
                        // there is one and falls back to a default otherwise: black for colour,
                        // ColumnEdgesLookup's defaults for the rest. An edge whose association
                        // sets only "color" to red is sent as red with the default thickness and
                        // end styles.
                        AssociationInstance stateGroup = tgb.getEdgesLookup().getStates(edge);

                        Color edgeColor = null;
                        if (stateGroup != null) {
                            edgeColor = (Color) stateGroup.get("color");
                        }
                        edgeData.put("color", ColorUtils.toRGBColorString(edgeColor != null ? edgeColor : Color.black));

                        Thickness edgeThickness = null;
                        if (stateGroup != null) {
                            Structure thicknessObj = (Structure) stateGroup.get("thickness");
                            if (thicknessObj != null)
                                edgeThickness = Thickness.valueOf(thicknessObj);
                        }
                        if (edgeThickness == null)
                            edgeThickness = ColumnEdgesLookup.getDefaultThickness();
                        EndStyle edgeFromEnd = null;
                        if (stateGroup != null) {
                            Structure endObj = (Structure) stateGroup.get("fromEndStyle");
                            if (endObj != null)
                                edgeFromEnd = EndStyle.valueOf(endObj);
                        }
                        if (edgeFromEnd == null)
                            edgeFromEnd = ColumnEdgesLookup.getDefaultFromEndStyle();
                        EndStyle edgeToEnd = null;
                        if (stateGroup != null) {
                            Structure endObj = (Structure) stateGroup.get("toEndStyle");
                            if (endObj != null)
                                edgeToEnd = EndStyle.valueOf(endObj);
                        }
                        if (edgeToEnd == null)
                            edgeToEnd = ColumnEdgesLookup.getDefaultToEndStyle();

                        // Thickness and end styles are sent as enum constant names, so the client
                        // has to recognise those names.
                        edgeData.put("thickness", edgeThickness.name());
                        edgeData.put("fromEnd", edgeFromEnd.name());
                        edgeData.put("toEnd", edgeToEnd.name());

                        edgeDataList.add(edgeData);
                    }
                    // The same list is stored again on every pass, so once the loop ends the entry
                    // holds every edge that was drawn.
                    nodeData.put("edges", edgeDataList);
                }
            }
            nodes.add(nodeData);
        }
        data.put("nodes", nodes);

        Map<String, Object> navData = new HashMap<String, Object>();
        // The current navigation flags and zoom settings are sent as they are; any zoom value
        // never set is null.
        navData.put("pannable", pannable);
        navData.put("zoomable", zoomable);
        navData.put("navigatorPannable", navigatorPannable);
        data.put("navigator", navData);

        Map<String, Object> zoomData = new HashMap<String, Object>();
        zoomData.put("min", zoomMin);
        zoomData.put("max", zoomMax);
        zoomData.put("value", zoomValue);
        data.put("zoom", zoomData);

        return data;
    }

    @Override
    protected void buildGraph() {
        // suspend all child views
        suspendAll(children.values());
        // clear old views
        children.clear();

        // A new graph is built from the base class's allNodes and tags each time; the old child
        // views were suspended and cleared just above, before their graph is dropped.
        colGraph = new ColumnGraph();
        colGraph.buildGraph(this, allNodes, tags);

        // Gives the selection model a two-way map from consecutive integers to data objects in
        // allData order; three items a, b, c become 0→a, 1→b, 2→c. If the same object appears
        // twice, the bidi map keeps only its later index.
        BidiMap map = new DualHashBidiMap();
        int counter = 0;
        for (Object o : colGraph.allData) {
            map.put(counter, o);
            counter++;
        }
        singleNodeSelectionModel.setData(map);
    }

    /**
     * Adapts a yFiles NodeCursor to Iterable so it can be used in for-each loops.
     */
    public static Iterable<Node> iterable(final NodeCursor nodeCursor) {
        return new Iterable<Node>() {
            @Override
            public Iterator<Node> iterator() {
                // Every call to iterator() copies the cursor's nodes into a new NodeList and walks
                // that list's own cursor.
                final NodeCursor nodes = new NodeList(nodeCursor).nodes();
                return new Iterator<Node>() {
                    @Override
                    public boolean hasNext() {
                        return nodes.ok();
                    }

                    @Override
                    public Node next() {
                        // Returns the current node and then advances, following the cursor's
                        // ok/node/next protocol.
                        Node node = nodes.node();
                        nodes.next();
                        return node;
                    }

                    @Override
                    public void remove() {
                        // Removal is not supported because the iterator walks a private copy of
                        // the nodes.
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    @NotNull
    public View createView(@NotNull Type viewDefinition, @NotNull String cellId) {
        // The new view gets this topology as its container; it is not placed in the children map
        // here.
        return ViewFactory.create(cellId, this, viewDefinition);
    }

    /**
     * Writes one page sized to the layout's bounding box plus an 8-point margin on every side. A
     * 400.3×200 box gives w=401, h=200 and a 417×216 page. A TopologyFrame of page size draws the
     * edges and labels, and one NodeFrame per node is nested inside it. The stream is closed when
     * this method finishes.
     */
    public void exportPDF(@NotNull OutputStream os) {
        Rectangle box = colGraph.getBoundingBox();
        int hMargin = 8;
        int vMargin = 8;
        // Rounding up with ceil keeps fractional extents from being cut off; 400.3 becomes 401.
        int w = (int) Math.ceil(box.getWidth());
        int h = (int) Math.ceil(box.getHeight());

        JCDocument doc = new JCDocument(os, 0);
        JCUnit units = JCUnit.POINTS;
        JCUnit.Point origin = new JCUnit.Point(units, 0.0, 0.0);
        JCUnit.Dimension size = new JCUnit.Dimension(units, w + hMargin * 2, h + vMargin * 2);
        JCPage template;
        {
            // The single page template serves as its own section and page template. Its only
            // frame, "body", is inset by the margins and is also the only flow frame.
            template = new JCPage("column-topology", origin, size);
            template.setPageType(1);

            // Set the templates on the page
            template.setFlowSectionTemplate(template);
            template.setFlowPageTemplate(template);

            List<JCFrame> frames = new ArrayList<JCFrame>();
            JCFrame body = new JCFrame("body", new JCUnit.Point(units, hMargin, vMargin), new JCUnit.Dimension(units, w, h));
            frames.add(body);
            template.setFrameList(frames);

            List<JCFrame> flow_frames = new ArrayList<JCFrame>(1);
            flow_frames.add(body);
            template.setFlowFrameList(flow_frames);
        }
        List<JCPage> templates = new ArrayList<JCPage>();
        templates.add(template);
        doc.setTemplates(templates, false);

        // Start the flow on the doc
        JCFlow flow = new JCFlow(doc);
        // Fetch the current flow frame
        JCFrame current = flow.getCurrentFrame();

        // Establish an initial size for the graph
        JCUnit.Dimension dim = getCurrentFreeSpace(current);
        int avail_width = (int) dim.getWidth().getAs(JCUnit.POINTS);
        int avail_height = (int) dim.getHeight().getAs(JCUnit.POINTS);

        // Account for content already on the current frame
        JCUnit.Point insertion = current.getInsertionPoint();
        avail_height -= insertion.getY().getAs(JCUnit.POINTS);

        // A fresh topology frame
        TopologyFrame topologyFrame = new TopologyFrame(doc, size);
        // Add the frame to the flow
        List<JCFrame> frame_list = current.getFrameList();
        // The topology frame goes into the current flow frame's list. The node frames below go
        // into the topology frame's own list, which nests them under it.
        frame_list.add(topologyFrame);

        List<JCFrame> topology_frame_list = topologyFrame.getFrameList();

        colGraph.getGraphBuilder();

        Map<Object, Node> nodeDataMap = colGraph.dataNodeMap;
        for (Node node : nodeDataMap.values()) {
            ColumnNode nodeInfo = colGraph.getNodeData(node);
            Integer.valueOf(nodeInfo.getId());
            // Each NodeFrame takes the node's layout position and size in points, plus its view
            // and the view's own width and height for drawing.
            int nodeX = colGraph.getX(node);
            int nodeY = colGraph.getY(node);
            int nodeW = colGraph.getWidth(node);
            int nodeH = colGraph.getHeight(node);
            JCFrame nodeFrame = new NodeFrame(nodeInfo.getView(), nodeInfo.getViewWidth(), nodeInfo.getViewHeight(), doc, new JCUnit.Point(JCUnit.POINTS, nodeX, nodeY), new JCUnit.Dimension(JCUnit.POINTS, nodeW, nodeH));
            topology_frame_list.add(nodeFrame);
        }

        // end the flow, print the document and we're done!
        flow.endFlow();
        // Printing after endFlow writes the finished document to the given stream.
        doc.print();
        try {
            // The stream is flushed and closed here, so the caller cannot write to it afterwards.
            // A failure at this point is only logged, not rethrown.
            os.flush();
            os.close();
        } catch (IOException ioe) {
            LOG.warn("Exception closing doc stream", ioe);
        }
    }

    /**
     * Returns the frame's size with its height reduced by the insertion y. An insertion point at
     * or above the top of the first line, or one that is zero or negative, gives no reduction. For
     * a 500-point frame with insertion y at 120 below the first line, the result height is 380.
     */
    public JCUnit.Dimension getCurrentFreeSpace(JCFrame current) {
        JCUnit.Measure insert_y = current.getInsertionPoint().getY();

        // ignore insertion points above the first line
        if (! insert_y.greaterThan(current.getFlowInfo().topOfFirstLine)) {
            insert_y.distance = 0.0;
        }

        if (insert_y.isZero() || insert_y.isNegative()) {
            // A zero or negative offset is replaced by a new measure in the same units rather than
            // used as it is.
            insert_y = new JCUnit.Measure(insert_y.units);
        }

        JCUnit.Measure free_space = current.getSize().getHeight();
        free_space.subtract(insert_y);

        // The width comes from a clone of the frame size, and only the height is replaced with the
        // reduced value.
        JCUnit.Dimension result = (JCUnit.Dimension) current.getSize().clone();
        result.setHeight(free_space);
        return result;
    }

    /**
     * Reacts only to "propertyChanged" events whose second argument is "selectedItem". The first
     * argument is the new data object, which is mapped to its node through dataNodeMap, and that
     * node's association instance then emits "selected". A cleared (null) selection or an unknown
     * data object emits nothing.
     */
    public class NodeListener implements Listener {
        @Override
        public void handleEvent(@NotNull String eventName, Object... arguments) {
            if ("propertyChanged".equals(eventName)) {
                Object changedPropertyName = arguments[1];
                if ("selectedItem".equals(changedPropertyName)) {
                    Object selectedItem = arguments[0];
                    if (selectedItem != null) {
                        Node selectedNode = colGraph.dataNodeMap.get(selectedItem);
                        if (selectedNode != null) {
                            ColumnNode nodeData = colGraph.getNodeData(selectedNode);
                            if (nodeData != null) {
                                AssociationInstance nodeAssnInstance = nodeData.nodeAssnInstance;
                                nodeAssnInstance.emitEvent("selected", container);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * PDF frame placed at the origin with the given size. At draw time it reads the enclosing
     * view's current colGraph, so it reflects whatever graph exists when the document is printed,
     * not when the frame was created.
     */
    public class TopologyFrame extends JCFrame {
        public TopologyFrame(JCDocument doc, JCUnit.Dimension dim) {
            super("don", doc, new JCUnit.Point(0.0, 0.0), dim);
            setup(dim);
        }

        /**
         * Called from the constructor with the frame size; it has no body here.
         */
        public void setup(JCUnit.Dimension bounds) {
        }

        @Override
        public void draw(Graphics2D gc) {
            ColumnGraphBuilder tgb = colGraph.getGraphBuilder();

            Map<Object, Node> nodeDataMap = colGraph.dataNodeMap;
            for (Node node : nodeDataMap.values()) {
                ColumnNode nodeInfo = colGraph.getNodeData(node);

                int nodeX = colGraph.getX(node);
                int nodeY = colGraph.getY(node);
                int nodeH = colGraph.getHeight(node);

                if (node.outDegree() != 0) {
                    for (Node child : iterable(node.successors())) {
                        boolean drawEdge = true;
                        Edge edge = node.getEdgeTo(child);
                        // Grouped edges are skipped here as in getViewData, so the PDF and the
                        // client show the same set of edges.
                        if (colGraph.isGroupedEdge(edge))
                            drawEdge = false;
                        if (drawEdge) {
                            ColumnNode dataForTargetNode = colGraph.getNodeData(child);
                            String.valueOf(dataForTargetNode.getId());
                            AssociationInstance stateGroup = tgb.getEdgesLookup().getStates(edge);
                            Color edgeColor = null;
                            if (stateGroup != null) {
                                edgeColor = (Color) stateGroup.get("color");
                            }
                            if (edgeColor == null)
                                edgeColor = Color.black;
                            // The edge is stroked in its association's "color", or in black when
                            // there is none, the same fallback the client gets.
                            gc.setPaint(edgeColor);

                            // draw the line
                            GeneralPath linePath = new GeneralPath();
                            // The first path point starts the polyline with moveTo and each later
                            // point extends it with lineTo, so a path with one point draws nothing
                            // visible.
                            YPointPath nodePath = colGraph.getGraph().getPath(edge);
                            boolean first = true;
                            YPointCursor pc = nodePath.points();
                            while (pc.ok()) {
                                YPoint yp = pc.point();
                                if (first) {
                                    linePath.moveTo(yp.x, yp.y);
                                    first = false;
                                } else {
                                    linePath.lineTo(yp.x, yp.y);
                                }
                                pc.next();
                            }
                            gc.draw(linePath);

                            // TODO fix up ends and arrows

                            Thickness edgeThickness = null;
                            if (stateGroup != null) {
                                Structure thicknessObj = (Structure) stateGroup.get("thickness");
                                if (thicknessObj != null)
                                    edgeThickness = Thickness.valueOf(thicknessObj);
                            }
                            if (edgeThickness == null)
                                edgeThickness = ColumnEdgesLookup.getDefaultThickness();
                            EndStyle edgeFromEnd = null;
                            if (stateGroup != null) {
                                Structure endObj = (Structure) stateGroup.get("fromEndStyle");
                                if (endObj != null)
                                    edgeFromEnd = EndStyle.valueOf(endObj);
                            }
                            if (edgeFromEnd == null)
                                edgeFromEnd = ColumnEdgesLookup.getDefaultFromEndStyle();
                            EndStyle edgeToEnd = null;
                            if (stateGroup != null) {
                                Structure endObj = (Structure) stateGroup.get("toEndStyle");
                                if (endObj != null)
                                    edgeToEnd = EndStyle.valueOf(endObj);
                            }
                            if (edgeToEnd == null)
                                edgeToEnd = ColumnEdgesLookup.getDefaultToEndStyle();

                        }
                    }
                }

                String label = nodeInfo.getLabel();
                if (label != null && !label.isEmpty()) {
                    gc.setPaint(Color.black);
                    // The label is drawn in black, left-aligned to the node's x, with its baseline
                    // 12 units below the node's bottom edge; a node at y 40 with height 30 puts
                    // the label at y 82.
                    gc.drawString(label, nodeX, nodeY + nodeH + 12);
                }
            }
            // The base frame's drawing runs after the edges and labels have been painted.
            super.draw(gc);
        }
    }
}
