package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.Table;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The cell renderer of a configured table: data points go through renderDataPoint, which
 * subclasses refine (tree columns, bean inputs); a cell with a dwell action shows the dwell in
 * place of the value's own tooltip.
 */
public class DefaultComponentCellRenderer extends DefaultCellRenderer {
    protected final BaseRowTable viewComponent;

    public DefaultComponentCellRenderer(BaseRowTable viewComponent) {
        this.viewComponent = viewComponent;
    }

    @Override
    protected void renderCellContent(@NotNull Appendable out, @NotNull Object value, @NotNull RenderContext renderContext,
                                     @NotNull Table table, int row, int column,
                                     @NotNull RenderConfig renderConfig) throws IOException {
        if (value instanceof DataPoint) {
            renderDataPoint((DataPoint) value, renderContext, out, table, row, column, renderConfig);
        } else {
            super.renderCellContent(out, value, renderContext, table, row, column, renderConfig);
        }
    }

    /** Renders a cell's data point through its renderer. */
    protected void renderDataPoint(@NotNull DataPoint dataPoint, @NotNull RenderContext renderContext,
                                   @NotNull Appendable out, @NotNull Table table, int row, int columnIndex,
                                   @NotNull RenderConfig renderConfig) throws IOException {
        renderValue(dataPoint, renderContext, out, table, row, columnIndex, renderConfig);
    }

    @Override
    protected boolean shouldRenderToolTip(@NotNull RenderContext renderContext, int row, int column) {
        return !viewComponent.shouldCreateControl(renderContext, "dwell", row, column)
               && !viewComponent.shouldCreateControl(renderContext, "rowDwell", row, column);
    }
}
