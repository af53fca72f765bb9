package com.raldaro.wcf.components.table.cell;

import com.raldaro.wcf.components.table.TableCellVisualProperties;
import com.raldaro.wcf.components.table.TableColumnVisualProperties;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The visual properties of one column of a cell table: each configured cell ("cells") brings its
 * own, so they are bound per row; the column itself sets no alignment, width or renderers.
 */
public class CellTableColumnVisualProperties implements TableColumnVisualProperties {
    private final List<TableCellVisualProperties> rows = new ArrayList<TableCellVisualProperties>();

    @Override
    public void setProperties(ComponentContext componentContext, ConfigDataObject properties) {
        rows.clear();
        for (ConfigDataObject cellDO : properties.<ConfigDataObject>getList("cells")) {
            TableCellVisualProperties cell = new TableCellVisualProperties();
            cell.setProperties(componentContext, cellDO);
            rows.add(cell);
        }
    }

    /** The properties of the cell in the row, or null past the configured cells. */
    @Override
    public TableCellVisualProperties getRow(int rowIndex) {
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public boolean areValuesBound() {
        return !rows.isEmpty();
    }

    @Override
    public String getValuesAlign() {
        return null;
    }

    @Override
    public String getHeaderAlign() {
        return null;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isHeaderNoWrap() {
        return false;
    }

    @Override
    public boolean areValuesNoWrap() {
        return false;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public ErrorRenderer getErrorRenderer() {
        return null;
    }

    @Override
    public NullRenderer getNullRenderer() {
        return null;
    }
}
