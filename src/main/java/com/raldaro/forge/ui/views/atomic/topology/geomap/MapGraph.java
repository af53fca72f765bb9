/*
 * Holds the shared state of one map: data objects to node ids, node ids to MapNode, and the data
 * given nodes. buildGraph fills it by constructing a MapBuilder over this graph.
 */
package com.raldaro.forge.ui.views.atomic.topology.geomap;

import com.raldaro.forge.data.Writable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapGraph  {
  protected MapBuilder graphBuilder;
  protected final Map<Object,Integer> dataIdMap = new HashMap<>();
  protected List<Object> allData = new ArrayList<>();
  protected Map<Integer,MapNode> idNodeMap = new HashMap<>();
  private  int nextId;

  protected void setNodeData(Integer id, MapNode nodeData) {
      idNodeMap.put(id, nodeData);
  }

  /**
   * Pre-increments, so the first id is 1 and ids are unique within one graph.
   */
  protected int getNextId() {
      ++nextId;
      return nextId;
  }

  public MapNode getNodeData(Integer id) {
      return idNodeMap.get(id);
  }


  protected void buildGraph(MapTopology topology, List<Writable> allNodes, List<String> tags) {
    graphBuilder = new MapBuilder(topology, this, allNodes, tags);
  }
}
