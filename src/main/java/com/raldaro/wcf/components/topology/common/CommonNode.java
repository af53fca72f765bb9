package com.raldaro.wcf.components.topology.common;

import com.raldaro.wcf.components.topology.BaseTopologyLayout;
import com.raldaro.wcf.components.topology.BaseTopologyNode;
import com.raldaro.wcf.components.topology.Enums;

import y.base.Node;

/**
 * The data of one node of a topology graph: its id, the data object it shows and whether it is
 * displayed.
 */
public class CommonNode extends BaseTopologyNode {

    /** The side of a node's marker at the normal zoom level. */
    public static final int MARKER_SIZE = 48;

    protected final int id;
    protected final Object data;
    protected boolean displayed = true;

    public CommonNode(int id, Object data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public Object getData() {
        return data;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    /**
     * Sizes the node in the layout's graph: the marker, halved for minimized and a quarter for
     * miniscule, doubled for maximized, with the theme's padding and border around it.
     */
    public static void calcAllSizes(BaseTopologyLayout topologyLayout, Node target, Enums.ZoomLevel calcZoomLevel) {
        int marker;
        switch (calcZoomLevel) {
            case miniscule:
                marker = MARKER_SIZE / 4;
                break;
            case minimized:
                marker = MARKER_SIZE / 2;
                break;
            case maximized:
                marker = MARKER_SIZE * 2;
                break;
            default:
                marker = MARKER_SIZE;
                break;
        }
        int size = marker + 2 * (topologyLayout.getNodePadding() + topologyLayout.getBorderWidth());
        topologyLayout.getTopologyGraph().getGraph().setSize(target, size, size);
    }
}
