/*
 * Map-specific graph that plugs a MapGraphBuilder and a MapTopologyLayout into CommonGraph.
 * buildGraph creates the builder from the layout, this graph and the time range. When layout was
 * requested at construction, it then sizes the builder's explicitData at the layout's zoom level.
 */
package com.raldaro.wcf.components.topology.map;

import com.raldaro.wcf.components.topology.Enums;
import com.raldaro.wcf.components.topology.common.CommonGraph;
import com.raldaro.wcf.components.topology.common.CommonNode;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

import org.jetbrains.annotations.NotNull;

import y.base.Node;

public class MapGraph extends CommonGraph {

    public    MapGraph(MapTopologyLayout topologyLayout, TimeRange timeRange, boolean doLayout) throws RuntimeValueException {
        super(timeRange, doLayout);
        this.topologyLayout = topologyLayout;
    }


    @Override
    protected MapGraphBuilder getGraphBuilder() {
        // The cast holds once buildGraph has stored a MapGraphBuilder in graphBuilder.
        return (MapGraphBuilder) graphBuilder;
    }


    @Override
    protected MapTopologyLayout getTopologyLayout() {
        return (MapTopologyLayout) topologyLayout;
    }


    @Override
    public MapNode getNodeData(Node node) {
        // Looks the node up in the node map and casts the stored data to MapNode.
        return (MapNode) getNodeMap().get(node);
    }

    
    @Override
    public void buildGraph(@NotNull ComponentContext componentContext) throws RuntimeValueException {
        // The builder is created before sizing because calcDimensions reads its explicitData.
        graphBuilder = new MapGraphBuilder(componentContext, getTopologyLayout(), this, timeRange);
        if (isDoLayout) {
            calcDimensions(componentContext, topologyLayout.getZoomLevel());
        }
    }

    
    @Override
    protected void print(Appendable out, boolean showEdges) {
    }


    @Override
    protected void calcAllSizes(Node target, Enums.ZoomLevel calcZoomLevel) {
        // Delegates to CommonNode's shared size calculation, using this graph's map layout.
        CommonNode.calcAllSizes(getTopologyLayout(), target, calcZoomLevel);
    }


    protected void calcDimensions(ComponentContext componentContext, Enums.ZoomLevel calcZoomLevel) {        
        // Sizes every object in the builder's explicitData at the layout's current zoom level.
        calcAndSetSizeForObjList(getGraphBuilder().explicitData, topologyLayout.getZoomLevel());
    }
}
