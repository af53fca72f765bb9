/*
 * Renders a boolean table cell as a checkbox and leaves add-node rows empty.
 */
package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.components.table.Table;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BooleanCellRenderer extends AddAwareCellRenderer
{
    /**
     * Extra HTML attributes passed unchanged to every rendered checkbox.
     */
    private String[][] otherAttrs;

    public BooleanCellRenderer(String[][] otherAttrs)
    {
        this.otherAttrs = otherAttrs;
    }

    public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out,
            @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig)
            throws IOException
    {
        boolean isAddNode = isAddNode(row, table, renderContext);
        // Add-node rows get no output at all, so the cell stays blank.
        if (!isAddNode)
        {
            // A null value renders unchecked, while any other value must be a Boolean or the cast
            // throws.
            RenderUtils.renderCheckbox(out, "boolean", null, object == null ? false : (Boolean) object, false,
                    otherAttrs);
        }
    }
}
