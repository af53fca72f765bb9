package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

/** A column of a configured table: its index among the model's columns and its value expression. */
public class VCColumnElement extends VCElement {
    private int index;

    public VCColumnElement(String id, ConfigDataObject configDataObject, int index) {
        super(id, configDataObject);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    /** The expression that gives the cell of a row. */
    public RuntimeValue getValue() {
        return (RuntimeValue) getConfigDataObject().get("value");
    }
}
