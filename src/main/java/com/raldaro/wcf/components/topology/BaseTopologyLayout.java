package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.components.topology.common.CommonGraph;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;

import java.awt.Image;

import org.jetbrains.annotations.NotNull;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * The view component of a topology: it builds the graph of its nodes, whose windows it holds as
 * nested components, the zoom level, the selection and the node measures that the delegate's theme
 * sets, and the theme style the writers draw edges with.
 */
public abstract class BaseTopologyLayout extends BaseContainerViewComponent {

    /** The theme style of edges and arrowheads; set by the delegate from the theme on each render. */
    public ThemeObject themeObject;

    /** The image the panner's thumbnail is drawn into. */
    public Image thumbnailImage;

    public Enums.ZoomLevel zoomLevel = Enums.ZoomLevel.normal;

    protected int nodePadding;
    protected int nodeLabelHeight;
    protected int nodeLabelPadding;
    protected int borderWidth;

    protected Object currentSelectedData;

    protected BaseTopologyLayout(@NotNull Builder builder) {
        super(builder);
        readZoomLevel();
    }

    @Override
    protected void reloadViewConfiguration() {
        super.reloadViewConfiguration();
        readZoomLevel();
    }

    private void readZoomLevel() {
        ConfigDataObject config = getConfiguration();
        Enums.ZoomLevel level = config != null && config.getType().hasProperty("zoomLevel")
                ? config.getEnumValue("zoomLevel", Enums.ZoomLevel.class) : null;
        if (level != null) {
            zoomLevel = level;
        }
    }

    public abstract CommonGraph getTopologyGraph();

    /**
     * Builds a fresh graph of the configured data; with doLayout the nodes are sized at once.
     */
    public abstract void createTopologyGraph(@NotNull ComponentContext componentContext, boolean doLayout) throws RuntimeValueException;

    public Enums.ZoomLevel getZoomLevel() {
        return zoomLevel;
    }

    /** The y coordinate of the node's bottom edge in the laid out graph. */
    public int getBottom(Node node) {
        LayoutGraph graph = getTopologyGraph().getGraph();
        return (int) (graph.getY(node) + graph.getHeight(node));
    }

    public Object getCurrentSelectedData() {
        return currentSelectedData;
    }

    public void setCurrentSelectedData(Object currentSelectedData) {
        this.currentSelectedData = currentSelectedData;
    }

    public int getNodePadding() {
        return nodePadding;
    }

    public void setNodePadding(Integer nodePadding) {
        this.nodePadding = nodePadding != null ? nodePadding : 0;
    }

    public int getNodeLabelHeight() {
        return nodeLabelHeight;
    }

    public void setNodeLabelHeight(Integer nodeLabelHeight) {
        this.nodeLabelHeight = nodeLabelHeight != null ? nodeLabelHeight : 0;
    }

    public int getNodeLabelPadding() {
        return nodeLabelPadding;
    }

    public void setNodeLabelPadding(Integer nodeLabelPadding) {
        this.nodeLabelPadding = nodeLabelPadding != null ? nodeLabelPadding : 0;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(Integer borderWidth) {
        this.borderWidth = borderWidth != null ? borderWidth : 0;
    }
}
