/*
 * Renders the topology that the layout's graph holds, reading node positions and sizes straight
 * from the laid-out graph. The write method makes two passes: edges go into the edge buffer or a
 * graphics context, and then nodes go in as HTML divs, or as filled rectangles when a graphics
 * context is set. Both passes use one visibility test, which hides the root when it is not shown
 * and leaves out anything outside the clip rectangle. The two control-panel flags are set only by
 * calcControlPanel, so it must run before shouldRenderControlPanel or renderControlPanel is used.
 * The nested canvas builder gathers the edge drawing in blocks and joins them into one script on
 * request.
 */
package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.association.TagAssociation;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringEscapeUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.layout.LayoutGraph;

/**
 * Writes a topology: its edges as canvas script (or into a graphics context for the thumbnail), its
 * nodes as absolutely placed divs that hold each node's component or label with a control that
 * shows or hides its children, and the control panel of zoom levels, depth and auto layout.
 */
public class TopologyWriter extends BaseTopologyWriter {

    private final AjaxTopology ajaxTopology;
    private final TopologyLayout topologyLayout;
    /**
     * When null, every node passes the visibility test, and so does every edge whose ends pass it.
     */
    private final Rectangle clipRectangle;
    private final TopologyCanvasBuilder canvas;
    /**
     * Both flags stay false until calcControlPanel runs, so a panel asked for before that call has
     * no controls.
     */
    private boolean hasNonPannerControls;
    private boolean renderControlPanel;

    public TopologyWriter(AjaxTopology ajaxTopology, TopologyLayout topologyLayout, RenderContext renderContext, Graphics thumbnailGC,
                          Graphics backgroundGC, Enums.ZoomLevel renderZoomLevel, @Nullable Rectangle clipRectangle) {
        super(topologyLayout, renderContext, thumbnailGC, backgroundGC, renderZoomLevel);
        this.ajaxTopology = ajaxTopology;
        this.topologyLayout = topologyLayout;
        this.clipRectangle = clipRectangle;
        // The edge color is read here, after the super constructor has run.
        this.canvas = new TopologyCanvasBuilder(ajaxTopology.getGuid(), ColorUtils.fromColor(edgeColor));
    }

    @Override
    public TopologyLayout getTopologyLayout() {
        return topologyLayout;
    }

    @Override
    public AjaxTopology getAjaxTopology() {
        return ajaxTopology;
    }

    @Override
    public TopologyCanvasBuilder getCanvasBuffer() {
        return canvas;
    }

    /** The panel holds zoom levels and depth whenever the page is not read-only, and the panner when configured. */
    public void calcControlPanel() {
        // Example: on a read-only page with showPannerControl false, both flags are false and no
        // panel is rendered; with the panner on, the panel holds only the panner.
        hasNonPannerControls = !renderContext.isReadOnly();
        renderControlPanel = hasNonPannerControls || topologyLayout.showPannerControl;
    }

    public boolean controlPanelHasNonPannerControls() {
        return hasNonPannerControls;
    }

    public boolean shouldRenderControlPanel() {
        return renderControlPanel;
    }

    @Override
    public void write() throws IOException {
        TopologyGraph topologyGraph = topologyLayout.getTopologyGraph();
        LayoutGraph graph = topologyGraph.getGraph();
        // The thumbnail context wins when both are given; when both are null, nodes are written as
        // HTML instead of drawn.
        Graphics gc = thumbnailGC != null ? thumbnailGC : backgroundGC;

        StringBuilder edgesOut = prepareToWriteEdges();
        BaseEdgesLookup.BaseStateGroup stateGroup = new BaseEdgesLookup.BaseStateGroup();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            // An edge is skipped when either end is hidden, so edges from a root that is not
            // shown, or edges with an end outside the clip, are not drawn.
            if (!isShown(graph, edge.source()) || !isShown(graph, edge.target())) {
                continue;
            }
            YPointPath path = graph.getPath(edge);
            // The points are counted first so the two arrays match the path's length before
            // getPathPoints fills them.
            int count = 0;
            for (YPointCursor points = path.points(); points.ok(); points.next()) {
                ++count;
            }
            int[] xPoints = new int[count];
            int[] yPoints = new int[count];
            getPathPoints(edge.source(), path, 1.0, xPoints, yPoints, false);
            // The last argument tells drawEdge whether it is drawing into the thumbnail context.
            drawEdge(gc, edgesOut, xPoints, yPoints, stateGroup, thumbnailGC != null);
        }
        finishWritingEdges(renderContext, edgesOut);

