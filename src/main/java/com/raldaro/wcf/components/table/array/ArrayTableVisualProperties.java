package com.raldaro.wcf.components.table.array;

import com.raldaro.wcf.components.table.TableColumnVisualProperties;
import com.raldaro.wcf.components.table.cell.CellTableVisualProperties;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The visual properties of an array table: the table-wide formats as for a cell table, and one
 * set of column properties for each configured column, whose alignment falls back to the
 * table's. Selectors show when rows can be selected several at a time.
 */
public class ArrayTableVisualProperties extends CellTableVisualProperties {
    private boolean showSelectors;

    @Override
    public void setVisualProperties(@Nullable ConfigDataObject root, @NotNull ComponentContext componentContext)
            throws RuntimeValueException {
        super.setVisualProperties(root, componentContext);
        getColumns().clear();
        if (root == null) {
            return;
        }
        showSelectors = root.isSet("multiple-selection-rows");
        if (root.isSet("columns")) {
            for (ConfigDataObject columnDO : root.<ConfigDataObject>getList("columns")) {
                TableColumnVisualProperties column = new ArrayTableColumnVisualProperties(this);
                column.setProperties(componentContext, columnDO);
                getColumns().add(column);
            }
        }
    }

    @Override
    public boolean isShowSelectors() {
        return showSelectors;
    }
}
