package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;

import java.util.ArrayList;
import java.util.List;

/** A group of columns (or of groups) under one header. */
public class VCGroupElement extends VCElement {
    private final List<VCElement> children = new ArrayList<>();

    public VCGroupElement(String id, ConfigDataObject configDataObject) {
        super(id, configDataObject);
    }

    public List<VCElement> getChildren() {
        return children;
    }

    void addChild(VCElement child) {
        children.add(child);
        child.setParentGroup(this);
    }

    public DataPoint getHeader(ComponentContext componentContext) {
        return getDataPoint(componentContext, "header");
    }

    /** The label for the column chooser; the header when no label is set. */
    public DataPoint getHeaderLabel(ComponentContext componentContext) {
        DataPoint label = getDataPoint(componentContext, "label");
        return label != null ? label : getHeader(componentContext);
    }

    /** The tooltip of the header; the header itself when no tooltip is set. */
    public DataPoint getHeaderTooltip(ComponentContext componentContext) {
        DataPoint tooltip = getDataPoint(componentContext, "headerTooltip");
        return tooltip != null ? tooltip : getHeader(componentContext);
    }
}