        for (Map.Entry<Node, TopologyNode> entry : topologyGraph.getTopologyNodes().entrySet()) {
            Node node = entry.getKey();
            // A node is skipped when it is marked not displayed or fails the visibility test;
            // TopologyGraph.doShow marks every node displayed again.
            if (!entry.getValue().isDisplayed() || !isShown(graph, node)) {
                continue;
            }
            // With a graphics context, a node is only a box in the edge color, or gray when that
            // color is null, with no component or label.
            if (gc != null) {
                gc.setColor(edgeColor != null ? edgeColor : Color.GRAY);
                gc.fillRect((int) graph.getX(node), (int) graph.getY(node), (int) graph.getWidth(node), (int) graph.getHeight(node));
            } else {
                writeNode(graph, node, entry.getValue());
            }
        }
    }

    /** A hidden root is not drawn; with a clip rectangle, only what crosses it is drawn. */
    private boolean isShown(LayoutGraph graph, Node node) {
        // The root is matched by identity with the graph's root node.
        if (node == topologyLayout.getTopologyGraph().rootNode && !topologyLayout.showRoot) {
            return false;
        }
        return clipRectangle == null
                || clipRectangle.intersects(graph.getX(node), graph.getY(node), graph.getWidth(node), graph.getHeight(node));
    }

    protected void writeNode(LayoutGraph graph, Node node, TopologyNode nodeData) throws IOException {
        Writer out = renderContext.getOut();
        String nodeId = String.valueOf(nodeData.getId());
        // The div's id joins the component guid, "_node" and the node id. Coordinates are cast to
        // int, so an x of 10.7 is written as left: 10px.
        out.append("<div id=\"").append(ajaxTopology.getGuid()).append("_node").append(nodeId).append("\" class=\"topologyNode\"")
                .append(" style=\"position: absolute; left: ").append(String.valueOf((int) graph.getX(node)))
                .append("px; top: ").append(String.valueOf((int) graph.getY(node)))
                .append("px; width: ").append(String.valueOf((int) graph.getWidth(node)))
                .append("px; height: ").append(String.valueOf((int) graph.getHeight(node))).append("px;\">");
        if (nodeData.getViewComponent() != null) {
            // A node with a view component is rendered through the topology's delegate for it; any
            // other node gets its escaped label.
            ajaxTopology.getNodeDelegate(nodeData.getViewComponent()).render(renderContext);
        } else {
            out.append("<span class=\"topologyNodeLabel\">").append(StringEscapeUtils.escapeHtml(getLabel(nodeData))).append("</span>");
        }
        // The state parameter is the state to switch to: an expanded node sends "minimized" and
        // shows "-", a collapsed one sends "normal" and shows "+".
        if (nodeData.hasChildren && !renderContext.isReadOnly()) {
            // "normal" shows the children, "minimized" hides them
            ActionScriptHandler handler = ajaxTopology.getActionScriptHandler(ActionScriptHandler.Type.normal, "setState")
                    .setParameter("id", nodeId).setParameter("state", nodeData.expanded ? "minimized" : "normal");
            out.append("<a class=\"topologyNodeToggle\" href=\"#\" onclick=\"").append(handler.toEscapedString()).append("; return false;\">")
                    .append(nodeData.expanded ? "-" : "+").append("</a>");
        }
        out.append("</div>");
    }

    private String getLabel(TopologyNode nodeData) {
        if (nodeData.nodeAssn instanceof TagAssociation) {
            // This is the context that TopologyGraph.addDataNode stored for the node's data, so
            // the label is evaluated with that data as the current node.
            Context nodeContext = topologyLayout.getTopologyGraph().typeConfig.getNodeContext(nodeData.getData());
            if (nodeContext != null) {
                renderContext.pushContext(nodeContext);
            }
            try {
                return ((TagAssociation) nodeData.nodeAssn).getLabelText(renderContext);
            } finally {
                // The pop sits in the finally block, so it runs even when getLabelText throws, and
                // it pops only when a context was pushed.
                if (nodeContext != null) {
                    renderContext.popContext();
                }
            }
        }
        // Without a tag association, the data's string form is the label, and null data gives an
        // empty label.
        return nodeData.getData() != null ? ConversionUtils.convertToString(nodeData.getData()) : "";
    }

    /** Writes the panel of zoom levels and depth, and the auto layout request when positions were set by hand. */
    public void renderControlPanel() throws IOException {
        Writer out = renderContext.getOut();
        String guid = ajaxTopology.getGuid();
        // The outer div is written even when it holds no links.
        out.append("<div id=\"").append(guid).append("_zoomPanDiv\" class=\"topologyNavigator\" style=\"top: 5px; right: 15px;\">");
        if (hasNonPannerControls) {
            // each link reads the name that the view's ZoomLevel enum type gives its level
            EnumConfigType zoomLevels = (EnumConfigType) ConfigTypeRegistry.getType("component.wcf.topology.column", "ZoomLevel");
            for (ConfigDataObject zoomLevel : zoomLevels.getEnumCollection()) {
                // Enum.valueOf throws IllegalArgumentException when a configured value is not the
                // name of an Enums.ZoomLevel constant.
                Enums.ZoomLevel level = Enums.ZoomLevel.valueOf(zoomLevel.getString("value"));
                ActionScriptHandler handler = ajaxTopology.getActionScriptHandler(ActionScriptHandler.Type.normal, AjaxTopology.CHANGE_ZOOM_LEVEL)
                        .setParameter("zoomLevel", level.name());
                // The link for the zoom level being rendered gets the extra "selected" class.
                out.append("<a class=\"topologyZoom").append(level == renderZoomLevel ? " selected" : "").append("\" href=\"#\" onclick=\"")
                        .append(handler.toEscapedString()).append("; return false;\">")
                        .append(StringEscapeUtils.escapeHtml(zoomLevels.getEnumValueName(zoomLevel.getString("name"), renderContext.getLocale())))
                        .append("</a> ");
            }
            // The depth links run from 1 to one more than the graph depth. Example: a deepest node
            // at depth 2 with no closed children gives links 1, 2 and 3.
            int depth = getGraphDepth() + 1;
            for (int i = 1; i <= depth; ++i) {
                ActionScriptHandler handler = ajaxTopology.getActionScriptHandler(ActionScriptHandler.Type.normal, AjaxTopology.CHANGE_DEPTH)
                        .setParameter("depth", String.valueOf(i));
                out.append("<a class=\"topologyDepth\" href=\"#\" onclick=\"").append(handler.toEscapedString()).append("; return false;\">")
                        .append(String.valueOf(i)).append("</a> ");
            }
        }
        // The link's text is the request constant itself.
        if (ajaxTopology.isRenderAutoLayoutDiv()) {
            ActionScriptHandler handler = ajaxTopology.getActionScriptHandler(ActionScriptHandler.Type.normal, AjaxTopology.REQUEST_AUTO_LAYOUT);
            out.append("<div id=\"").append(guid).append("_layoutRequestDiv\" class=\"topologyAutoLayout\"><a href=\"#\" onclick=\"")
                    .append(handler.toEscapedString()).append("; return false;\">").append(AjaxTopology.REQUEST_AUTO_LAYOUT).append("</a></div>");
        }
        out.append("</div>");
    }

    /** The deepest depth of a node below the root, counting the children of a node shown closed. */
    private int getGraphDepth() {
        int depth = 0;
        for (TopologyNode nodeData : topologyLayout.getTopologyGraph().getTopologyNodes().values()) {
            // A collapsed node with children counts one level deeper. Example: a closed node at
            // depth 1 that has children makes the depth at least 2.
            depth = Math.max(depth, nodeData.depth + (nodeData.hasChildren && !nodeData.expanded ? 1 : 0));
        }
        return depth;
    }

    /**
     * Collects the canvas drawing of the edges in one script, guarded by the canvas element.
     */
    public static class TopologyCanvasBuilder extends CanvasBuilder {
        /**
         * Finished blocks are held in the list, while appended text collects in the current block
         * until the block ends.
         */
        private final List<StringBuilder> blocks = new ArrayList<StringBuilder>();
        private StringBuilder currentBlock = new StringBuilder();

        public TopologyCanvasBuilder(String guid, String colorString) {
            super(guid, colorString);
        }

        @Override
        public void startBlock() {
            // Starting a block ends the previous one, so text from two blocks never runs together.
            endBlock();
        }

        @Override
        public void endBlock() {
            // An empty block is never added, so empty blocks cannot make getContents return a
            // script.
            if (currentBlock.length() > 0) {
                blocks.add(currentBlock);
                currentBlock = new StringBuilder();
            }
        }

        @Override
        public StringBuilder append(@Nullable String text) {
            // The returned builder is the current block, so chained appends go into it.
            return currentBlock.append(text);
        }

        /** The whole script; empty when nothing was drawn. */
        public String getContents() throws IOException {
            // This flushes the text still pending in the current block. Calling this method again
            // returns the same script, because the new current block is empty.
            endBlock();
            if (blocks.isEmpty()) {
                return "";
            }
            StringBuilder script = new StringBuilder();
            // The blocks are written in the order they ended, between the inherited opening and
            // closing of the canvas script.
            openCanvas(script);
            for (StringBuilder block : blocks) {
                script.append(block);
            }
            closeCanvas(script);
            return script.toString();
        }

        public void appendTo(@NotNull Appendable out) throws IOException {
            // Writes nothing visible when no edge was drawn, because getContents then returns an
            // empty string.
            out.append(getContents());
        }
    }
}
