/*
 * Renders tree-column cells and sends Pair values to ComponentUtils.renderPair; every other value
 * goes through the parent renderer.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class NamePairTreeTableNodeRenderer extends TreeColumnCellRenderer {
    public NamePairTreeTableNodeRenderer(TreeTable treeTable) {
        super(treeTable);
    }

    @Override
    protected void renderValue(@NotNull Object value, @NotNull RenderContext renderContext, @NotNull Appendable out, @NotNull Table table, int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
        if (value instanceof Pair) {
            // Only the render context is passed here, not the out appendable or the cell position,
            // so that call decides how the pair is written.
            ComponentUtils.renderPair(renderContext, (Pair) value);
        } else {
            super.renderValue(value, renderContext, out, table, row, column, renderConfig);
        }
    }
}
