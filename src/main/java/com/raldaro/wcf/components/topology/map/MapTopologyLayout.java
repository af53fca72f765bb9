package com.raldaro.wcf.components.topology.map;

import com.raldaro.forge.ui.core.module.map.MapElement;
import com.raldaro.forge.ui.core.module.map.MapRepository;
import com.raldaro.wcf.components.topology.BaseTopologyLayout;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The view component of a world map topology: the nodes of its "nodes" runtime value are placed on
 * the map by the map node associations of its "tags".
 */
public class MapTopologyLayout extends BaseTopologyLayout {

    protected MapGraph topologyGraph;

    public MapTopologyLayout(@NotNull Builder builder) {
        super(builder);
    }

    @Override
    public MapGraph getTopologyGraph() {
        return topologyGraph;
    }

    @Override
    public void createTopologyGraph(@NotNull ComponentContext componentContext, boolean doLayout) throws RuntimeValueException {
        // set first: sizing the nodes while the graph is built reads it through this layout
        topologyGraph = new MapGraph(this, componentContext.getTimeRange(), doLayout);
        topologyGraph.buildGraph(componentContext);
    }

    /** The tags whose map node associations place the nodes; none when unset. */
    public List<String> getTags() {
        List<String> tags = getConfiguration().getList("tags");
        return tags != null ? tags : Collections.<String>emptyList();
    }

    /** The zoom control is shown unless "showZoomControl" is set to false. */
    public boolean isShowZoomControl() {
        ConfigDataObject config = getConfiguration();
        return config.get("showZoomControl") == null || config.getBoolean("showZoomControl");
    }

    /**
     * The map's shapes in the given box, grouped by their "type": country areas (with the region
     * areas, borders, rivers and lakes inside countries marked detailsAtScale), country borders, lakes and
     * rivers. Elements without a type or of another type are left out.
     */
    protected Map<String, Object> buildMapData(double left, double top, double right, double bottom) {
        List<Object> countryAreaData = new ArrayList<Object>();
        List<Object> countryBorderData = new ArrayList<Object>();
        List<Object> lakeData = new ArrayList<Object>();
        List<Object> riverData = new ArrayList<Object>();

        for (MapElement element : MapRepository.findElementsInView(left, top, right, bottom)) {
            Map<?, ?> elementData = (Map<?, ?>) MapRepository.getElementData(element);
            if (elementData == null) {
                continue;
            }
            // a copy, so the sub-region keys added here stay out of the repository's data
            Map<Object, Object> data = new LinkedHashMap<Object, Object>(elementData);
            Object dataType = data.get("type");
            if ("countryArea".equals(dataType)) {
                countryAreaData.add(data);
                if (data.containsKey("detailsAtScale")) {
                    addSubRegions(data);
                }
            } else if ("countryBorder".equals(dataType)) {
                countryBorderData.add(data);
            } else if ("lakes".equals(dataType)) {
                lakeData.add(data);
            } else if ("rivers".equals(dataType)) {
                riverData.add(data);
            }
        }

        Map<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("countryAreas", countryAreaData);
        mapData.put("countryBorders", countryBorderData);
        mapData.put("lakes", lakeData);
        mapData.put("rivers", riverData);
        return mapData;
    }

    /** Adds the non-empty lists of region areas, region borders, rivers and lakes inside the country's bounds. */
    private static void addSubRegions(Map<Object, Object> data) {
        Map<?, ?> bounds = (Map<?, ?>) data.get("bounds");
        List<Object> areas = new ArrayList<Object>();
        List<Object> borders = new ArrayList<Object>();
        List<Object> rivers = new ArrayList<Object>();
        List<Object> lakes = new ArrayList<Object>();
        for (MapElement element : MapRepository.findElementsInView((String) data.get("id"), (Double) bounds.get("x0"), (Double) bounds.get("y0"),
                (Double) bounds.get("x1"), (Double) bounds.get("y1"))) {
            Map<?, ?> elementData = (Map<?, ?>) MapRepository.getElementData(element);
            if (elementData == null) {
                continue;
            }
            Object type = elementData.get("type");
            if ("regionArea".equals(type)) {
                areas.add(elementData);
            } else if ("regionBorder".equals(type)) {
                borders.add(elementData);
            } else if ("lakes".equals(type)) {
                lakes.add(elementData);
            } else if ("rivers".equals(type)) {
                rivers.add(elementData);
            }
        }
        if (!areas.isEmpty()) {
            data.put("subregionAreas", areas);
        }
        if (!borders.isEmpty()) {
            data.put("subregionBorders", borders);
        }
        if (!rivers.isEmpty()) {
            data.put("subrivers", rivers);
        }
        if (!lakes.isEmpty()) {
            data.put("sublakes", lakes);
        }
    }
}
