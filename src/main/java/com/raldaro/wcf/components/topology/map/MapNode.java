package com.raldaro.wcf.components.topology.map;

import com.raldaro.wcf.components.topology.common.CommonNode;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.util.collections.Pair;

import org.jetbrains.annotations.Nullable;

/**
 * A node of a map topology: the map node association that places its data object, and the latitude,
 * longitude and value that association gave it last.
 */
public class MapNode extends CommonNode {

    protected final Association nodeAssn;
    protected Pair<Double, Double> location;
    protected Double value;

    public MapNode(int id, Object data, @Nullable Association nodeAssn) {
        super(id, data);
        this.nodeAssn = nodeAssn;
        // an object no association places is not shown
        this.displayed = nodeAssn != null;
    }

    /** The latitude and longitude, or null when the node has no place on the map. */
    public Pair<Double, Double> getLocation() {
        return location;
    }

    public Double getValue() {
        return value;
    }
}
