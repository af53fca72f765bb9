/*
 * Adds to JCMarker one unit DataObject field, with no logic beyond storing and returning it; it is
 * null until set.
 */
package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.chart.JCMarker;

/**
 * A chart marker that carries a unit.
 */
public class UnitMarker extends JCMarker {

    protected DataObject unit;

    public void setUnit(DataObject unit) {
        this.unit = unit;
    }

    public DataObject getUnit() {
        return unit;
    }
}
