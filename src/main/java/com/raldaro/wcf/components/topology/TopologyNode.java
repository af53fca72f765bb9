package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.components.topology.common.CommonNode;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A node of a topology: the data object or list it shows, the node association that gives its
 * label and children, its depth below the root, and the view components of its window and, for a
 * miniscule node, of its magnified window.
 */
public class TopologyNode extends CommonNode {

    protected final Association nodeAssn;
    protected final int depth;
    protected ViewComponent magnifiedViewComponent;
    /** Whether the node's children are shown. */
    protected boolean expanded;
    /** Whether the node has children, shown or not. */
    protected boolean hasChildren;

    @SuppressWarnings("unchecked")
    public TopologyNode(int id, Object data, @Nullable Association nodeAssn, int depth, Enums.ZoomLevel zoomLevel) {
        super(id, data);
        this.nodeAssn = nodeAssn;
        this.depth = depth;
        this.zoomLevel = zoomLevel;
        if (data instanceof DataObject) {
            dataObject = (DataObject) data;
        } else if (data instanceof List) {
            dataObjectList = (List<DataObject>) data;
        }
    }

    public ViewComponent getViewComponent() {
        return viewComponent;
    }
}
