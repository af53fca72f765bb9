/*
 * Renders a table cell value as a date and time, both in the SHORT style of java.text.DateFormat,
 * by handing it with the render context to DefinitionUtils.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;
import com.raldaro.wcf.portal.util.DefinitionUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders a date. It's used to render date cells in tables.
 */
public class TimestampRenderer implements TableCellRenderer {

    @Override
    public void render(final @NotNull Table table, final @Nullable Object object, final @NotNull Appendable out, final @NotNull RenderContext renderContext, int row, int column, final @NotNull RenderConfig renderConfig) throws IOException {
        // The cell value must be a Date, as the lastModified columns of the handlers here supply;
        // any other type throws ClassCastException at this cast.
        final Date timestamp = (Date)object;
        DefinitionUtils.renderDate(timestamp, DateFormat.SHORT, DateFormat.SHORT, out, renderContext);
    }
}
