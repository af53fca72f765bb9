package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.List;

/**
 * A node of a topology: the data object, or list of data objects, it shows, the zoom level it is
 * shown at and the view component that renders it.
 */
public abstract class BaseTopologyNode {
    protected Enums.ZoomLevel zoomLevel;
    protected DataObject dataObject;
    protected List<DataObject> dataObjectList;
    protected ViewComponent viewComponent;
}
