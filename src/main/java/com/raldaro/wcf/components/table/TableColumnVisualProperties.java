/*
 * Declares what a table column exposes for display: configuration loading, per-row cell settings,
 * alignment, wrapping, width, selectability, and cell error and null renderers.
 */
package com.raldaro.wcf.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

/**
 * Defines column specific formatting capabilities.
 * <p/>
 */
public interface TableColumnVisualProperties {

    public void setProperties(ComponentContext componentContext, ConfigDataObject properties);

    /**
     * Gives the cell settings for one row of this column, by row index.
     */
    public TableCellVisualProperties getRow(int rowIndex);
    
    /**
     * Reports whether the column's values are bound.
     */
    public boolean areValuesBound();

    public String getValuesAlign();

    public String getHeaderAlign();

    public boolean isSelectable();
    
    public boolean isHeaderNoWrap();
    
    public boolean areValuesNoWrap();
    
    public int getWidth();

    public ErrorRenderer getErrorRenderer();

    public NullRenderer getNullRenderer();
    
}
