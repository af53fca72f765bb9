/*
 * Wraps one data object with its type and association for a map view, and reads map settings such
 * as location and markers from its association instance. createDataObjectNode builds a node and
 * registers it in the graph under a fresh id, returning that id to the caller.
 */
package com.raldaro.forge.ui.views.atomic.topology.geomap;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.views.associations.AssociationInstance;
import com.raldaro.forge.ui.views.atomic.topology.BaseNode;
import com.raldaro.forge.ui.views.atomic.topology.BaseTopology;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MapNode extends BaseNode {

    protected MapNode(Object dataObject, Type dataType, Association nodeAssn, AssociationInstance nodeAssnInstance) {
        super(dataObject, dataType, nodeAssn, nodeAssnInstance);
    }

    public static Integer createDataObjectNode(MapTopology topology, @NotNull MapGraph mapGraph, Type type, Object dataObject, Association nodeAssn, AssociationInstance ai) {
        MapNode topologyNode = new MapNode(dataObject, type, nodeAssn, ai);
        return topologyNode.init(topology, mapGraph);
    }

    /**
     * Takes the next id from the graph and stores this node under it, so getNodeData(id) finds it;
     * the builder records the returned id for the data object.
     */
    protected Integer init(@NotNull BaseTopology topology, @NotNull MapGraph mapGraph) {
        id = mapGraph.getNextId();
        mapGraph.setNodeData(id, this);
        return id;
    }

    /**
     * Returns null when there is no association instance or it has no location value.
     */
    protected Structure getLocation() {
        Structure location = null;
        if (nodeAssnInstance != null) {
            location =(Structure)nodeAssnInstance.get("location");
        }
        return location;
    }

    /**
     * Null when there is no association instance or it has no markers value.
     */
    protected List<Configuration> getMarkers() {
        List<Configuration> markers = null;
        if (nodeAssnInstance != null) {
            markers = (List<Configuration>)nodeAssnInstance.get("markers");
        }
        return markers;
    }

}
