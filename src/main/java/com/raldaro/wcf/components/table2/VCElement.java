package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;

/**
 * A header element of a configured table: a column or a group of columns, with its id, its
 * configuration and the group it stands in (null at the top level).
 */
public abstract class VCElement {
    private final String id;
    private final ConfigDataObject configDataObject;
    private VCGroupElement parentGroup;

    protected VCElement(String id, ConfigDataObject configDataObject) {
        this.id = id;
        this.configDataObject = configDataObject;
    }

    public String getId() {
        return id;
    }

    public ConfigDataObject getConfigDataObject() {
        return configDataObject;
    }

    public VCGroupElement getParentGroup() {
        return parentGroup;
    }

    void setParentGroup(VCGroupElement parentGroup) {
        this.parentGroup = parentGroup;
    }

    /** The value of a property that holds a plain value or an expression, as a data point; null when not set. */
    protected DataPoint getDataPoint(ComponentContext componentContext, String property) {
        Object value = configDataObject.get(property);
        if (value instanceof RuntimeValue) {
            return ((RuntimeValue) value).getDataPoint(componentContext);
        }
        return value == null ? null : new SimpleDataPoint(value);
    }
}
