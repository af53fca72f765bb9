/*
 * Builds the contents of a map graph from a topology: as node objects are handled, each gets a
 * MapNode registered in the shared MapGraph and its association is recorded, and afterwards every
 * Configuration in those associations' markerSet lists is collected. The constructor runs the
 * whole build, calling getAllData before addAllData, so the builder is filled once it exists.
 * handleNodeObject writes straight into the graph's maps, so the graph passed in must already be
 * set up.
 */
package com.raldaro.forge.ui.views.atomic.topology.geomap;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.data.index.Index;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.views.associations.AssociationInstance;
import com.raldaro.forge.ui.views.atomic.topology.BaseGraphBuilder;
import com.raldaro.forge.ui.views.atomic.topology.BaseTopology;
import com.raldaro.forge.ui.views.atomic.topology.NodePlacement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MapBuilder extends BaseGraphBuilder  {
    private static final Index<Association> TYPE_TO_MAP_NODE = EditableType.INDEX_MANAGER.getIndex("forge.ui.views.geomap:typeToMapNode");
    protected MapGraph mapGraph;
    /**
     * Data objects gathered by getOneNodeList; addAllData hands this list to addData.
     */
    protected final List<Object> mapNodeData = new ArrayList<>();
    protected Set<Association> allAssns = new HashSet<>();
    /**
     * Insertion-ordered so markers keep the order they are found in, with duplicates dropped.
     */
    protected Set<Configuration> allMarkers = new LinkedHashSet<>();


    public MapBuilder(MapTopology topology, MapGraph mapGraph, List<Writable> allNodes, List<String> tags) {
        super(tags, TYPE_TO_MAP_NODE);
        this.mapGraph = mapGraph;
        getAllData(allNodes);
        addAllData(topology);
    }

    @Override
    protected void getOneNodeList(Object[] scope, @Nullable Function dataRV, int index, NodePlacement nodePlacement) {
        List<Object> nodeDataList = getData(scope, dataRV);
        mapNodeData.addAll(nodeDataList);
    }

    public void addAllData(MapTopology topology) {
        addData(topology, mapNodeData, null, false);
        // Only associations already passed to handleNodeObject are in allAssns at this point, so
        // markers come only from those.
        for (Association assn : allAssns) {
          List<?> markerSet = (List<?>)assn.get("markerSet");
          if (markerSet != null) {
            for (Object markerObj : markerSet) {
              if (markerObj != null && markerObj instanceof Configuration) {
                allMarkers.add((Configuration)markerObj);
              }
            }
          }
        }

    }

    @Override
    public void handleNodeObject(BaseTopology topology, Type type, boolean isList, Object nodeObject, @NotNull Association nodeAssn, AssociationInstance ai, String columnId, boolean isNonDisplayedType, boolean isGroup){
        allAssns.add(nodeAssn);
        Map<Object,Integer> dataIdMap = mapGraph.dataIdMap;
        // Both lookups are needed because get alone returns null both for an unseen object and for
        // one stored with a null id, and only the latter is skipped.
        boolean containsKey = dataIdMap.containsKey(nodeObject);
        Integer target = dataIdMap.get(nodeObject);
        // Objects registered without a node id are skipped
        if (containsKey && target == null)  {
            return;
        }
        else  if (target == null || !mapGraph.idNodeMap.get(target).isDisplayed()) {
            Integer id = MapNode.createDataObjectNode((MapTopology) topology, mapGraph, type, nodeObject, nodeAssn, ai);
            dataIdMap.put(nodeObject, id);
            // Each node creation appends the object here.
            mapGraph.allData.add(nodeObject);
        }
    }

}
