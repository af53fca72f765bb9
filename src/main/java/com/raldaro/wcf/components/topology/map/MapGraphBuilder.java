package com.raldaro.wcf.components.topology.map;

import com.raldaro.forge.ui.core.module.map.MapRepository;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.association.BaseAssociation;
import com.raldaro.wcf.core.module.association.BaseNodeAssociation;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import y.base.Node;

/**
 * Builds the nodes of a map topology from the objects of the configured "nodes" runtime value. Each
 * object is placed by the first map node association of one of the configured tags that matches its
 * type: the association's "latitude", "longitude" and "value" are evaluated with the object as
 * "currentNode". The builder keeps the range of the values and the box around the placed nodes.
 */
public class MapGraphBuilder {

    private static final Log LOG = LogFactory.getLog(MapGraphBuilder.class);

    /** The objects of the "nodes" runtime value, in its order. */
    public final List<Object> explicitData = new ArrayList<Object>();
    public double lowerBound;
    public double upperBound;
    /** The top-left (x, y) map coordinates of the box around the placed nodes. */
    public Double[] bbCoordUpper;
    /** The bottom-right (x, y) map coordinates of the box around the placed nodes. */
    public Double[] bbCoordLower;

    protected final MapTopologyLayout topologyLayout;
    protected final MapGraph graph;

    public MapGraphBuilder(@NotNull ComponentContext componentContext, @NotNull MapTopologyLayout topologyLayout, @NotNull MapGraph graph,
                           @Nullable TimeRange timeRange) throws RuntimeValueException {
        this.topologyLayout = topologyLayout;
        this.graph = graph;

        Object nodes = topologyLayout.getConfiguration().get("nodes");
        if (nodes instanceof RuntimeValue) {
            nodes = ((RuntimeValue) nodes).getValue(componentContext, timeRange);
        }
        if (nodes instanceof List) {
            explicitData.addAll((List<?>) nodes);
        } else if (nodes != null) {
            explicitData.add(nodes);
        }

        List<String> tags = topologyLayout.getTags();
        int id = 0;
        for (Object object : explicitData) {
            graph.addNode(object, new MapNode(++id, object, findAssociation(object, tags)));
        }
        updateNodeValues(componentContext, timeRange);
    }

    @Nullable
    protected static Association findAssociation(Object object, List<String> tags) {
        Type type = null;
        boolean isList = object instanceof List;
        if (isList) {
            type = TypeSupport.getCommonType((List<?>) object);
        } else if (object instanceof DataObject) {
            type = ((DataObject) object).getType();
        }
        if (type == null) {
            return null;
        }
        for (String tag : tags) {
            Set<Association> assns = ModuleManager.getMapNodeForTagAndType(tag, type, isList);
            if (!assns.isEmpty()) {
                return assns.iterator().next();
            }
        }
        return null;
    }

    /**
     * Evaluates the location and value of each node again over the time range, then the range of
     * the values and the box around the placed nodes; with no placed node the box is the whole map.
     */
    public void updateNodeValues(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange) {
        double lower = Double.MAX_VALUE;
        double upper = -Double.MAX_VALUE;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        for (Object object : explicitData) {
            Node node = graph.getDataNodeMap().get(object);
            MapNode nodeData = node != null ? graph.getNodeData(node) : null;
            if (nodeData == null || nodeData.nodeAssn == null) {
                continue;
            }
            Context sourceContext = new SimpleContext();
            sourceContext.put(BaseNodeAssociation.CURRENT_NODE_INPUT_KEY, object);
            Context nodeContext = BaseAssociation.createAssociationContext(componentContext, sourceContext, nodeData.nodeAssn);
            nodeContext.put(BaseNodeAssociation.CURRENT_NODE_INPUT_KEY, object);
            componentContext.pushContext(nodeContext);
            try {
                Double latitude = evaluateDouble(componentContext, nodeData.nodeAssn, "latitude", timeRange);
                Double longitude = evaluateDouble(componentContext, nodeData.nodeAssn, "longitude", timeRange);
                nodeData.value = evaluateDouble(componentContext, nodeData.nodeAssn, "value", timeRange);
                nodeData.location = (latitude != null && longitude != null) ? new Pair<Double, Double>(latitude, longitude) : null;
            } finally {
                componentContext.popContext();
            }

            if (nodeData.value != null) {
                lower = Math.min(lower, nodeData.value);
                upper = Math.max(upper, nodeData.value);
            }
            if (nodeData.location != null) {
                Double[] coord = MapRepository.coordFromLatLong(nodeData.location.getFirst(), nodeData.location.getSecond());
                minX = Math.min(minX, coord[0]);
                minY = Math.min(minY, coord[1]);
                maxX = Math.max(maxX, coord[0]);
                maxY = Math.max(maxY, coord[1]);
            }
        }

        lowerBound = lower == Double.MAX_VALUE ? 0 : lower;
        upperBound = upper == -Double.MAX_VALUE ? 0 : upper;
        if (minX == Double.MAX_VALUE) {
            // the whole map, as AjaxMapTopology's coordinate box
            bbCoordUpper = new Double[]{0.0, 0.0};
            bbCoordLower = new Double[]{2588.0, MapRepository.coordFromLatLong(-60, 0)[1]};
        } else {
            bbCoordUpper = new Double[]{minX, minY};
            bbCoordLower = new Double[]{maxX, maxY};
        }
    }

    /** A null, missing or unconvertible value, or a failed evaluation, gives null. */
    @Nullable
    protected static Double evaluateDouble(@NotNull ComponentContext componentContext, @NotNull Association nodeAssn, @NotNull String property,
                                           @Nullable TimeRange timeRange) {
        Object value = nodeAssn.getConfiguration().get(property);
        try {
            if (value instanceof RuntimeValue) {
                value = ((RuntimeValue) value).getValue(componentContext, timeRange);
            }
            return value != null ? ConversionUtils.convertToDouble(value) : null;
        } catch (RuntimeValueException e) {
            LOG.warn("error evaluating " + property + " of map node association", e);
        } catch (IllegalArgumentException e) {
            LOG.warn("error converting " + property + " of map node association to a number", e);
        }
        return null;
    }

    /** True when at least one node is displayed at a place on the map. */
    public boolean hasData() {
        for (Node node : graph.getDataNodeMap().values()) {
            MapNode nodeData = graph.getNodeData(node);
            if (nodeData.isDisplayed() && nodeData.getLocation() != null) {
                return true;
            }
        }
        return false;
    }
}
