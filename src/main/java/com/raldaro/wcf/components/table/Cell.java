package com.raldaro.wcf.components.table;

import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

/** One configured cell of a cell table: its value expression, its id and whether it can be selected. */
public class Cell {
    private RuntimeValue value;
    private String id;
    private boolean selectable;

    public RuntimeValue getValue() { return value; }

    public void setValue(RuntimeValue value) { this.value = value; }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public boolean isSelectable() { return selectable; }

    public void setSelectable(boolean selectable) { this.selectable = selectable; }
}
