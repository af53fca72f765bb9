/*
 * Renders a map-based topology view as HTML plus a script that builds a client-side
 * MapTopologyLayout, and serves the fragment and action requests that follow. renderComponent
 * either rebuilds the topology graph or only refreshes node values, depending on the modelChanged
 * flag. It then writes two stacked canvases and a script option object carrying node info, theme
 * colors, coordinate boxes and zoom slider values. The currentBoundingBox action stores a box in
 * instance fields, and later renders send it back as frozenBoundingBox unless resetBoundingBox is
 * true.
 */
package com.raldaro.wcf.components.topology.map;

import com.raldaro.forge.ui.core.module.map.MapRepository;
import com.raldaro.forge.ui.core.util.JSON;
import com.raldaro.wcf.components.topology.BaseAjaxTopology;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class AjaxMapTopology extends BaseAjaxTopology<MapTopologyLayout> {

    /**
     * Shared logger for the warnings the three flag readers emit when a config value can't be
     * evaluated or converted.
     */
    private static final Log LOG = LogFactory.getLog(AjaxMapTopology.class);

    /**
     * Extra width added to the graph's bounding box in getBoundingBox; at 0 the box keeps its own
     * width.
     */
    protected int fullExpand = 0;

    /**
     * Frozen bounding box corners, set by the currentBoundingBox action and kept on this instance
     * across renders. The upper pair holds left/top and the lower pair holds right/bottom, and
     * renderComponent sends them only when all four are non-null.
     */
    protected Double currentUpperX = null;
    protected Double currentUpperY = null;
    protected Double currentLowerX = null;
    protected Double currentLowerY = null;

    public AjaxMapTopology(MapTopologyLayout viewComponent, Container container) {
        super(viewComponent, container);
    }


    /**
     * Reads the modelChanged config entry, evaluating a RuntimeValue against the render context
     * before converting the result with ConversionUtils. A null value, a RuntimeValueException or
     * an IllegalArgumentException from conversion each leave the initial value in place, and the
     * two failures also log a warning.
     */
    protected boolean isModelChanged(@NotNull RenderContext renderContext) {
        // default to true, so if we can't figure it out, we'll regenerate
        boolean modelChanged = true;
        ConfigDataObject config = getConfiguration();

        try {
            Object valueObj = config.get("modelChanged");
            if (valueObj instanceof RuntimeValue) {
                valueObj = ((RuntimeValue) valueObj).getValue(renderContext);
            }

            if (valueObj != null) {
                try {
                    modelChanged = ConversionUtils.convertToBoolean(valueObj);
                } catch (IllegalArgumentException iae) {
                    LOG.warn("error converting modelChanged property to boolean");
                }
            }
        } catch (RuntimeValueException rve) {
            LOG.warn("error evaluating modelChanged property");
        }

        return modelChanged;
    }


    /**
     * Same evaluate-then-convert pattern as isModelChanged, for the enableZoom entry: zoom stays
     * enabled unless the entry resolves to false. The result drives both the zoomingEnabled script
     * option and whether the control panel is rendered.
     */
    protected boolean isZoomEnabled(@NotNull RenderContext renderContext) {
        boolean zoomEnabled = true;
        ConfigDataObject config = getConfiguration();

        try {
            Object valueObj = config.get("enableZoom");
            if (valueObj instanceof RuntimeValue) {
                valueObj = ((RuntimeValue) valueObj).getValue(renderContext);
            }

            if (valueObj != null) {
                try {
                zoomEnabled = ConversionUtils.convertToBoolean(valueObj);
                } catch (IllegalArgumentException iae) {
                    LOG.warn("error converting enableZoom property to boolean");
                }
            }
        } catch (RuntimeValueException rve) {
            LOG.warn("error evaluating enableZoom property");
        }

        return zoomEnabled;
    }


    /**
     * Same pattern for resetBoundingBox, defaulting to false. When it is true, renderComponent
     * omits frozenBoundingBox from the script options, but the stored corner fields are not
     * cleared, so a later render with the flag false sends them again.
     */
    protected boolean isResetBoundingBox(@NotNull RenderContext renderContext) {
        boolean reset = false;
        ConfigDataObject config = getConfiguration();

        try {
            Object valueObj = config.get("resetBoundingBox");
            if (valueObj instanceof RuntimeValue) {
                valueObj = ((RuntimeValue) valueObj).getValue(renderContext);
            }

            if (valueObj != null) {
                try {
                    reset = ConversionUtils.convertToBoolean(valueObj);
                } catch (IllegalArgumentException iae) {
                    LOG.warn("error converting resetBoundingBox property to boolean");
                }
            }
        } catch (RuntimeValueException rve) {
            LOG.warn("error evaluating resetBoundingBox property");
        }

        return reset;
    }


    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {

        // Starts each render with an empty components collection so entries from a previous render
        // don't carry over.
        components.clear();

        Writer out = renderContext.getOut();
        Writer scriptOut = renderContext.getScriptOut();

        // getTheme also pushes node padding, label sizes and border width into viewComponent, so
        // those values are set before the graph is built or sized below.
        Theme theme = getTheme(renderContext);
        // Any of these styles may be null; the theme options in the script then fall back to fixed
        // colors and a width of 1.0.
        ThemeObject mapStyle = theme.get("wcf.topology.map", "/theme/style[@name=\"map\"]");
        ThemeObject countryStyle = theme.get("wcf.topology.map", "/theme/style[@name=\"country\"]");
        ThemeObject countryBorderStyle = theme.get("wcf.topology.map", "/theme/style[@name=\"countryBorder\"]");
        ThemeObject regionBorderStyle = theme.get("wcf.topology.map", "/theme/style[@name=\"subregionBorder\"]");
        ThemeObject lakeStyle = theme.get("wcf.topology.map", "/theme/style[@name=\"lake\"]");
        ThemeObject riverStyle = theme.get("wcf.topology.map", "/theme/style[@name=\"river\"]");

        // Never changed in this method, so it is sent unchanged as the autoLayoutPanelId option.
        String autoLayoutPanelId = "";

        ConfigDataObject config = getConfiguration();
        boolean modelChanged = isModelChanged(renderContext);

        // determine if we need to regenerate the graph
        // or if we can just update node values
        if (modelChanged || viewComponent.getTopologyGraph() == null) {
            // regenerate graph
            try {
                // Builds the graph without layout, then sizes it at the view's zoom level. The
                // null check above forces this path on the first render even when modelChanged is
                // false.
                viewComponent.createTopologyGraph(renderContext, false);
                viewComponent.getTopologyGraph().calcDimensions(renderContext, viewComponent.getZoomLevel());
            } catch (RuntimeValueException e) {
                // On an evaluation failure, the configured errorRenderer (if any) is resolved and
                // handed to outputErrorRenderer. The method then returns before any canvas markup
                // or layout script is written.
                ConfigDataObject configRoot = getConfiguration();
                ErrorRenderer anErrorRenderer = null;
                if (configRoot != null) {
                    ErrorRendererReference errorRef = (ErrorRendererReference) configRoot.get("errorRenderer");
                    if (errorRef != null) {
                        anErrorRenderer = errorRef.getRenderer(renderContext);
                    }
                }

                outputErrorRenderer(renderContext, anErrorRenderer, e, false, "topology");
                return;
            }
        } else {
            // update node values
            MapGraphBuilder mgb = viewComponent.getTopologyGraph().getGraphBuilder();
            // Keeps the existing graph and only refreshes node values for the context's time
            // range.
            mgb.updateNodeValues(renderContext, renderContext.getTimeRange());
        }

        boolean resetBoundingBox = isResetBoundingBox(renderContext);

        // Fetched after either branch, so it is the builder of the freshly built or the reused
        // graph. Its bounds, bounding box corners and hasData feed the script options and the
        // no-data message below.
        MapGraphBuilder mgb = viewComponent.getTopologyGraph().getGraphBuilder();

        // Was the selected node set on the context?
        String key = ContextUtils.getKeyForGeneratedContext(viewComponent.getView(), null, "selectedNode");
        // When the view's generated context holds a selectedNode value, it becomes the view's
        // current selection; a null key or a null value leaves the selection as it was.
        if (key != null) {
            Object selectedData = renderContext.getContext().get(key);
            if (selectedData != null) {
                viewComponent.setCurrentSelectedData(selectedData);
            }
        }

        // render canvas region and everything in it
        // as absolutely positioned divs

        // topology canvas
        out.append("<div style=\"position: relative; width: 100%; height: 100%;\">");
        // clip region div
        out.append("<div style=\"");
        out.append("position: absolute; width: 100%; height: 100%; ");
        out.append("overflow: hidden;");
        out.append("\">");
        // scroll region div
        long[] box = renderTopologyDiv(renderContext, "topology", 0, 0, 360, 180, false);
        String width = String.valueOf(box[0]);
        String height = String.valueOf(box[1]);

        // Writes node info into the script and, later, the control panel, using the view's current
        // zoom level.
        MapWriter topologyWriter = new MapWriter(this, viewComponent, renderContext, null, null, viewComponent.getZoomLevel());
        // Element ids are prefixed with the component guid so several topology instances on one
        // page don't share ids; the same ids are passed to the script.
        String mapCanvasId = getGuid() + "_mapCanvas";
        String indCanvasId = getGuid() + "_indCanvas";
        String messageBoxId = getGuid() + "_messageBox";

        // Map layer canvas. The indicator canvas follows with the same size and absolute position,
        // so it paints over the map canvas in document order.
        out.append("<canvas")
                .append(" style=\"position: absolute;\"")
                .append(" width=\"").append(width).append("\"")
                .append(" height=\"").append(height).append("\"")
                .append(" id=\"").append(mapCanvasId).append("\"")
                .append("></canvas>");

        // create a second absolutely positioned canvas for indicators
        out.append("<canvas")
                .append(" style=\"position: absolute;\"")
                .append(" width=\"").append(width).append("\"")
                .append(" height=\"").append(height).append("\"")
                .append(" id=\"").append(indCanvasId).append("\"")
                .append("></canvas>");

        // build renderer
        String guid = getGuid();
        // Clears the inline display style of the guid_topology element before the layout object is
        // constructed.
        scriptOut.append("$('").append(guid).append("_topology').style.display = '';\n");
        // Scroll offsets of -1 and a move offset of 0,0 are sent as fixed initial values.
        int scrollLeft = -1;
        int scrollTop = -1;
        int screenX = 0;
        int screenY = 0;
        Theme imageTheme = renderContext.getTheme();
        // Opens the options object for the client MapTopologyLayout. Every later append up to the
        // closing '});' adds to this one object literal, so each option after the first must start
        // with a comma.
        scriptOut.append("new MapTopologyLayout(")
                .append("'").append(guid).append("'").append(", ")
                .append("{")
                .append("topologyId: ").append("'").append(guid).append("_topology', ")
                .append("panner: ");
        scriptOut.append("null");
        // Supplies preferredWidth and preferredHeight below and is dereferenced without a null
        // check, so the configuration must provide it.
        ComponentSizing sizing = (ComponentSizing) config.get("sizing");
        assert sizing != null : "The value of sizing should not be null";

        // model coordinates for topology: interpolated lat long coords to coverage of default map
        Double coordMin[] = {
            0.0,
            0.0
        };
        // The coverage box runs from 0,0 to x 2588.0 and the y coordinate MapRepository returns
        // for (-60, 0); it is sent as coordBox.
        Double coordMax[] = {
            2588.0,
            MapRepository.coordFromLatLong(-60, 0)[1]
        };

        // zoom step levels used by map
        Double zeroLongCoord = MapRepository.coordFromLatLong(0, 0)[0];
        // Each zoom step is the x distance between the point returned for (0, n) and the point for
        // (0, 0), with n of 5, 40 and 20 for min, middle and autoMax. The max reuses 2588.0, the
        // width of the coverage box.
        Double zoomMinCoord = MapRepository.coordFromLatLong(0, 5)[0] - zeroLongCoord;
        Double zoomMiddleCoord = MapRepository.coordFromLatLong(0, 40)[0] - zeroLongCoord;
        Double autoScaleMaxCoord = MapRepository.coordFromLatLong(0, 20)[0] - zeroLongCoord;
        Double zoomMaxCoord = 2588.0;

        boolean zoomingEnabled = isZoomEnabled(renderContext);
        scriptOut
                .append(", minusculePath: null")
                .append(", magnifier: null")
                .append(", magOnId: null")
                .append(", magOffId: null")
                .append(", magOn: false")
                .append(", magActionUrl: null")
                .append(", scrollLeft: ").append(String.valueOf(scrollLeft))
                .append(", scrollTop: ").append(String.valueOf(scrollTop))
                .append(", controlPanelId: ").append("'").append(guid).append("_zoomPanDiv").append("'")
                .append(", zoomingEnabled: ").append(Boolean.toString(zoomingEnabled))
                .append(", preferredWidth: ").append(String.valueOf(sizing.getPreferredWidth()))
                .append(", preferredHeight: ").append(String.valueOf(sizing.getPreferredHeight()))
                .append(", printFmt: ").append(String.valueOf(renderContext.isPrintFmt()))
                .append(", readOnly: ").append(String.valueOf(renderContext.isReadOnly()))
                .append(", imageURL: ").append("'").append(renderContext.getContextPath()).append("/fragment").append(path).append("'")
                .append(", moveX: ").append(String.valueOf(screenX))
                .append(", moveY: ").append(String.valueOf(screenY))
                .append(",").append("autoLayoutPanelId: ").append("'").append(autoLayoutPanelId).append("'")
                .append(", isAllowManualLayout: ").append("false")
                .append(", mapCanvasId: ").append("'").append(mapCanvasId).append("'")
                .append(", indCanvasId: ").append("'").append(indCanvasId).append("'")
                .append(", messageBoxId: ").append("'").append(messageBoxId).append("'")
                .append(",  actionPath: '").append(getPath()).append("'")
                .append(",  imagePath: '").append(imageTheme.getRequestUrl("wcf.topology.map")).append("'")
                .append(", nodes: ");
        // Node info is written straight into scriptOut as the value of the nodes option, so it
        // must be a single complete script value.
        topologyWriter.writeNodeInfo(scriptOut);
        // Passes the graph builder's lowerBound and upperBound to the client as the value range.
        scriptOut.append(", minValue: ").append(String.valueOf(mgb.lowerBound));
        scriptOut.append(", maxValue: ").append(String.valueOf(mgb.upperBound));
        scriptOut.append(", ");
        // Each color comes from its style's color property, or from a fixed literal when the style
        // is missing. Border and river widths read the style's width as a float, and with no style
        // the literal 1.0 is sent, giving for example borderWidth: 1.0.
        scriptOut
                .append(" theme: {")
                .append("map: {")
                .append("color: '").append(mapStyle != null ? mapStyle.getString("color") : "#ffffff").append("'")
                .append("}, ")
                .append("country: {")
                .append("color: '").append(countryStyle != null ? countryStyle.getString("color") : "#ffffff").append("'")
                .append(", borderColor: '").append(countryBorderStyle != null ? countryBorderStyle.getString("color") : "#000000").append("'")
                .append(", borderWidth: ").append(String.valueOf(countryBorderStyle != null ? countryBorderStyle.getFloat("width").floatValue() : 1.0))
                .append(", subregionBorderColor: '").append(regionBorderStyle != null ? regionBorderStyle.getString("color") : "#000000").append("'")
                .append(", subregionBorderWidth: ").append(String.valueOf(regionBorderStyle != null ? regionBorderStyle.getFloat("width").floatValue() : 1.0))
                .append("}, ")
                .append("lake: {")
                .append("color: '").append(lakeStyle != null ? lakeStyle.getString("color") : "#000000").append("'")
                .append("}, ")
                .append("river: {")
                .append("color: '").append(riverStyle != null ? riverStyle.getString("color") : "#000000").append("'")
                .append(", width: ").append(String.valueOf(riverStyle != null ? riverStyle.getFloat("width").floatValue() : 1.0))
                .append("}}, ");
        // Built from coordMin and coordMax as topLeft and bottomRight, giving for example topLeft
        // {x: 0.0, y: 0.0}.
        scriptOut.append("coordBox: ").append("{topLeft: {x: ").append(String.valueOf(coordMin[0])).append(", y: ").append(String.valueOf(coordMin[1])).
                append("}, bottomRight: {x: ").append(String.valueOf(coordMax[0])).append(", y: ").append(String.valueOf(coordMax[1])).append("}}");

        // send over the initial coordinates of the auto-calculated bounding box
        scriptOut.append(", ");
        // bbCoordUpper supplies the top-left corner and bbCoordLower the bottom-right corner, each
        // read as an [x, y] array from the graph builder.
        scriptOut.append("initBoundingBox: ").append("{topLeft: {x: ").append(String.valueOf(mgb.bbCoordUpper[0])).append(", y: ").
                append(String.valueOf(mgb.bbCoordUpper[1])).append("}, bottomRight: {x: ").append(String.valueOf(mgb.bbCoordLower[0])).
                append(", y: ").append(String.valueOf(mgb.bbCoordLower[1])).append("}}");

        // send over the zoom slider coordinate values
        scriptOut.append(", zoomSliderCoords: ").append("{min: ").append(String.valueOf(zoomMinCoord)).append(", middle: ").append(String.valueOf(zoomMiddleCoord)).
                append(", max: ").append(String.valueOf(zoomMaxCoord)).append(", autoMax: ").append(String.valueOf(autoScaleMaxCoord)).append("}");

        // frozen bounding box may have already been set if we are not supposed to reset it
        if (!resetBoundingBox && (currentUpperX != null && currentUpperY != null && currentLowerX != null && currentLowerY != null)) {
            // Sent only when reset is off and the currentBoundingBox action stored all four
            // corners. For example, left=10, top=20, right=300, bottom=150 yields topLeft {x:
            // 10.0, y: 20.0} and bottomRight {x: 300.0, y: 150.0}.
            scriptOut.append(", ");
            scriptOut.append("frozenBoundingBox: ").append("{topLeft: {x: ").append(String.valueOf(currentUpperX)).append(", y: ").
                    append(String.valueOf(currentUpperY)).append("}, bottomRight: {x: ").append(String.valueOf(currentLowerX)).
                    append(", y: ").append(String.valueOf(currentLowerY)).append("}}");
        }
        // Closes the options object and the constructor call.
        scriptOut.append("});\n");

        // If graph is blank, display null renderer
        if (!mgb.hasData()) {
            // The configured nullRenderer contributes only its id. RendererManager.getNullRenderer
            // resolves the renderer actually used from that id, which is null when no reference is
            // configured.
            ConfigDataObject configRoot = getConfiguration();
            NullRenderer noDataRenderer = null;
            if (configRoot != null) {
                NullRendererReference nullRef = (NullRendererReference) configRoot.get("nullRenderer");
                if (nullRef != null) {
                    noDataRenderer = nullRef.getRenderer(renderContext);
                }
            }

            // The message box carries the messageBoxId that was passed to the script.
            out.append("<div id='").append(messageBoxId).append("' style='position: absolute; display: table'>").append("<p style='display: table-cell; vertical-align: middle; text-align: center;'>");
            String rendererId = noDataRenderer != null ? noDataRenderer.getId() : null;
            NullRenderer myNullRenderer = RendererManager.getNullRenderer(renderContext, rendererId, false, false);
            String nullMessage = myNullRenderer.getRenderedText(renderContext, null);
            // The message is split on newlines: the first line gets the mapMessageFirst class, and
            // each later line adds a spacer line plus a mapMessageSecond span. For example, the
            // two lines No data and Check tags yield one first span, one spacer and one second
            // span.
            String[] lines = nullMessage.split("\n");
            out.append("<span class=\"mapMessageFirst\">").append(lines[0]).append("</span>");
            for (int i = 1; i < lines.length; i++) {
                out.append("<br/><span class=\"mapMessageSpacer\">&nbsp;</span>");
                out.append("<br/><span class=\"mapMessageSecond\">").append(lines[i]).append("</span>");
            }

            out.append("</p></div>");
        }

        // close map scrollable region div
        out.append("</div>");

        // close map clipping region div
        out.append("</div>");

        // The control panel is emitted only when zooming is enabled and the context is not
        // read-only, matching the zoomingEnabled and readOnly options sent to the script.
        if (zoomingEnabled && !renderContext.isReadOnly()) {
            topologyWriter.renderControlPanel();
        }

        // close map container div
        out.append("</div>");

    }


    /**
     * Besides returning the inherited theme, copies node padding, node label height and padding,
     * and border width into viewComponent wherever the matching style exists. A missing style
     * leaves the previous value on viewComponent.
     */
    @Override
    protected Theme getTheme(RenderContext renderContext) {
        Theme theme = super.getTheme(renderContext);
        ThemeObject nodeStyle = theme.get("wcf.topology.column", "/theme/style[@name=\"node\"]");
        if (nodeStyle != null) {
            viewComponent.setNodePadding(nodeStyle.getInteger("padding"));
        }
        ThemeObject labelStyle = theme.get("wcf.topology.column", "/theme/style[@name=\"node-label\"]");
        if (labelStyle != null) {
            viewComponent.setNodeLabelHeight(labelStyle.getInteger("height"));
            viewComponent.setNodeLabelPadding(labelStyle.getInteger("padding"));
        }
        ThemeObject borderStyle = theme.get("/theme/public/style[@name=\"border\"]");
        if (borderStyle != null) {
            viewComponent.setBorderWidth(borderStyle.getInteger("border-width"));
        }
        return theme;
    }

    /**
     * Edges fragment requests are accepted but write nothing.
     */
    @RenderPart("edges")
    public void renderEdges(
            @NotNull FragmentContext fragmentContext)
            throws IOException {
    }

    /**
     * Fragment endpoint that returns the map data for a requested box as JSON. The parameters are
     * read as top, bottom, left, right but passed to buildMapData in the order left, top, right,
     * bottom.
     */
    @RenderPart(value = "map")
    public void renderMap(
            @NotNull FragmentContext fragmentContext)
            throws IOException {
        String top = fragmentContext.getParameter("top");
        String bottom = fragmentContext.getParameter("bottom");
        String left = fragmentContext.getParameter("left");
        String right = fragmentContext.getParameter("right");

        // Double.valueOf parses each parameter string, so a missing or non-numeric parameter
        // throws before any output is written.
        Map<String, Object> mapData = viewComponent.buildMapData(Double.valueOf(left), Double.valueOf(top), Double.valueOf(right), Double.valueOf(bottom));
        Writer out = fragmentContext.getOut();
        JSON.encode(out, mapData);

    }


    /**
     * Saves the given bounding box coordinates as being the frozen (unchanging)
     * bounding box for any future topology renders to use.
     * 
     * @param actionContext	the action context
     */
    @ProcessAction(value = "currentBoundingBox")
    public String processEnableMagnifier(ActionContext actionContext)
            throws IOException {
        // Stores the box only when all four parameters are present; otherwise any previously
        // stored box stays. Left and top become the upper corner, right and bottom the lower
        // corner, and a non-numeric value makes parseDouble throw.
        String leftParam = actionContext.getParameter("left");
        String rightParam = actionContext.getParameter("right");
        String topParam = actionContext.getParameter("top");
        String bottomParam = actionContext.getParameter("bottom");
        if (leftParam != null && rightParam != null && topParam != null && bottomParam != null) {
            currentUpperX = Double.parseDouble(leftParam);
            currentUpperY = Double.parseDouble(topParam);
            currentLowerX = Double.parseDouble(rightParam);
            currentLowerY = Double.parseDouble(bottomParam);
        }

        // Returns null in every case; the stored corners reach the client only through the next
        // renderComponent call.
        return null;
    }


    @Override
    protected Rectangle getBoundingBox() {
        // Takes the graph's bounding box and widens it by fullExpand while keeping its height. The
        // (int) casts truncate, so a width of 400.0 with fullExpand 0 stays 400.
        Rectangle r = viewComponent.getTopologyGraph().getBoundingBox();
        r.setSize((int) r.getWidth() + fullExpand, (int) r.getHeight());
        return r;
    }

    /**
     * Map topologies add nothing to the thumbnail detail.
     */
    @Override
    protected void writeThumbnailDetail(FragmentContext fragmentContext)
            throws IOException {
    }

}
