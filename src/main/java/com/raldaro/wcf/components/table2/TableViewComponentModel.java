package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.portal.components.table.ColumnMaxModel;
import com.raldaro.wcf.portal.components.table.NestedColumnTableModel;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The model of a configured table view (row table, tree table): its rows (or nodes) come from the
 * view's expressions, its columns and column groups from the view's configuration; bars in its
 * cells compare to the column's largest value (ColumnMaxModel).
 */
public interface TableViewComponentModel extends NestedColumnTableModel, ColumnMaxModel {
    /** The configuration of each column, in model order. */
    @NotNull
    List<ConfigDataObject> getColumns();

    @Override
    @NotNull
    List<VCElement> getTopColumnElements();

    @Override
    @NotNull
    List<VCElement> getChildColumnElements(@NotNull Object columnElement);

    @Override
    VCElement getColumnElement(@NotNull String id);

    /** The id of the renderer configured for the column, or null. */
    String getColumnRenderer(int columnIndex);

    /** The header of a column or group. */
    @Override
    DataPoint getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement);

    /** The label of a column or group for the column chooser. */
    DataPoint getColumnLabel(@NotNull Object columnElement, @NotNull ComponentContext componentContext);

    /** The label of a column in filters. */
    DataPoint getColumnFilterLabel(Object columnElement, @NotNull ComponentContext componentContext);

    DataPoint getColumnDescription(VCColumnElement column, @NotNull ComponentContext componentContext);

    /** true when a column is built from an iterator, so the columns follow the data. */
    boolean hasColumnIterator();

    /** Evaluates the columns once to learn their types. */
    void inspectColumns(@NotNull ComponentContext componentContext);
}
