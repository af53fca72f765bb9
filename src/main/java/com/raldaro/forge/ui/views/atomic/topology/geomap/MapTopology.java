/*
 * Turns a graph of located nodes, region fills, marker configurations and stored map geometry into
 * a nested data map that a client renderer draws as a geographic map. buildGraph creates the
 * MapGraph and hands the selection model an index-keyed map of the graph's data objects.
 * getViewData then reads that graph together with the gpsBounds, regions, interactions and style
 * fields to build nodes, markers, map shapes, bounding boxes and zoom extents. The property
 * setters, reached through setImpl, update those fields and call repaint only when a value
 * actually changes. Selection runs both ways: setSelectedNode writes client picks into the
 * selection model, and NodeListener queues a one-shot action so the next getViewData sends only
 * the selected node id.
 */
package com.raldaro.forge.ui.views.atomic.topology.geomap;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.module.map.MapElement;
import com.raldaro.forge.ui.core.module.map.MapRepository;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.ColorUtils;
import com.raldaro.forge.ui.views.associations.AssociationInstance;
import com.raldaro.forge.ui.views.atomic.topology.BaseTopology;
import com.raldaro.forge.ui.views.functions.RenderFunctions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MapTopology extends BaseTopology {
    private static final Log LOG = LogFactory.getLog(MapTopology.class);

    /**
     * Replaced on every buildGraph call; its idNodeMap, dataIdMap, allData and
     * graphBuilder.allMarkers are read here without a null check.
     */
    private MapGraph mapGraph;
    /**
     * Expected to hold "topLeft" and "bottomRight" structures with latitude and longitude; each
     * corner given in full overrides the extent computed from the nodes.
     */
    private Structure gpsBounds;
    private List<Structure> regions;
    private Writable interactions;
    /**
     * Starts true so the first view data carries "newBoundingBox"; getViewData resets it, and only
     * a gpsBounds change sets it again.
     */
    private boolean bbChanged = true;
    private Style style;

    /**
     * Pending one-shot actions; getViewData removes each one it handles, so each is sent at most
     * once.
     */
    protected Set<String> actions = new HashSet<String>();

    private static final String SELECT_NODE_ACTION = "selectNode";
    /**
     * Raised only around setSelectedNode's selection-model writes so that NodeListener does not
     * queue an echo of a choice the client already made.
     */
    protected boolean nodeSelectedFromClient = false;

    public MapTopology(@NotNull Type type, @NotNull String id, @NotNull Container container) {

        super(type, id, container);

        // The listener must be registered here, after the base constructor has set up
        // singleNodeSelectionModel.
        nodeListener = new NodeListener();
        singleNodeSelectionModel.addListener("propertyChanged", nodeListener);
    }

    @ActionHandler
    public void setSelectedNode(@NotNull Map<String, ?> args) {

        // Requires a numeric "node" entry; an id with no matching node clears the selection
        // instead of leaving the old one.
        int nodeId = ((Number) args.get("node")).intValue();
        MapNode selectedNode = mapGraph.idNodeMap.get(nodeId);
        if (selectedNode != null) {
            nodeSelectedFromClient = true;
            singleNodeSelectionModel.set("selectedItem", selectedNode.getData());
            nodeSelectedFromClient = false;
        }
        else {
            nodeSelectedFromClient = true;
            singleNodeSelectionModel.set("selectedItem", null);
            nodeSelectedFromClient = false;
        }
    }


    @ActionHandler
    public void setNodeUnselected(@NotNull Map<String, ?> args) {

    	// Writes without raising nodeSelectedFromClient, but NodeListener ignores null selections,
    	// so no action is queued and no repaint happens.
    	singleNodeSelectionModel.set("selectedItem", null);
    }

    public void setGPSBounds(@Nullable Object gpsBounds) {

        // Null is accepted here and clears the bounds; any non-null value that is not a Structure
        // is ignored and leaves the current bounds as they were.
        if (this.gpsBounds == null ? gpsBounds != null : !this.gpsBounds.equals(gpsBounds)) {
            if (!(gpsBounds instanceof Structure) && gpsBounds != null) {
                return;
            }
            this.gpsBounds = (Structure)gpsBounds;
            // Forces the next view data to send the box as "newBoundingBox" rather than
            // "initBoundingBox".
            this.bbChanged = true;
            repaint();
        }
    }

    public void setInteractions(@Nullable Object interactions) {

        if (this.interactions == null ? interactions != null : !this.interactions.equals(interactions)) {
            // Null fails this instanceof check, so once interactions are set this setter cannot
            // clear them.
            if (!(interactions instanceof Writable)) {
                return;
            }
            this.interactions = (Writable)interactions;
            repaint();
        }
    }

    public void setRegions(@Nullable Object regions) {

        if (this.regions == null ? regions != null : !this.regions.equals(regions)) {
            if (!(regions instanceof List)) {
                return;
            }
            // Unchecked cast: getViewData later casts each element to Structure, so a list holding
            // anything else fails only at render time.
            this.regions = (List<Structure>)regions;
            repaint();
        }
    }

    public void setStyle(@Nullable Object mode) {

        // Conversion order: null gives LIGHT, a Style is used as is, a Structure goes through its
        // "value" entry, and anything else is matched by its toString name. Enum valueOf is
        // case-sensitive, so "DARK" gives DARK while "dark" is logged and falls back to LIGHT.
        Style newStyle = null;
        if (mode == null) {
            newStyle = Style.LIGHT;
        }
        else if (mode instanceof Style) {
            newStyle = (Style)mode;
        }
        else if (mode instanceof Structure) {
            try {
                newStyle = Style.valueOf((Structure)mode);
            }
            catch (Exception e) {
                LOG.warn("Could not convert data object set on style property to Style enum", e);
                newStyle = Style.LIGHT;
            }
        }
        else {
            try {
                newStyle = Style.valueOf(mode.toString());
            }
            catch (Exception e) {
                LOG.warn("Could not convert object set on style property to Style enum", e);
                newStyle = Style.LIGHT;
            }
        }

        // Repaints only on a real change, so setting an equal style twice costs nothing.
        if (style == null ? newStyle != null : !style.equals(newStyle)) {
            style = newStyle;
            repaint();
        }
    }


    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {

        // Only these four property names are handled here; every other property goes to
        // BaseTopology unchanged.
        if ("gpsBounds".equals(propertyName)) {
            setGPSBounds(value);
        }
        else if ("style".equals(propertyName)) {
            setStyle(value);
        }
        else if ("interactions".equals(propertyName)) {
            setInteractions(value);
        }
        else if ("regions".equals(propertyName)) {
            setRegions(value);
        }
        else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    @NotNull
    public Map<java.lang.String,?> getClientSpec() {

        return buildClientSpec("MapTopology");
    }

    @Override
    @Nullable
    protected Object getViewData() {

        Map<String, Object> data = new HashMap<String, Object>();

        // A selection made on the server only sends the selected node id to the client
        boolean selectNodeAction = actions.contains(SELECT_NODE_ACTION);
        if (selectNodeAction) {
            // Removing the action first makes the id-only reply one-shot, and the early return
            // skips every other key, so the client keeps its existing map data.
            actions.remove(SELECT_NODE_ACTION);
            Object selectedItem = singleNodeSelectionModel.get("selectedItem");

            // Null when the selected item is not in the current graph, which the client receives
            // as a null selectedNodeId.
            Integer selectedNodeId = mapGraph.dataIdMap.get(selectedItem);
            data.put("selectedNodeId", selectedNodeId);
            return data;
        }

        if (regions != null) {
            List<Map<Object, String>> regionsData = new ArrayList<Map<Object, String>>();
            // A region is sent only if it has a regionId and a fillClosure and the closure returns
            // a Structure with a "color"; otherwise it is skipped without error.
            for (Structure region : regions) {
                String regionId = (String)region.get("regionId");
                Function fillClosure = (Function)region.get("fillClosure");
                if (regionId != null && fillClosure != null) {
                    Structure fill = null;
                    try {
                        fill = (Structure)fillClosure.invoke();
                    } catch (InvocationException e) {
                        // A failed closure is only logged; fill stays null and that region is left
                        // out of the list.
                        LOG.warn("Problems evaluating fillClosure", e);
                    }
                    if (fill != null) {
                        Color fillColor = (Color)fill.get("color");
                        if (fillColor != null) {
                            Map<Object, String> regionData = new HashMap<Object, String>();
                            // Ids are lowercased before sending, so "FR" and "fr" name the same
                            // client region.
                            regionData.put("id", regionId.toLowerCase());
                            regionData.put("fillColor", ColorUtils.toRGBColorString(fillColor));

                            regionsData.add(regionData);
                        }
                    }
                }
            }

            data.put("regions", regionsData);
        }

        // Sentinels: the first located node replaces both min and max, and a value still at its
        // sentinel after the loop means no node had coordinates.
        double minXCoord = Double.MAX_VALUE;
        double maxXCoord = -1 * Double.MAX_VALUE;
        double minYCoord = Double.MAX_VALUE;
        double maxYCoord = -1 * Double.MAX_VALUE;
        if (mapGraph != null) {
            List<Object> markerList = new ArrayList<Object>();
            Map<Configuration, Integer> markerIndexes = new HashMap<Configuration, Integer>();

            int i = 0;
            // Each shared marker is rendered once into the "markers" list; nodes then point at it
            // by its position, so the first marker is index 0.
            for (Configuration markerConfig : mapGraph.graphBuilder.allMarkers) {
                Map<String, Object> markerData = new HashMap<String, Object>();
                addMarkerData(markerConfig, markerData);

                markerList.add(markerData);
                markerIndexes.put(markerConfig, i);

                ++i;
            }

            data.put("markers", markerList);

            List<Object> nodes = new ArrayList<Object>();
            Map<Object, Integer> dataNodeMap = mapGraph.dataIdMap;
            for (Integer nodeId : dataNodeMap.values()) {
                MapNode nodeInfo = mapGraph.getNodeData(nodeId);
                Structure loc = nodeInfo.getLocation();
                // Nodes with no location structure are left out of "nodes" entirely.
                if (loc == null) {
                    continue;
                }

                Map<String, Object> nodeData = new HashMap<String, Object>();
                nodeData.put("id", nodeId);

                Double latitude = (Double) loc.get("latitude");
                Double longitude = (Double) loc.get("longitude");

                // The raw location is sent even when latitude or longitude is null; coordX/coordY
                // and the extent are set only when both are present.
                Map<String, Object> locData = new HashMap<String, Object>();
                locData.put("latitude", latitude);
                locData.put("longitude", longitude);
                nodeData.put("location", locData);

                if (latitude != null && longitude != null) {
                    Double[] coord = MapRepository.coordFromLatLong(latitude, longitude);
                    nodeData.put("coordX", coord[0]);
                    nodeData.put("coordY", coord[1]);
                    minXCoord = Math.min(minXCoord, coord[0]);
                    maxXCoord = Math.max(maxXCoord, coord[0]);
                    minYCoord = Math.min(minYCoord, coord[1]);
                    maxYCoord = Math.max(maxYCoord, coord[1]);
                }

                List<Configuration> markerConfigs = nodeInfo.getMarkers();
                if (markerConfigs != null && !markerConfigs.isEmpty()) {
                    List<Object> markerDataList = new ArrayList<Object>();
                    for (Configuration markerConfig : markerConfigs) {
                        Map<String, Object> markerData = new HashMap<String, Object>();
                        // Markers not in the shared list are rendered inline for this node instead
                        // of being referenced by index.
                        if (markerIndexes.containsKey(markerConfig)) {
                            markerData.put("index", markerIndexes.get(markerConfig));
                        }
                        else {
                            addMarkerData(markerConfig, markerData);
                        }

                        markerDataList.add(markerData);
                    }

                    nodeData.put("markers", markerDataList);
                }

                nodes.add(nodeData);
            }
            data.put("nodes", nodes);
        }

        Double[] coordMin = new Double[] {0.0, 0.0};
        // The world box is fixed whatever the nodes are: it bounds the geometry lookup and is sent
        // as "coordBox", with its bottom edge at the y coordinate of latitude -60.
        Double[] coordMax = new Double[] {2588.0, MapRepository.coordFromLatLong(-60d, 0.0)[1]};

        Map<String, Object> mapData = buildMapData(coordMin[0], coordMin[1], coordMax[0], coordMax[1]);
        data.put("mapData", mapData);

        Map<String, Object> coordBoxData = new HashMap<String, Object>();
        Map<String, Object> coordBoxTLData = new HashMap<String, Object>();
        coordBoxTLData.put("x", coordMin[0]);
        coordBoxTLData.put("y", coordMin[1]);
        coordBoxData.put("topLeft", coordBoxTLData);
        Map<String, Object> coordBoxBRData = new HashMap<String, Object>();
        coordBoxBRData.put("x", coordMax[0]);
        coordBoxBRData.put("y", coordMax[1]);
        coordBoxData.put("bottomRight", coordBoxBRData);
        data.put("coordBox", coordBoxData);

        // Each corner is applied on its own: with only topLeft complete, the minimum comes from
        // the bounds and the maximum still comes from the nodes.
        if (gpsBounds != null) {
            Structure topLeftBB = (Structure)gpsBounds.get("topLeft");
            if (topLeftBB != null) {
                Double lat = (Double) topLeftBB.get("latitude");
                Double lng = (Double) topLeftBB.get("longitude");

                if (lat != null && lng != null) {
                    Double[] coords = MapRepository.coordFromLatLong(lat, lng);
                    minXCoord = coords[0];
                    minYCoord = coords[1];
                }
            }

            Structure bottomRightBB = (Structure)gpsBounds.get("bottomRight");
            if (bottomRightBB != null) {
                Double lat = (Double) bottomRightBB.get("latitude");
                Double lng = (Double) bottomRightBB.get("longitude");

                if (lat != null && lng != null) {
                    Double[] coords = MapRepository.coordFromLatLong(lat, lng);
                    maxXCoord = coords[0];
                    maxYCoord = coords[1];
                }
            }
        }

        // Any side still at its sentinel falls back to the world box; with no located nodes and no
        // gpsBounds, the initial box equals coordBox.
        if (minXCoord == Double.MAX_VALUE) {
            minXCoord = coordMin[0];
        }
        if (maxXCoord == -1 * Double.MAX_VALUE) {
            maxXCoord = coordMax[0];
        }
        if (minYCoord == Double.MAX_VALUE) {
            minYCoord = coordMin[1];
        }
        if (maxYCoord == -1 * Double.MAX_VALUE) {
            maxYCoord = coordMax[1];
        }

        Map<String, Object> initBoxData = new HashMap<String, Object>();
        Map<String, Object> initBoxTLData = new HashMap<String, Object>();
        Map<String, Object> initBoxBRData = new HashMap<String, Object>();
        initBoxTLData.put("x", minXCoord);
        initBoxTLData.put("y", minYCoord);
        initBoxBRData.put("x", maxXCoord);
        initBoxBRData.put("y", maxYCoord);
        initBoxData.put("topLeft", initBoxTLData);
        initBoxData.put("bottomRight", initBoxBRData);

        // The client receives either "newBoundingBox" (sent once after a bounds change) or
        // "initBoundingBox", never both.
        if (bbChanged) {
            data.put("newBoundingBox", initBoxData);
            bbChanged = false;
        }
        else {
            data.put("initBoundingBox", initBoxData);
        }

        // Zoom widths are measured along the equator from longitude 0: scale 0 shows 2588 units,
        // scale 50 shows 40 degrees, scale 100 shows 5 degrees, and autoMax equals 20 degrees.
        Double zeroLongCoord = MapRepository.coordFromLatLong(0d, 0d)[0];
        Double zoomMinCoord = MapRepository.coordFromLatLong(0d, 5d)[0] - zeroLongCoord;
        Double zoomMiddleCoord = MapRepository.coordFromLatLong(0d, 40d)[0] - zeroLongCoord;
        Double zoomMaxCoord = 2588d;
        Double autoScaleMaxCoord = MapRepository.coordFromLatLong(0d, 20d)[0] - zeroLongCoord;

        Map<String, Object> zoomExtents = new HashMap<String, Object>();

        zoomExtents.put("scaleMin", 0);
        zoomExtents.put("scaleTurn", 50);
        zoomExtents.put("scaleMax", 100);
        zoomExtents.put("coordAtScaleMin", zoomMaxCoord);
        zoomExtents.put("coordAtScaleTurn", zoomMiddleCoord);
        zoomExtents.put("coordAtScaleMax", zoomMinCoord);
        zoomExtents.put("autoMax", autoScaleMaxCoord);
        data.put("zoomExtents", zoomExtents);

        if (interactions != null) {
            // Values are copied as stored, so a missing "pan" or "zoom" entry is sent as null
            // rather than as true.
            Object pan = interactions.get("pan");
            data.put("pannable", pan);

            Object zoom = interactions.get("zoom");
            data.put("zoomable", zoom);
        }
        else {
            data.put("pannable", true);
            data.put("zoomable", true);
        }

        // Same LIGHT default as addMarkerData uses, so the map and the icons agree when no style
        // is set.
        data.put("style", style != null ? style.name() : Style.LIGHT.name());

        return data;
    }

    /**
     * Leaves markerData untouched when there is no icon. Icons are rendered with the current
     * style, or LIGHT when none is set.
     */
    protected void addMarkerData(Configuration markerConfig, Map<String, Object> markerData) {
        Icon icon = (Icon) markerConfig.get("icon");
        if (icon != null) {
            // Sizes are in the same units passed to renderIcon; 32 is used when none is
            // configured.
            Integer iconSize = (Integer) markerConfig.get("size");
            if (iconSize == null) {
                iconSize = 32;
            }

            Structure fp = (Structure) markerConfig.get("anchorPoint");

            Integer fpX = null;
            Integer fpY = null;
            if (fp != null) {
                fpX = (Integer) fp.get("x");
                fpY = (Integer) fp.get("y");
            }

            // The default anchor is the bottom centre: size 32 gives focusX 16 and focusY 31.
            if (fpX == null) {
                fpX = iconSize / 2;
            }
            if (fpY == null) {
                fpY = iconSize - 1;
            }

            markerData.put("focusX", fpX);
            markerData.put("focusY", fpY);

            Map<String, Object> normalData = new HashMap<String, Object>();
            markerData.put("normal", normalData);

            // The normal state is always rendered; the selected and highlighted states are added
            // only when their flags are true.
            Map<String, Object> iconData =
                    (Map) RenderFunctions.renderIcon(icon, iconSize, "root", (style != null ? style : Style.LIGHT).name(), "NORMAL");
            normalData.put("icon", iconData);

            Structure nmi = (Structure)markerConfig.get("normalMarkerInfo");
            if (nmi != null) {
                // The hit area is copied field by field, so missing x, y, w or h entries are sent
                // as null.
                Structure ha = (Structure)nmi.get("hitArea");
                if (ha != null) {
                    Map<String, Object> rectData = new HashMap<String, Object>();
                    rectData.put("x", ha.get("x"));
                    rectData.put("y", ha.get("y"));
                    rectData.put("w", ha.get("w"));
                    rectData.put("h", ha.get("h"));
                    normalData.put("hitArea", rectData);
                }
            }

            Boolean supportsSelection = (Boolean) markerConfig.get("supportsSelection");
            // A null flag counts as false, so "selected" is omitted unless the flag is explicitly
            // true.
            if (supportsSelection != null && supportsSelection) {
                Map<String, Object> selectedData = new HashMap<String, Object>();
                markerData.put("selected", selectedData);

                selectedData.put("icon", RenderFunctions.renderIcon(icon, iconSize, "root", (style != null ? style : Style.LIGHT).name(), "SELECTED"));

                Structure smi = (Structure)markerConfig.get("selectedMarkerInfo");
                if (smi != null) {
                    Structure ha = (Structure)smi.get("hitArea");
                    if (ha != null) {
                        Map<String, Object> rectData = new HashMap<String, Object>();
                        rectData.put("x", ha.get("x"));
                        rectData.put("y", ha.get("y"));
                        rectData.put("w", ha.get("w"));
                        rectData.put("h", ha.get("h"));
                        selectedData.put("hitArea", rectData);
                    }
                }
            }

            Boolean supportsInteraction = (Boolean) markerConfig.get("supportsInteraction");
            // Same rule as selection: the "highlighted" state exists only when supportsInteraction
            // is true.
            if (supportsInteraction != null && supportsInteraction) {
                Map<String, Object> highlightedData = new HashMap<String, Object>();
                markerData.put("highlighted", highlightedData);

                highlightedData.put("icon", RenderFunctions.renderIcon(icon, iconSize, "root", (style != null ? style : Style.LIGHT).name(), "HIGHLIGHTED"));
                Structure hmi = (Structure)markerConfig.get("highlightedMarkerInfo");
                if (hmi != null) {
                    Structure ha = (Structure)hmi.get("hitArea");
                    if (ha != null) {
                        Map<String, Object> rectData = new HashMap<String, Object>();
                        rectData.put("x", ha.get("x"));
                        rectData.put("y", ha.get("y"));
                        rectData.put("w", ha.get("w"));
                        rectData.put("h", ha.get("h"));
                        highlightedData.put("hitArea", rectData);
                    }
                }
            }
        }
    }

    @Override
    protected void buildGraph() {
        // A fresh graph is built on every call, so ids from an earlier graph may point at other
        // nodes afterwards.
        mapGraph = new MapGraph();
        mapGraph.buildGraph(this, allNodes, tags);

        // Keys are counters in allData order: the first data object is key 0, the next key 1, and
        // so on.
        BidiMap map = new DualHashBidiMap();
        int counter = 0;
        for (Object o : mapGraph.allData) {
            map.put(counter, o);
            ++counter;
        }

        singleNodeSelectionModel.setData(map);
    }

    /**
     * Looks up stored map elements inside the rectangle and sorts them by "type" into four lists;
     * elements with another type or with no data are dropped.
     */
    protected Map<String, Object> buildMapData(double left, double top, double right, double bottom) {
        List<MapElement> mapShapes = MapRepository.findElementsInView(left, top, right, bottom);

        Map<String, Object> mapData = new HashMap<String, Object>();
        List<Object> countryAreaData = new ArrayList<Object>();
        List<Object> countryBorderData = new ArrayList<Object>();
        List<Object> lakeData = new ArrayList<Object>();
        List<Object> riverData = new ArrayList<Object>();

        for (MapElement element : mapShapes) {
            Map<?, ?> elementData = (Map<?, ?>) MapRepository.getElementData(element);
            if (elementData != null) {
                // Copied so that the subregion keys added below change only this copy and not the
                // map returned by MapRepository.
                LinkedHashMap<Object, Object> data = new LinkedHashMap<Object, Object>(elementData);

                String dataType = (String) data.get("type");
                if (dataType != null) {
                    if ("countryArea".equals(dataType)) {
                        countryAreaData.add(data);

                        // Only country areas that carry "detailsAtScale" are expanded; their
                        // sub-elements are looked up by the country's id inside its own
                        // x0/y0/x1/y1 bounds.
                        if (data.containsKey("detailsAtScale")) {
                            Map<?, ?> boundsMap = (Map<?, ?>)data.get("bounds");
                            List<MapElement> subRegions = MapRepository.findElementsInView((String)data.get("id"),
                                    (Double) boundsMap.get("x0"), (Double) boundsMap.get("y0"),
                                    (Double) boundsMap.get("x1"), (Double) boundsMap.get("y1"));

                            if (!subRegions.isEmpty()) {
                                List<Object> subRegionAreaData = new ArrayList<Object>();
                                List<Object> subRegionBorderData = new ArrayList<Object>();
                                List<Object> subRiverData = new ArrayList<Object>();
                                List<Object> subLakeData = new ArrayList<Object>();
                                for (MapElement subRegionElement : subRegions) {
                                    Map<?, ?> subRegionElementData = (Map<?, ?>) MapRepository.getElementData(subRegionElement);
                                    if (subRegionElementData != null) {
                                        // Checked apart from the chain below; sub-elements are
                                        // added as returned, without the copy made for top-level
                                        // elements.
                                        if ("regionBorder".equals(subRegionElementData.get("type"))) {
                                            subRegionBorderData.add(subRegionElementData);
                                        }

                                        if ("regionArea".equals(subRegionElementData.get("type"))) {
                                            subRegionAreaData.add(subRegionElementData);
                                        }
                                        else if ("lakes".equals(subRegionElementData.get("type"))) {
                                            subLakeData.add(subRegionElementData);
                                        }
                                        else if ("rivers".equals(subRegionElementData.get("type"))) {
                                            subRiverData.add(subRegionElementData);
                                        }
                                    }
                                }

                                // Empty sub-lists are left out, so these keys appear only when at
                                // least one matching sub-element exists.
                                if (!subRegionAreaData.isEmpty()) {
                                    data.put("subregionAreas", subRegionAreaData);
                                }
                                if (!subRegionBorderData.isEmpty()) {
                                    data.put("subregionBorders", subRegionBorderData);
                                }
                                if (!subRiverData.isEmpty()) {
                                    data.put("subrivers", subRiverData);
                                }
                                if (!subLakeData.isEmpty()) {
                                    data.put("sublakes", subLakeData);
                                }
                            }
                        }
                    }
                    else if ("countryBorder".equals(dataType)) {
                        countryBorderData.add(data);
                    }
                    else if ("lakes".equals(dataType)) {
                        lakeData.add(data);
                    }
                    else if ("rivers".equals(dataType)) {
                        riverData.add(data);
                    }
                }
            }
        }


        // All four keys are always present, even when a list is empty.
        mapData.put("countryAreas", countryAreaData);
        mapData.put("countryBorders", countryBorderData);
        mapData.put("lakes", lakeData);
        mapData.put("rivers", riverData);

        return mapData;
    }

    /**
     * Expects arguments[0] to be the new value and arguments[1] the property name; null selections
     * and other properties are ignored.
     */
    public class NodeListener implements Listener {

        @Override
        public void handleEvent(@NotNull String eventName, Object... arguments) {
            if ("propertyChanged".equals(eventName)) {
                Object changedPropertyName = arguments[1];
                if ("selectedItem".equals(changedPropertyName)) {
                    Object selectedItem = arguments[0];
                    if (selectedItem != null) {
                        Integer selectedNodeId = mapGraph.dataIdMap.get(selectedItem);
                        if (selectedNodeId != null) {
                            MapNode nodeData = mapGraph.getNodeData(selectedNodeId);
                            if (nodeData != null) {
                                AssociationInstance nodeAssnInstance = nodeData.getAssnInstance();
                                // Fires for every non-null selection in the graph, whether it came
                                // from the client or the server.
                                nodeAssnInstance.emitEvent("selected", container);

                                // Only server-side selections queue the id-only update, since the
                                // client already shows its own pick.
                                if (!nodeSelectedFromClient) {
                                    MapTopology.this.actions.add(MapTopology.SELECT_NODE_ACTION);
                                    repaint();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
